/*
 * Function object that forwards a history entry's Int id to the view model's reprintHistory.
 */
package snr.keikopos.feature.transaksi.penjualan

class ReprintHistoryAction(
    private val viewModel: PenjualanViewModel
) : (Int) -> Unit {
    override fun invoke(historyId: Int) {
        viewModel.reprintHistory(historyId)
    }
}
