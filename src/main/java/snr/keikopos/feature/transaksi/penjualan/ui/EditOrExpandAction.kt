/*
 * Builds a row click handler. When onEdit exists it only receives the row index. Otherwise the
 * handler toggles the shared expanded-id state and calls onExpand only when the row is being
 * opened.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import snr.keikopos.models.JualHeadModel

// Edits the row when an edit callback is given, otherwise toggles its expanded state.
internal class EditOrExpandAction(
    private val onEdit: ((Int) -> Unit)?,
    private val thisColumn: ColumnScope,
    private val index: Int,
    private val isExpanded: Boolean,
    private val item: JualHeadModel,
    private val onExpand: (String) -> Unit,
    private val expandedIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (onEdit != null) {
            onEdit(index)
        } else {
            // isExpanded is fixed when the handler is built. So true clears the state and
            // collapses the row; false stores item.id and replaces any other expanded row.
            expandedIdState.value = if (isExpanded) null else item.id

            if (!isExpanded) {
                onExpand(item.id)
            }
        }
    }
}
