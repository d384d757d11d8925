/*
 * Pairs a BeliHeadModel with an optional onUndelete callback, forwarding that same item when
 * invoked; nothing happens if onUndelete is null.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliHeadModel

internal class UndeleteItemSecondAction(
            private val onUndelete: ((BeliHeadModel) -> Unit)?,
            private val item: BeliHeadModel,
        ) : () -> Unit {
            override fun invoke() {
                onUndelete?.invoke(item)
            }
        }
