/*
 * Top-level suspend function that calls viewModel.loadHistory directly.
 */
package snr.keikopos.feature.transaksi.returjual

internal suspend fun loadReturJualHistory(viewModel: ReturJualViewModel) {
    viewModel.loadHistory()
}
