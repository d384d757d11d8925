/*
 * Gives unfiltered, unordered access to every pharmacy item row, and writes single rows by INSERT
 * OR REPLACE.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangFarmasiEntity

/** Pharmacy data of items (table barang_farmasi). */
class BarangFarmasiDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("barang_farmasi", BarangFarmasiEntity.serializer())

    fun selectAll(): List<BarangFarmasiEntity> = select(table)

    fun upsert(entity: BarangFarmasiEntity): Long = upsertOne(table, entity)
}
