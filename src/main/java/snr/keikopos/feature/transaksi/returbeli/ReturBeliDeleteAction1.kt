/*
 * Binds one header to an optional delete callback, callable without arguments.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

class ReturBeliDeleteAction1(
    private val onDelete: ((ReturBeliHeadModel) -> Unit)?,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        // A null callback turns this call into a no-op.
        onDelete?.invoke(item)
    }
}
