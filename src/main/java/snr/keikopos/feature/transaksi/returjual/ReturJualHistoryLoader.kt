/*
 * Wraps viewModel.loadHistory as a suspend function that takes a CoroutineScope.
 */
package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.CoroutineScope

private class ReturJualHistoryLoader(
    private val viewModel: ReturJualViewModel
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadHistory()
    }
}
