/*
 * Function object that forwards a string unchanged to the view model's onHistorySearchQueryChange.
 */
package snr.keikopos.feature.transaksi.penjualan

class HistorySearchQueryChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onHistorySearchQueryChange(p1)
    }
}
