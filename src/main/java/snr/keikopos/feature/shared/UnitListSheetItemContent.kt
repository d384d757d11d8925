/*
 * Draws one unit option (a BarangUnitEntity) in a unit-picker list, called by itemsIndexed with
 * each row index. In multi-select mode, whether the unit's id is in selectedIds drives both the
 * checkbox and the tint. In single mode, the tint follows the keyboard-selected index, but only
 * while isKeyboard is true. Every tap goes through handleSelect. Single mode also shows the unit
 * price's markup as a percentage of barangHarga.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity

// Item content for itemsIndexed in UnitListSheet
class UnitListSheetItemContent(
    private val items: List<snr.keikopos.db.entities.BarangUnitEntity>,
    private val multiSelect: Boolean,
    private val selectedIds: SnapshotStateSet<Any>,
    private val isKeyboard: Boolean,
    private val onSelect: (snr.keikopos.db.entities.BarangUnitEntity) -> Unit,
    private val selectedIndexState: MutableState<Int>,
    private val barangHarga: Double
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    /**
     * The LazyItemScope receiver comes in as a parameter. index must be within items, or
     * items[index] throws.
     */
    @Composable
    override fun invoke(
        it: LazyItemScope,
        index: Int
    ) {
        val unit = items[index]
        val isSelected = if (multiSelect) {
            selectedIds.contains(unit.id)
        } else {
            // In single mode, the matching index is highlighted only while isKeyboard is true.
            // Otherwise no row is marked.
            index == selectedIndexState.value && isKeyboard
        }
        val bgColor = when {
            // Multi-select tint uses alpha 0.15 and single-mode highlight uses 0.12. Rows that are
            // not selected stay transparent.
            multiSelect && unit.id in selectedIds -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
            !multiSelect && isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
            else -> Color.Transparent
        }
        // Taps pass the mode, the shared id set, the unit and the callback to handleSelect, which
        // decides between changing selectedIds and calling onSelect.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { handleSelect(multiSelect, selectedIds, unit, onSelect) }
                .background(bgColor, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                if (multiSelect) {
                    Checkbox(
                        checked = unit.id in selectedIds,
                        onCheckedChange = null,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = unit.nama,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "Rp ${formatCurrency(unit.harga)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )
                }
                // The markup badge is shown only in single-select mode.
                if (!multiSelect) {
                    val profit = unit.harga - barangHarga
                    // Markup is measured against barangHarga. For example, a unit price of 12500
                    // against 10000 gives 25%. When barangHarga is 0 or less, the result is 0.0,
                    // which avoids dividing by zero.
                    val profitPercentage = if (barangHarga > 0) (profit / barangHarga) * 100 else 0.0
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = getProfitBgColor(barangHarga, unit.harga)
                        )
                    ) {
                        // "%.0f" rounds to a whole number, so 12.5 shows as +13%. The text and
                        // background colours come from getProfitColor and getProfitBgColor, which
                        // use the same two prices.
                        Text(
                            text = "+${String.format("%.0f", profitPercentage)}%",
                            style = MaterialTheme.typography.labelSmall,
                            color = getProfitColor(barangHarga, unit.harga),
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        }
    }
}
