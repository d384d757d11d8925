/*
 * Lists, finds, saves and hard-deletes locations. Lookups go by kode, while deletion goes by id.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.LokasiModel

/** Locations (table lokasi). */
class LokasiDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("lokasi", LokasiModel.serializer())

    fun selectAllList(): List<LokasiModel> = select(table, "ORDER BY kode")

    /**
     * Returns null when no location has that kode. Deleted locations are gone entirely, because
     * deleteById removes the row.
     */
    fun selectByKode(kode: String): LokasiModel? = selectOne(table, "WHERE kode = ?", kode)

    fun upsert(entity: LokasiModel): Long = upsertOne(table, entity)

    fun deleteById(id: String) {
        exec("DELETE FROM lokasi WHERE id = ?", id)
    }
}
