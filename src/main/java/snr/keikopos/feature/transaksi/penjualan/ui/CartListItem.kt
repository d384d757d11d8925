/*
 * Renders one cart row of a sales transaction list: a numbered line with the item name, then a
 * line of code, unit, quantity-times-price and subtotal badges followed by edit, delete and batch
 * actions. The class is built with the item list and callbacks, and its invoke operator is called
 * per lazy-list slot, indexing items by that slot position. Each entry carries its index from the
 * full cart, and that index, not the slot position, is what the row numbers and passes to every
 * callback.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import snr.keikopos.LocalSessionManager
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualDetailModel

/**
 * A null onBatch hides the batch action for every row, whatever the company type.
 */
class CartListItem(
    private val items: List<IndexedValue<JualDetailModel>>,
    private val onEdit: (idx: Int) -> Unit,
    private val onRemove: (rowInt: Int) -> Unit,
    private val onBatch : ((idx: Int) -> Unit)?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The slot index only selects the pair; originalIndex is its position in the full cart, so
        // callbacks still target the right entry when items is filtered or reordered.
        val (originalIndex, item) = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Numbering is one-based, so the entry at cart index 0 shows as "1.".
                Text(
                    text = "${originalIndex + 1}.",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = item.namaBarang ?: "",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Row(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.width(16.dp))
                BadgeBox(
                    text = item.kodeBarang ?: "",
                    color = MaterialTheme.colorScheme.outline
                )

                BadgeBox(
                    text = item.satuan ?: "",
                    color = MaterialTheme.colorScheme.secondary
                )

                // quantity and price expressed in the selected unit
                val konversi = item.konversi ?: 1.0
                // A null konversi falls back to 1.0, leaving qty and harga unchanged; with
                // konversi 12, a qty of 24 shows as 2 and a harga of 1000 as 12000.
                val unitQty = (item.qty ?: 0.0) / konversi
                val unitharga = (item.harga ?: 0.0) * konversi
                // This weighted spacer takes all free width, pushing the price badges and buttons
                // to the row's right end.
                Spacer(modifier = Modifier.weight(1f))
                BadgeBox(
                    text = formatThousandSeparator(unitQty) + " x " + formatThousandSeparator(unitharga),
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize
                )
                // The subtotal is shown as stored on the item, not recomputed from the unit
                // quantity and price above.
                BadgeBox(
                    text = formatThousandSeparator(item.subTotal ?: 0.0),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontWeight = FontWeight.Bold
                )


                CustomIconButton(
                    icon = Icons.Default.Edit,
                    onClick = { onEdit(originalIndex) },
                    contentDescription = "Edit item",
                    tint = MaterialTheme.colorScheme.primary,
                    size = 38.dp,
                    tooltip = "Edit item"

                )

                CustomIconButton(
                    icon = Icons.Default.Delete,
                    onClick = { onRemove(originalIndex) },
                    contentDescription = "Hapus item",
                    tint = MaterialTheme.colorScheme.error,
                    size = 38.dp,
                    tooltip = "Hapus item"
                )

                // The session is read during composition, so the batch button's visibility follows
                // the current company.
                val sessionManager = LocalSessionManager.current
                val currentPerusahaan = sessionManager.currentPerusahaan
                val curTipe = currentPerusahaan?.tipeUsaha
                // A missing company gives a null curTipe, which is in none of the three listed
                // types, so the button stays hidden.
                if ( onBatch != null && curTipe in listOf("APOTEK", "MANUFAKTUR", "RETAIL")){
                    // The tooltip and its anchor receive the same originalIndex the edit and
                    // delete buttons use.
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                        tooltip = {
                            BatchTooltipText()
                        },
                        state = rememberTooltipState(),
                        content = {
                            BatchTooltipContent(onBatch, originalIndex)
                        }
                    )


                }

            }
        }
    }
}
