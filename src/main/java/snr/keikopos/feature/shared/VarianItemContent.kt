/*
 * Renders one variant row for a picker list: a label joined from up to three variant values, an
 * optional barcode, the stock count, and a fixed "PILIH" text on the right. Selection colors the
 * label with the primary color, and adds a marker only when keyboard navigation is also active.
 * Declared on ColumnScope, so it must be called inside a Column.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import snr.keikopos.db.entities.BarangVarianEntity

@Composable
fun ColumnScope.VarianItemContent(varian: BarangVarianEntity, isSelected: Boolean, isKeyboard: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Weight 1 makes this column take all width left after "PILIH", keeping that text at the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {

            val label = buildString {
                // A null first value leaves the label empty at the start, so only nilai2 = "M"
                // yields " / M".
                append(varian.nilai1 ?: "")
                if (varian.nilai2 != null) append(" / ${varian.nilai2}")
                if (varian.nilai3 != null) append(" / ${varian.nilai3}")
            }
            Text(
                text = if (isKeyboard && isSelected) "▸ $label" else label,
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Null and blank barcodes are both skipped, so no empty brackets appear.
                if (!varian.barcode.isNullOrBlank()) {
                    Text(
                        text = "[${varian.barcode}]",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Stock at or below zero is drawn in the error color.
                Text(
                    text = "Stok: ${varian.stok.toLong()}",
                    color = if (varian.stok <= 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Shown on every row, whether selected or not.
        Text(
            "PILIH",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
