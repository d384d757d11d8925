/*
 * Function object that forwards an Int unchanged to the view model's applyHistory.
 */
package snr.keikopos.feature.transaksi.penjualan

class ApplyHistoryFunction(private val viewModel: PenjualanViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        viewModel.applyHistory(p1)
    }
}
