/*
 * Soft-deletes the pending delete target, reloads the data, then closes the confirmation dialog
 * and clears the target.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.entities.MejaEntity

class MejaDeleteAction(
    private val deleteTarget: MutableState<MejaEntity?>,
    private val mejaDao: MejaDao,
    private val loadData: suspend () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Nothing to delete: leave the dialog state untouched.
        val meja = deleteTarget.value ?: return
        mejaDao.softDelete(meja.id)
        loadData()
        // The reset runs only after the reload returns, so a throwing DAO call leaves the dialog
        // open.
        showDeleteConfirm.value = false
        deleteTarget.value = null
    }
}
