/*
 * Renders one row of a purchase-return cart in a lazy list. It looks up the item by index and
 * shows its number and name. A second line shows a badge for satuan2, the quantity times price
 * converted into that unit, the line total, and a tooltip-wrapped button that gets the view model
 * and index. For some business types it also shows a batch button, and a divider closes the row.
 * The same index is used to read items and to tell the view model or onBatch which row was
 * touched, so items must match what the list renders.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.LocalSessionManager
import snr.keikopos.models.ReturBeliModel

/**
 * Implements the composable function type taking a LazyItemScope and an index, so an instance can
 * serve as item content. A null onBatch removes the batch button from every row.
 */
internal class ReturBeliCartItemContent(
    private val items: List<ReturBeliModel>,
    private val onBatch: ((Int) -> Unit)?,
    private val viewModel: ReturBeliViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index falls outside items, so the caller's item count must equal items.size.
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = CommonUiDimens.spacingMd, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "${index + 1}.",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
                // The weight gives the name all remaining width, so a long name cannot push the
                // row number out. A null name shows as empty text.
                Text(
                    text = item.namaBarang ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
            }

            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(
                    modifier = Modifier.width(16.dp)
                )
                BadgeBox(
                    text = item.satuan2 ?: "",
                    color = MaterialTheme.colorScheme.secondary,
                )

                // A null konversi falls back to 1.0, which leaves qty and harga unchanged by the
                // conversion. A null qty or harga shows as zero.
                val konversi = item.konversi ?: 1.0
                val qty = item.qty ?: 0.0
                val harga = item.harga ?: 0.0

                // Qty dan harga dalam satuan besar (satuan2)
                val qtyKarton = qty / konversi
                // Example: qty 24 small units with konversi 12 gives qtyKarton 2, and harga 1500
                // gives hargaKarton 18000. So 2 x 18000 shows the same amount as 24 x 1500.
                val hargaKarton = harga * konversi

                // This weighted spacer pushes the badges and buttons to the right end of the row.
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                )
                BadgeBox(
                    text = "${formatNumber(qtyKarton)} x ${formatCurrency(hargaKarton)}",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                )
                // Shows the stored total as is, not recomputed from qty and harga. A null total
                // shows as zero.
                BadgeBox(
                    text = formatCurrency(item.total ?: 0.0),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                    fontWeight = FontWeight.Bold,
                )

                TooltipBox(
                    positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                    tooltip = { PlainTooltip { Text("Edit", style = MaterialTheme.typography.bodySmall) } },
                    state = rememberTooltipState()
                ) {
                    ReturBeliCartTooltipContent(
                        viewModel = viewModel,
                        index = index
                    )
                }

                // Reads the session's current company from a composition local. With no company,
                // tipeUsaha is null and the batch button stays hidden.
                val curPerusahaan = LocalSessionManager.current.currentPerusahaan
                val curTipeRB = curPerusahaan?.tipeUsaha
                // Both conditions must hold: a callback exists and tipeUsaha exactly matches one
                // of the three strings.
                if (onBatch != null && curTipeRB in listOf("APOTEK", "MANUFAKTUR", "RETAIL")) {
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text("Pilih batch.", style = MaterialTheme.typography.bodySmall) } },
                        state = rememberTooltipState()
                    ) {
                        ReturBeliCartBatchTooltipContent(
                            onBatch = onBatch,
                            index = index
                        )
                    }
                }
            }
        }

        HorizontalDivider(
            modifier = Modifier
                .padding(horizontal = CommonUiDimens.spacingMd)
                .graphicsLayer {
                    // Offscreen compositing draws the divider into its own layer before it is
                    // composited onto the row.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
        )
    }
}

/**
 * Forwards the row index so the button can identify which cart item it acts on.
 */
@Composable
private fun ReturBeliCartTooltipContent(viewModel: ReturBeliViewModel, index: Int) {
    ReturBeliCartDeleteButton(viewModel = viewModel, index = index)
}

/**
 * Passes the caller's onBatch through with the row index, so selecting a batch reports which item
 * it belongs to.
 */
@Composable
private fun ReturBeliCartBatchTooltipContent(onBatch: (Int) -> Unit, index: Int) {
    ReturBeliCartBatchButton(onBatch = onBatch, index = index)
}
