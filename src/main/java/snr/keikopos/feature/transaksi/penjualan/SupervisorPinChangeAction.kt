/*
 * Function object that passes each supervisor PIN string unchanged to onSupervisorPinChange.
 */
package snr.keikopos.feature.transaksi.penjualan

class SupervisorPinChangeAction(
    private val viewModel: PenjualanViewModel
) : (String) -> Unit {
    override fun invoke(pin: String) {
        viewModel.onSupervisorPinChange(pin)
    }
}
