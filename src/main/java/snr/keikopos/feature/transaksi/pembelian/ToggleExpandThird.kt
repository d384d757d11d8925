/*
 * Handles a tap on a row whose open state is tracked by one shared expandedId; opening stores this
 * key, closing clears it.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BeliHeadModel

internal class ToggleExpandThird(
            private val isExpanded: Boolean,
            private val key: String,
            private val onExpand: (BeliHeadModel) -> Unit,
            private val item: BeliHeadModel,
            private val expandedId: MutableState<String?>,
        ) : () -> Unit {
            override fun invoke() {
                // With isExpanded false, expandedId becomes key and onExpand(item) follows; with
                // isExpanded true, expandedId becomes null and no callback runs.
                expandedId.value = if (isExpanded) null else key
                if (!isExpanded) {
                    onExpand(item)
                }
            }
        }
