/*
 * Updates both a quantity text field and the item's quantity in the shared selection map from
 * typed input.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import snr.keikopos.models.v_BarangModel

class QtyChangeAction(
    private val selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    private val item: v_BarangModel,
    private val qtyText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        // Keeps only digits and dots, then parses: "12a.5" gives 12.5, while "" or "1.2.3" fail
        // and fall back to 1.0.
        val qty = newValue.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 1.0
        // The field keeps the raw typed text, while the map receives the cleaned number.
        qtyText.value = newValue
        // Zero is raised to 1.0, so a stored quantity is never below one.
        selectedItems[item.kode] = item to qty.coerceAtLeast(1.0)
    }
}
