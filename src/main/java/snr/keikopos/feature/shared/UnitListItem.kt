package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateSet
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity

/**
 * One unit row of UnitListSheet: a tap toggles the unit in multi-select, otherwise it picks it.
 */
@Composable
fun UnitListItem(
    item: BarangUnitEntity,
    index: Int,
    multiSelect: Boolean,
    selectedIds: SnapshotStateSet<String>,
    isKeyboard: Boolean,
    onSelect: (BarangUnitEntity) -> Unit,
    selectedIndex: Int,
    barangHarga: Double
) {
    val isSelected = index == selectedIndex
    // Checked units, or the keyboard row in single-select, get the highlighted container
    val highlighted = if (multiSelect) item.id in selectedIds else isSelected && isKeyboard
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                if (multiSelect) UnitSelectionToggle(selectedIds, item)(item.id !in selectedIds)
                else onSelect(item)
            },
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (highlighted) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        UnitListItemContent(multiSelect, selectedIds, item, isKeyboard, isSelected, barangHarga)(this)
    }
}

/** Checkbox action of a unit row: checked adds the unit's id, unchecked removes it. */
class UnitSelectionToggle(
    private val selectedIds: SnapshotStateSet<String>,
    private val unit: BarangUnitEntity
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) selectedIds.add(unit.id) else selectedIds.remove(unit.id)
    }
}
