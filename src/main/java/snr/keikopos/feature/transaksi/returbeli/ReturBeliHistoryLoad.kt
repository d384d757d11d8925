/*
 * A suspending wrapper that only forwards to loadHistory on the view model.
 */
package snr.keikopos.feature.transaksi.returbeli

suspend fun loadReturBeliHistory(viewModel: ReturBeliViewModel) {
    viewModel.loadHistory()
}
