/*
 * Function object that passes each history start date string unchanged to
 * onHistoryStartDateChange.
 */
package snr.keikopos.feature.transaksi.penjualan

class HistoryStartDateChangeAction(
    private val viewModel: PenjualanViewModel
) : (String) -> Unit {
    override fun invoke(date: String) {
        viewModel.onHistoryStartDateChange(date)
    }
}
