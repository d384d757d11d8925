/*
 * Applies a preset quantity q to an item, writing it both to the text field and to the shared
 * selection map.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

class SetQtyAction(
    private val q: Double,
    private val selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    private val item: v_BarangModel,
    private val qtyText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The field shows q truncated to a whole number, e.g. 2.5 appears as "2", while the map
        // keeps 2.5.
        qtyText.value = q.toLong().toString()
        selectedItems[item.kode] = item to q
    }
}
