/*
 * Flips a row between open and closed by writing key or null into the shared expandedId, so only
 * one key is open at once.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BeliHeadModel

internal class ToggleExpandSecond(
        private val isExpanded: Boolean,
        private val key: String,
        private val onExpand: (BeliHeadModel) -> Unit,
        private val item: BeliHeadModel,
        private val expandedId: MutableState<String?>,
    ) : () -> Unit {
        override fun invoke() {
            expandedId.value = if (isExpanded) null else key
            // Collapsing only clears expandedId; onExpand(item) runs solely on the closed-to-open
            // path, after key is stored.
            if (!isExpanded) {
                onExpand(item)
            }
        }
    }
