/*
 * Starts the view model's history load through a plain one-argument function.
 */
package snr.keikopos.feature.transaksi.pembelian

private fun runLoadHistory(viewModel: PembelianViewModel) {
    viewModel.loadHistory()
}
