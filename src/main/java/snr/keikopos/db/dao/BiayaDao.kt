/*
 * Lists, saves and hard-deletes operating-cost accounts, each addressed by kode.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BiayaModel

/** Operating-cost accounts (table biaya, keyed by kode). */
class BiayaDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * kode is the key column, and deleteByKode also removes rows by it.
     */
    private val table = Table("biaya", BiayaModel.serializer(), key = listOf("kode"))

    fun selectAllList(): List<BiayaModel> = select(table, "ORDER BY kode")

    fun upsert(entity: BiayaModel): Long = upsertOne(table, entity)

    fun deleteByKode(kode: String) {
        exec("DELETE FROM biaya WHERE kode = ?", kode)
    }
}
