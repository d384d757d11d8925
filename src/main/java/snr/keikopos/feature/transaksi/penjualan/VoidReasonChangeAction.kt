/*
 * Function object that passes each void reason string unchanged to onVoidReasonChange.
 */
package snr.keikopos.feature.transaksi.penjualan

class VoidReasonChangeAction(
    private val viewModel: PenjualanViewModel
) : (String) -> Unit {
    override fun invoke(reason: String) {
        viewModel.onVoidReasonChange(reason)
    }
}
