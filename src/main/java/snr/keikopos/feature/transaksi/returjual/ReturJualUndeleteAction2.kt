/*
 * Packages an optional undelete callback with one ReturJualHeadModel item as a no-argument action.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

private class ReturJualUndeleteAction2(
    private val onUndelete: ((ReturJualHeadModel) -> Unit)?,
    private val item: ReturJualHeadModel,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // A null callback makes the call do nothing.
        onUndelete?.invoke(item)
    }
}
