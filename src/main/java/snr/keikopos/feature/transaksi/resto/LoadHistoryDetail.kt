/*
 * Fetches the lines of one finished order in a coroutine and, on success, fills the detail states
 * and opens the view. On failure it only shows the error message as a snackbar and leaves every
 * state unchanged.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the lines of [noTrx] and opens the detail view; a failure shows a snackbar. */
fun loadHistoryDetail(
    scope: CoroutineScope,
    noTrxState: MutableState<String>,
    itemsState: MutableState<List<HistoryDetailItem>>,
    showState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    noTrx: String
) {
    scope.launch {
        RestoOrderAction.loadHistoryDetail(noTrx)
            .onSuccess {
                // The number and items are set before the show flag, so the view opens with this
                // order's data and never the previous order's.
                noTrxState.value = noTrx
                itemsState.value = it
                showState.value = true
            }
            .onFailure { snackbarHostState.showSnackbar("Gagal memuat detail: ${it.message}") }
    }
}
