/*
 * Flips an item's membership in the shared selection map, keyed by kode.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

class ToggleItemAction(
    private val selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    private val item: v_BarangModel
) : () -> Unit {
    override fun invoke() {
        // Removing drops any stored quantity; adding again starts at 1.0.
        if (selectedItems.containsKey(item.kode)) selectedItems.remove(item.kode)
        else selectedItems[item.kode] = item to 1.0
    }
}
