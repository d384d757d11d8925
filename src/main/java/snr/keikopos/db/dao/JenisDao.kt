/*
 * Lists, saves and hard-deletes item categories. The list is ordered by kode, and deletion goes by
 * id.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.JenisModel

/** Item categories (table jenis). */
class JenisDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("jenis", JenisModel.serializer())

    fun selectAllList(): List<JenisModel> = select(table, "ORDER BY kode")

    fun upsert(entity: JenisModel): Long = upsertOne(table, entity)

    fun deleteById(id: String) {
        exec("DELETE FROM jenis WHERE id = ?", id)
    }
}
