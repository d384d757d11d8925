/*
 * Adds or removes an item in the shared selection map, keyed by its kode, from a checkbox's
 * checked state.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

class CheckedChangeAction(
    private val selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    private val item: v_BarangModel
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // Checking resets the quantity to 1.0, even if an entry with another quantity was
            // already present.
            selectedItems[item.kode] = item to 1.0
        } else {
            selectedItems.remove(item.kode)
        }
    }
}
