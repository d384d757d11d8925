/*
 * Function object that forwards an index unchanged to the view model's deleteHistory.
 */
package snr.keikopos.feature.transaksi.penjualan

class DeleteHistoryFunction(private val viewModel: PenjualanViewModel) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        viewModel.deleteHistory(idx)
    }
}
