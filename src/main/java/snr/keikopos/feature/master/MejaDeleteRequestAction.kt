/*
 * Marks one table as the delete target and opens the confirmation dialog, which MejaDeleteAction
 * later acts on.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.MejaEntity

class MejaDeleteRequestAction(
    private val meja: MejaEntity,
    private val deleteTarget: MutableState<MejaEntity?>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    operator fun invoke() {
        deleteTarget.value = meja
        showDeleteConfirm.value = true
    }
}
