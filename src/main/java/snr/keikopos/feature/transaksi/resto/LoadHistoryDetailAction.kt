/*
 * Binds one history row, a coroutine scope and the detail-dialog state holders into a no-argument
 * callable that calls loadHistoryDetail when invoked.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadHistoryDetailAction(
    private val item: RestoHistoryItem,
    private val scope: CoroutineScope,
    private val historyDetailNoTrxState: MutableState<String>,
    private val historyDetailItemsState: MutableState<List<HistoryDetailItem>>,
    private val showHistoryDetailState: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // Only item.noTrx is passed on, so no other field of the row is read here.
        loadHistoryDetail(    scope,
            historyDetailNoTrxState,
            historyDetailItemsState,
            showHistoryDetailState,
            snackbarHostState, item.noTrx)
    }
}
