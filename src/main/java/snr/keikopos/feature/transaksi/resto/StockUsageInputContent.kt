/*
 * Renders one entry row for a stock item: its name, current stock with unit, any amount already
 * used, and a fixed-width "Pakai" field for the quantity to use. The field shows the qtyUsed
 * passed in, while edits go through UsageInputChange into the shared usageInputs map. The typed
 * text therefore only appears once the caller passes the updated value back as qtyUsed.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import snr.keikopos.db.entities.StockEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency

/**
 * Holds no input state of its own, so the field's text depends entirely on what the caller passes
 * back after each edit.
 */
@Composable
fun StockUsageInputContent(
    qtyUsed: String,
    stock: StockEntity,
    usageInputs: MutableState<Map<String, String>>
) {
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd)
    ) {
        // SpaceBetween pins the input to the right edge, and CenterVertically centres it against
        // the two- or three-line text block.
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // weight(1f) gives this column whatever width is left after the 120dp input.
            Column(
                modifier = androidx.compose.ui.Modifier.weight(1f)
            ) {
                // Prefers nama, falls back to kode, and shows an empty line when both are null.
                Text(
                    text = stock.nama ?: stock.kode ?: "",
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                // A null satuan drops the unit and leaves a trailing space after the number.
                Text(
                    text = "Stok: ${formatCurrency(stock.stok)} ${stock.satuan ?: ""}",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall
                )
                // Zero or negative usage hides this line, so the row is one line shorter.
                if (stock.used > 0.0) {
                    Text(
                        text = "Terpakai: ${formatCurrency(stock.used)} ${stock.satuan ?: ""}",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Stores the typed quantity for this stock item in the shared input map
            val qtyChange: (String) -> Unit = remember(stock) { UsageInputChange(stock, usageInputs) }
            
            // Every keystroke replaces the whole map with a copy holding the new entry, so the
            // MutableState sees a new value and recomposes.
            CustomInput(
                value = qtyUsed,
                onValueChange = qtyChange,
                label = "Pakai",
                modifier = Modifier.width(120.dp)
            )
        }
    }
}
