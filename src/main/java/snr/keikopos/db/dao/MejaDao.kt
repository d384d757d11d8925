/*
 * Lists restaurant tables that are not soft-deleted, in nomor order, and saves them, marks them
 * deleted or sets their status.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.MejaEntity

/** Restaurant tables (table meja); deletes are soft. */
class MejaDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("meja", MejaEntity.serializer())

    fun getAll(): List<MejaEntity> = select(table, "WHERE isDeleted = 0 ORDER BY nomor")

    fun upsert(entity: MejaEntity): Long = upsertOne(table, entity)

    /**
     * Only isDeleted is set, so getAll stops listing the table while the row stays.
     */
    fun softDelete(id: String) {
        exec("UPDATE meja SET isDeleted = 1 WHERE id = ?", id)
    }

    /** Status KOSONG or TERISI. */
    fun updateStatus(id: String, status: String) {
        // status is written exactly as given, with no check of its value here.
        exec("UPDATE meja SET status = ? WHERE id = ?", status, id)
    }
}
