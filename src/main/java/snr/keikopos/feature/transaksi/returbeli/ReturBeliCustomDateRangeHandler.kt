/*
 * Adapts a (start, end) callback into an unchanged call to applyCustomDateRange on the view model.
 */
package snr.keikopos.feature.transaksi.returbeli

class ReturBeliCustomDateRangeHandler(
    private val viewModel: ReturBeliViewModel,
) : (String, String) -> Unit {
    override fun invoke(startDate: String, endDate: String) {
        viewModel.applyCustomDateRange(startDate, endDate)
    }
}
