/*
 * Renders one row of the sales-return cart for a lazy list, as a composable function object that
 * Compose calls with an item's zero-based index. The row shows the item's number and name, then
 * its unit, quantity and price converted to that unit, and its subtotal. The same index picks the
 * row from items and is passed back to the view model's remark handler or to the batch callback. A
 * divider follows every row.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.ReturJualModel

/**
 * Holds the list and callbacks so one instance can be handed to a lazy list as its item content;
 * items must match the list's item count.
 */
class ReturJualCartSectionItem(
    private val items: List<ReturJualModel>,
    private val onBatch: ((Int) -> Unit)?,
    private val viewModel: ReturJualViewModel
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {

            // Throws if index is outside items, so the lazy list must not report more entries than
            // items holds.
            val item = items[index]

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CommonUiDimens.spacingMd, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Kotak 1: Nomor Urut dan Nama Barang
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the position one-based, so index 0 appears as "1.".
                    Text("${index + 1}.", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    // A null name shows as blank text; weight(1f) gives the name all remaining
                    // width so the number keeps its place.
                    Text(item.namaBarang ?: "", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                }

                // Kotak 2: Satuan, Qty x Harga = Sub Total, dan Remark
                Row(
                    modifier = Modifier.padding(top = 2.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(Modifier.width(16.dp))
                    BadgeBox(item.satuan2 ?: "", MaterialTheme.colorScheme.secondary)

                    // A null conversion factor falls back to 1.0, so qty and harga then show
                    // unchanged.
                    val konversi = item.konversi ?: 1.0
                    // Turns the stored quantity into the shown unit's quantity, e.g. qty 24 with
                    // konversi 12 shows 2.
                    val unitQty = (item.qty ?: 0.0) / konversi
                    // Scales the stored price by the same factor, e.g. harga 1000 with konversi 12
                    // shows 12000, so 2 x 12000 matches 24 x 1000.
                    val unitHarga = (item.harga ?: 0.0) * konversi

                    // The weighted spacer pushes the badges and buttons to the row's right end.
                    Spacer(Modifier.weight(1f))
                    BadgeBox(text = "${formatNumber(unitQty)} x ${formatCurrency(unitHarga)}", MaterialTheme.colorScheme.outline, fontSize = MaterialTheme.typography.bodySmall.fontSize)
                    // The subtotal comes straight from subHarga and is not recomputed from the
                    // converted quantity and price; null shows as zero.
                    BadgeBox(text = formatCurrency(item.subHarga ?: 0.0), MaterialTheme.colorScheme.primary, fontSize = MaterialTheme.typography.bodySmall.fontSize, fontWeight = FontWeight.Bold)

                    // Tooltip Info (Remark)
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text("Lihat Keterangan Baris", style = MaterialTheme.typography.bodySmall) } },
                        state = rememberTooltipState()
                    ) {
                        // Passes the row index to the view model, which decides which remark to
                        // show.
                        IconButton(onClick = { viewModel.showRemarkRow(index) }, modifier = Modifier.size(16.dp).offset(x = 4.dp)) {
                            Icon(Icons.Default.Info, "Info", modifier = Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }

                    // Batch Button
                    val tipe = LocalSessionManager.current.currentPerusahaan?.tipeUsaha
                    // The batch button shows only when a callback was given and the company type
                    // exactly matches one of the three listed strings; a null company or type
                    // hides it.
                    if (onBatch != null && tipe in listOf("APOTEK", "MANUFAKTUR", "RETAIL")) {
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                            tooltip = { PlainTooltip { Text(text = "input batch", style = MaterialTheme.typography.bodySmall) } },
                            state = rememberTooltipState()
                        ) {
                            // Reports the row index to the caller's batch handler.
                            IconButton(onClick = { onBatch(index) }, modifier = Modifier.size(16.dp).offset(x = 2.dp)) {
                                Icon(Icons.Default.ViewList, "Batch", modifier = Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
            // Drawn after each row, including the last, at half opacity with the same horizontal
            // inset as the row.
            HorizontalDivider(modifier = Modifier.padding(horizontal = CommonUiDimens.spacingMd).graphicsLayer { alpha = 0.5f })
        }
}
