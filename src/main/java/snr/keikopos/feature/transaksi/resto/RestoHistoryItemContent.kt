/*
 * Renders one row of the restaurant order history list as a clickable, tinted surface whose body
 * comes from RestoOrderItemBody. The row keeps no state of its own. Its click handler is a
 * LoadHistoryDetailAction built from the row's item and the shared mutable states passed in:
 * detail transaction number, detail items, detail visibility flag and the snackbar host. Those
 * states are owned by the caller.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

class RestoHistoryItemContent(
    private val items: List<RestoHistoryItem>,
    private val scope: CoroutineScope,
    private val historyDetailNoTrx: MutableState<String>,
    private val historyDetailItems: MutableState<List<HistoryDetailItem>>,
    private val showHistoryDetail: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) {

    /**
     * Looks up the row by position, so index must lie within items or the list access throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope2: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler is kept across recompositions while scope and item stay the same
        val onClick = remember(scope, item) {
            // The remember keys leave out the MutableState holders and snackbarHostState, so the
            // cached action keeps the instances it first received for this scope and item.
            LoadHistoryDetailAction(
                item = item,
                scope = scope,
                historyDetailNoTrxState = historyDetailNoTrx,
                historyDetailItemsState = historyDetailItems,
                showHistoryDetailState = showHistoryDetail,
                snackbarHostState = snackbarHostState
            )
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = onClick
                ),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
            content = RestoOrderItemBody(item = item)
        )
    }
}
