/*
 * Function object that forwards an index unchanged to the view model's editHistory.
 */
package snr.keikopos.feature.transaksi.penjualan

class EditHistoryFunction(private val viewModel: PenjualanViewModel) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        viewModel.editHistory(idx)
    }
}
