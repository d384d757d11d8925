/*
 * Renders the card body for one unit as a row: an optional checkbox, a weighted column of unit
 * details, and a trailing "PILIH" label in single-select mode. All display inputs are fixed at
 * construction, except checkbox state, which is read from the shared `selectedIds` snapshot set.
 * Because Compose tracks that set, adding or removing an id recomposes the checkbox with its new
 * state.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.formatCurrency

/**
 * Card content for a single unit in the unit list sheet.
 *
 * @param multiSelect Shows a checkbox per unit instead of the "PILIH" label.
 * @param selectedIds Ids of the units checked in multi-select mode.
 */
class UnitListItemContent(
    private val multiSelect: Boolean,
    private val selectedIds: SnapshotStateSet<String>,
    private val unit: BarangUnitEntity,
    private val isKeyboard: Boolean,
    private val isSelected: Boolean,
    private val barangHarga: Double
) {
    /**
     * Called from inside a Column, which passes its ColumnScope in.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {

        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (multiSelect) {
                // This reads the snapshot set during composition, so any change to `selectedIds`
                // triggers recomposition here.
                val isCheckedProvider = { unit.id in selectedIds }

                // Keyed on `unit`, so the same toggle instance is reused across recompositions
                // until a different unit is passed in.
                val onCheckedChangeProvider = remember(unit) {
                    UnitSelectionToggle(selectedIds,unit)
                }

                Checkbox(
                    checked = isCheckedProvider(),
                    onCheckedChange = onCheckedChangeProvider
                )
                Spacer(Modifier.width(4.dp))
            }

            // A weight of 1f lets the details column take all remaining width, so the trailing
            // "PILIH" label stays at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // In single-select mode the keyboard-selected unit gets a marker prefix.
                val labelprovider = {
                    val labelPrimary = unit.barcode ?: unit.nama ?: unit.id
                    val preLabel = if (multiSelect || !isKeyboard || !isSelected) labelPrimary else "▸ $labelPrimary"
                    preLabel
                }
                // The selected unit is highlighted only in single-select mode.
                val labelColor = if (!isSelected || multiSelect ) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.primary
                }
                // The label falls back from barcode to nama to id. The `?:` operator skips only
                // nulls, so a blank but non-null barcode still wins.
                Text(
                    labelprovider(),
                    color = labelColor,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A null or blank nama hides both this bracketed name and the "Nama:" line
                    // below.
                    if (!unit.nama.isNullOrBlank()) {
                        Text("[${unit.nama}]",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // `toLong()` drops the fractional part, so a stok of 2.7 shows "Stok: 2". A
                    // stok of zero or below is drawn in the error color.
                    Text("Stok: ${unit.stok.toLong()}",
                        color = if (unit.stok <= 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                    Text(unit.status,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall)
                }
                if (!unit.nama.isNullOrBlank()) {
                    Text("Nama: ${unit.nama}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A unit without its own price uses the item-level price. For example, if
                    // harga is null and barangHarga is 5000, 5000 is shown.
                    val effectiveHarga = unit.harga ?: barangHarga
                    Text("Harga: ${formatCurrency(effectiveHarga)}/unit",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                    // The total appears only when both price and stock are positive. For example,
                    // 5000 × 3 shows a total of 15000, while a stock of 0 hides the line.
                    if (effectiveHarga > 0 && unit.stok > 0) {
                        Text("Total: ${formatCurrency(effectiveHarga * unit.stok)}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The production code line is omitted when kodeProduksi is null or blank.
                if (!unit.kodeProduksi.isNullOrBlank()) {
                    Text("KP: ${unit.kodeProduksi}",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            // This label replaces the checkbox as the selection cue in single-select mode.
            if (!multiSelect) {
                Text("PILIH",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium)
            }
        }

    }
}
