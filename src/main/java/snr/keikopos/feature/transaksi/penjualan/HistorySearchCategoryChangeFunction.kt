/*
 * Function object that forwards a string unchanged to the view model's
 * onHistorySearchCategoryChange.
 */
package snr.keikopos.feature.transaksi.penjualan

class HistorySearchCategoryChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.onHistorySearchCategoryChange(p1)
    }
}
