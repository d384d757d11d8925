/*
 * Pairs a BeliHeadModel with an optional onEdit callback, forwarding that item when invoked;
 * nothing happens if onEdit is null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class EditItemSecondAction(
            private val onEdit: ((BeliHeadModel) -> Unit)?,
            private val item: BeliHeadModel,
        ) : () -> Unit {
            override fun invoke() {
                onEdit?.invoke(item)
            }
        }
