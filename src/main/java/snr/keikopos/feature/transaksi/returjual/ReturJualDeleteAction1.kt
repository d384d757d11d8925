/*
 * Packages an optional delete callback with one ReturJualHeadModel item as a no-argument action.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.models.ReturJualHeadModel

private class ReturJualDeleteAction1(
    private val onDelete: ((ReturJualHeadModel) -> Unit)?,
    private val item: ReturJualHeadModel,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        // A null callback makes the call do nothing.
        onDelete?.invoke(item)
    }
}
