/*
 * Wraps ReturJualViewModel.applyCustomDateRange as a (String, String) -> Unit function object,
 * passing both dates through unchanged.
 */
package snr.keikopos.feature.transaksi.returjual

private class ApplyCustomDateRangeRef(private val viewModel: ReturJualViewModel) : (String, String) -> Unit {
    override fun invoke(startDate: String, endDate: String) {
        viewModel.applyCustomDateRange(startDate, endDate)
    }
}
