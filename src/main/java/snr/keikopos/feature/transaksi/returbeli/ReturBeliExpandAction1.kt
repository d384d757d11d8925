/*
 * Binds one header's noTrx to an expand callback, callable without arguments.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

class ReturBeliExpandAction1(
    private val onExpand: (String) -> Unit,
    private val item: ReturBeliHeadModel
) : () -> Unit {
    override fun invoke() {
        // Only noTrx is passed on, not the whole header.
        onExpand(item.noTrx)
    }
}
