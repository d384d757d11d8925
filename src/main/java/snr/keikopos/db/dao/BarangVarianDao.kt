/*
 * Item variants, ordered by their two value columns. Lookups by item or by barcode hide
 * soft-deleted rows, while selectAll and selectById return them too. getByKodeBarang runs the same
 * query as selectByBarang.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangVarianEntity

/** Variants of items (table barang_varian). */
class BarangVarianDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("barang_varian", BarangVarianEntity.serializer())

    fun selectAll(): List<BarangVarianEntity> = select(table, "ORDER BY kodeBarang, nilai1, nilai2")

    fun selectByBarang(kodeBarang: String): List<BarangVarianEntity> =
        select(table, "WHERE kodeBarang = ? AND isDeleted = 0 ORDER BY nilai1, nilai2", kodeBarang)

    fun getByKodeBarang(kodeBarang: String): List<BarangVarianEntity> = selectByBarang(kodeBarang)

    fun selectById(id: String): BarangVarianEntity? = selectOne(table, "WHERE id = ?", id)

    fun selectByBarcode(barcode: String): BarangVarianEntity? =
        selectOne(table, "WHERE barcode = ? AND isDeleted = 0", barcode)

    fun upsert(entity: BarangVarianEntity): Long = upsertOne(table, entity)

    /**
     * Changes only stok and updatedAt. The caller supplies the timestamp, unlike deleteById, which
     * stamps the current time.
     */
    fun updateStok(id: String, stok: Double, updatedAt: Long) {
        exec("UPDATE barang_varian SET stok = ?, updatedAt = ? WHERE id = ?", stok, updatedAt, id)
    }

    /** Soft delete. */
    fun deleteById(id: String) {
        // The timestamp is epoch milliseconds from the system clock.
        exec("UPDATE barang_varian SET isDeleted = 1, updatedAt = ? WHERE id = ?", System.currentTimeMillis(), id)
    }
}
