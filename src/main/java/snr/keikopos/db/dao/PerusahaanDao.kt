/*
 * Reads, saves and clears the company profile.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PerusahaanEntity

/** Company profile (table perusahaan, one row in practice). */
class PerusahaanDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("perusahaan", PerusahaanEntity.serializer())

    /**
     * When there are several rows, the one with the lowest rowid is returned. It returns null on
     * an empty table.
     */
    fun getPerusahaan(): PerusahaanEntity? = selectOne(table, "ORDER BY rowid LIMIT 1")

    fun upsert(entity: PerusahaanEntity): Long = upsertOne(table, entity)

    /**
     * Removes every row, after which getPerusahaan returns null.
     */
    fun deleteAll() {
        exec("DELETE FROM perusahaan")
    }
}
