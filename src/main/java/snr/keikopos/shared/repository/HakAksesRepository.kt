/*
 * Lists and saves access-right rows. A delete keeps the row and only flags it.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HakAksesEntity

class HakAksesRepository(private val db: KeikoDatabase) {
    fun getAllHakAkses(): List<HakAksesEntity> = db.hakAksesDao().getAllHakAkses()

    fun saveHakAkses(hakAkses: HakAksesEntity) {
        db.hakAksesDao().upsert(hakAkses)
    }

    /** Soft delete. */
    fun deleteHakAkses(id: String) {
        // Loads the full list to find the id, so an unknown id does nothing. A match gets
        // isDeleted set and rowVersion raised by one.
        getAllHakAkses().firstOrNull { it.id == id }?.let {
            db.hakAksesDao().upsert(it.copy(isDeleted = true, rowVersion = it.rowVersion + 1))
        }
    }
}
