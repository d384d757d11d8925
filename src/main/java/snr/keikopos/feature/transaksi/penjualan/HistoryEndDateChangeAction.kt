/*
 * Function object that passes each history end date string unchanged to onHistoryEndDateChange.
 */
package snr.keikopos.feature.transaksi.penjualan

class HistoryEndDateChangeAction(
    private val viewModel: PenjualanViewModel
) : (String) -> Unit {
    override fun invoke(date: String) {
        viewModel.onHistoryEndDateChange(date)
    }
}
