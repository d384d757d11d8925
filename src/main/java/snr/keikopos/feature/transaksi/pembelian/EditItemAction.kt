/*
 * Binds one BeliHeadModel to an optional edit callback as a no-argument function; a null callback
 * makes calls no-ops.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class EditItemAction(
        private val onEdit: ((BeliHeadModel) -> Unit)?,
        private val item: BeliHeadModel,
    ) : () -> Unit {
        override fun invoke() {
            onEdit?.invoke(item)
        }
    }
