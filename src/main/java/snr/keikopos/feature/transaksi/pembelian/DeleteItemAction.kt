/*
 * Binds one BeliHeadModel to an optional delete callback as a no-argument function; a null
 * callback makes calls no-ops.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class DeleteItemAction(
        private val onDelete: ((BeliHeadModel) -> Unit)?,
        private val item: BeliHeadModel,
    ) : () -> Unit {
        override fun invoke() {
            onDelete?.invoke(item)
        }
    }
