/*
 * Pairs a BeliHeadModel with an optional onDelete callback, forwarding that item when invoked;
 * nothing happens if onDelete is null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class DeleteItemSecondAction(
            private val onDelete: ((BeliHeadModel) -> Unit)?,
            private val item: BeliHeadModel,
        ) : () -> Unit {
            override fun invoke() {
                onDelete?.invoke(item)
            }
        }
