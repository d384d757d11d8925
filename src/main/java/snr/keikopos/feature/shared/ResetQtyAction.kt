/*
 * Clears an item's quantity text field and sets its quantity in the shared selection map back to
 * 1.0.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

class ResetQtyAction(
    private val selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    private val item: v_BarangModel,
    private val qtyText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        qtyText.value = ""
        // This also adds the item to the map if it was not already selected.
        selectedItems[item.kode] = item to 1.0
    }
}
