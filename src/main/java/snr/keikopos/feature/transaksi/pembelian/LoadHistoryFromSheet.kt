/*
 * Suspends until the view model's loadHistory call returns, adding no other work.
 */
package snr.keikopos.feature.transaksi.pembelian

internal suspend fun loadHistoryFromSheet(viewModel: PembelianViewModel) {
    viewModel.loadHistory()
}
