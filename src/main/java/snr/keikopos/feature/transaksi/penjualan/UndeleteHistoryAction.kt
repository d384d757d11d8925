/*
 * Function object that forwards a history entry's Int id to the view model's undeleteHistory.
 */
package snr.keikopos.feature.transaksi.penjualan

class UndeleteHistoryAction(
    private val viewModel: PenjualanViewModel
) : (Int) -> Unit {
    override fun invoke(historyId: Int) {
        viewModel.undeleteHistory(historyId)
    }
}
