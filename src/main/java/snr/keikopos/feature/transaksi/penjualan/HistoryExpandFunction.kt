/*
 * Function object that forwards a string unchanged to the view model's onHistoryExpand.
 */
package snr.keikopos.feature.transaksi.penjualan

class HistoryExpandFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onHistoryExpand(p1)
    }
}
