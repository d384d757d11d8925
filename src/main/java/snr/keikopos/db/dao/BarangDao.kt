/*
 * Item master access. Every read filters on isDeleted = 0, so a soft-deleted item is missing from
 * lookups by kode or barcode and from count. deleteAll, by contrast, physically removes every row.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity

/** Item master (table barang); deletes are soft. */
class BarangDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("barang", BarangEntity.serializer())

    fun selectAll(): List<BarangEntity> = select(table, "WHERE isDeleted = 0 ORDER BY nama, kode")

    fun selectByKode(kode: String): BarangEntity? = selectOne(table, "WHERE kode = ? AND isDeleted = 0", kode)

    fun selectByBarcode(barcode: String): BarangEntity? =
        selectOne(table, "WHERE barcode = ? AND isDeleted = 0", barcode)

    fun count(): Long = queryLong("SELECT COUNT(*) FROM barang WHERE isDeleted = 0")

    fun upsert(entity: BarangEntity): Long = upsertOne(table, entity)

    /**
     * Sets the flag and stamps updDate on the matching row, whatever its current flag.
     */
    fun softDelete(kode: String, updDate: String?) {
        exec("UPDATE barang SET isDeleted = 1, updDate = ? WHERE kode = ?", updDate, kode)
    }

    fun deleteAll() {
        exec("DELETE FROM barang")
    }
}
