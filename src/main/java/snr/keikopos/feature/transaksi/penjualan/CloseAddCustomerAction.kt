/*
 * Function object that forwards each no-argument call to the view model's closeAddCustomer.
 */
package snr.keikopos.feature.transaksi.penjualan

class CloseAddCustomerAction(
    private val viewModel: PenjualanViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAddCustomer()
    }
}
