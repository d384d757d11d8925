/*
 * Click handler for one journal head that stores the head in shared Compose state as the deletion
 * target and sets the flag that asks for a delete confirmation.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.JurnalHeadEntity

internal class JurnalHistoryDeleteAction(
    private val head: JurnalHeadEntity,
    private val jurnalToDeleteHeadDelegate: MutableState<JurnalHeadEntity?>,
    private val showDeleteJurnalConfirmDelegate: MutableState<Boolean>,
) : () -> Unit {
    private fun requestDelete() {
        jurnalToDeleteHeadDelegate.value = head
        showDeleteJurnalConfirmDelegate.value = true
    }

    override fun invoke() {
        requestDelete()
    }
}
