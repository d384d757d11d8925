/*
 * Binds one header to an optional undelete callback, callable without arguments.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

class ReturBeliUndeleteAction1(
    private val onUndelete: ((ReturBeliHeadModel) -> Unit)?,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        // A null callback turns this call into a no-op.
        onUndelete?.invoke(item)
    }
}
