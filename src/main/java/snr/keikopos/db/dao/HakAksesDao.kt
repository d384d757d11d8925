/*
 * Lists access levels that are not deleted in level order, and saves or wipes them.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HakAksesEntity

/** Access levels (table hak_akses). */
class HakAksesDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("hak_akses", HakAksesEntity.serializer())

    fun getAllHakAkses(): List<HakAksesEntity> = select(table, "WHERE isDeleted = 0 ORDER BY level")

    fun upsert(entity: HakAksesEntity): Long = upsertOne(table, entity)

    /**
     * This removes every row, deleted or not. The list stays empty until rows are upserted again.
     */
    fun deleteAll() {
        exec("DELETE FROM hak_akses")
    }
}
