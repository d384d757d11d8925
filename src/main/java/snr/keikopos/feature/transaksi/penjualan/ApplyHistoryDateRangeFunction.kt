/*
 * Function object that forwards two strings, in order and unchanged, to the view model's
 * applyHistoryDateRange.
 */
package snr.keikopos.feature.transaksi.penjualan

class ApplyHistoryDateRangeFunction(private val viewModel: PenjualanViewModel) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        viewModel.applyHistoryDateRange(p1, p2)
    }
}
