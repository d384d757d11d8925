/*
 * Function object that passes each history date filter string unchanged to the view model's
 * onHistoryDateFilterChange.
 */
package snr.keikopos.feature.transaksi.penjualan

class HistoryDateFilterChangeAction(
    private val viewModel: PenjualanViewModel
) : (String) -> Unit {
    override fun invoke(filter: String) {
        viewModel.onHistoryDateFilterChange(filter)
    }
}
