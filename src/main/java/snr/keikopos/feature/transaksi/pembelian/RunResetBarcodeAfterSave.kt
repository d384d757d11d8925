/*
 * Delegates to resetBarcodeAfterSave for the given view model and adds no logic.
 */
package snr.keikopos.feature.transaksi.pembelian

private fun runResetBarcodeAfterSave(viewModel: PembelianViewModel) {
    resetBarcodeAfterSave(viewModel)
}
