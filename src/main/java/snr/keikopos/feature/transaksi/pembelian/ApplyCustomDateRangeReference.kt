/*
 * Adapts the view model's custom date range call into a two-String function object, passing both
 * dates on unchanged.
 */
package snr.keikopos.feature.transaksi.pembelian

private class ApplyCustomDateRangeReference(
    private val viewModel: PembelianViewModel
) : (String, String) -> Unit {
    override fun invoke(startDate: String, endDate: String) {
        viewModel.applyCustomDateRange(startDate, endDate)
    }
}
