/*
 * Serial units per item. Per-item, status and barcode lookups skip soft-deleted rows and list the
 * oldest update first, while selectAllList returns every row. There is no delete method: a unit is
 * removed by upserting it with isDeleted set.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangUnitEntity

/** Serial units of items (table barang_unit); deletes are soft through upsert. */
class BarangUnitDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("barang_unit", BarangUnitEntity.serializer())

    fun selectAllList(): List<BarangUnitEntity> = select(table, "ORDER BY kodeBarang, updatedAtMs")

    fun selectByBarang(kodeBarang: String): List<BarangUnitEntity> =
        select(table, "WHERE kodeBarang = ? AND isDeleted = 0 ORDER BY updatedAtMs", kodeBarang)

    fun selectByBarangAndStatus(kodeBarang: String, status: String): List<BarangUnitEntity> =
        select(table, "WHERE kodeBarang = ? AND status = ? AND isDeleted = 0 ORDER BY updatedAtMs", kodeBarang, status)

    /**
     * When several live units share a barcode, the most recently updated one is returned.
     */
    fun selectByBarcode(barcode: String): BarangUnitEntity? =
        selectOne(table, "WHERE barcode = ? AND isDeleted = 0 ORDER BY updatedAtMs DESC", barcode)

    fun upsert(entity: BarangUnitEntity): Long = upsertOne(table, entity)
}
