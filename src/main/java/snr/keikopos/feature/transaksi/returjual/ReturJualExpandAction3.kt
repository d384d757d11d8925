/*
 * Turns a String callback into a no-argument action that passes the held item's noTrx.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

private class ReturJualExpandAction3(
    private val onExpand: (String) -> Unit,
    private val item: ReturJualHeadModel
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = onExpand(item.noTrx)
}
