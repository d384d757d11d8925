/*
 * Function object that forwards each no-argument call to the view model's resetTransaction.
 */
package snr.keikopos.feature.transaksi.penjualan

class ResetTransactionAction(
    private val viewModel: PenjualanViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.resetTransaction()
    }
}
