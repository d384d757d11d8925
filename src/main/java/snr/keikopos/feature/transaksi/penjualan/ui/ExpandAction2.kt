/*
 * Click handler that toggles one item in the shared expanded-id state. It calls onExpand with the
 * item's id only when opening the row.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.runtime.MutableState
import snr.keikopos.models.JualHeadModel

internal class ExpandAction2(
    private val isExpanded: Boolean,
    private val item: JualHeadModel,
    private val onExpand: (String) -> Unit,
    private val expandedIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // With isExpanded false, the state becomes item.id and onExpand(item.id) then runs.
        expandedIdState.value = if (isExpanded) null else item.id

        if (!isExpanded) {
            onExpand(item.id)
        }
    }
}
