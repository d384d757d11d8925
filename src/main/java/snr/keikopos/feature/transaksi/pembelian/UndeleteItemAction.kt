/*
 * Binds one BeliHeadModel to an optional undelete callback as a no-argument function; a null
 * callback makes calls no-ops.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class UndeleteItemAction(
        private val onUndelete: ((BeliHeadModel) -> Unit)?,
        private val item: BeliHeadModel,
    ) : () -> Unit {
        override fun invoke() {
            onUndelete?.invoke(item)
        }
    }
