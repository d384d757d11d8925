/*
 * Stores prices per item and customer type. The typed lookup left-joins customer_type so that
 * callers may pass either the type's nama or its id. When several rows match, the newest
 * insertDate wins.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangHargaCustomerEntity

/** Item prices per customer type (table barang_harga_customer). */
class BarangHargaCustomerDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("barang_harga_customer", BarangHargaCustomerEntity.serializer())

    fun selectByBarang(kodeBarang: String): List<BarangHargaCustomerEntity> =
        select(table, "WHERE kodeBarang = ?", kodeBarang)

    /** The price of [kodeBarang] for the customer type named (or with id) [customerType]. */
    fun selectByBarangAndType(kodeBarang: String, customerType: String): BarangHargaCustomerEntity? =
        query(
            "SELECT h.* FROM barang_harga_customer h LEFT JOIN customer_type t ON t.id = h.customerTypeId " +
                "WHERE h.kodeBarang = ? AND (t.nama = ? OR h.customerTypeId = ?) ORDER BY h.insertDate DESC",
            kodeBarang, customerType, customerType
        ) { table.read(it) }.firstOrNull()

    /**
     * Removes every type price of the item. The change is marked even when no row matched.
     */
    fun deleteByBarang(kodeBarang: String) {
        exec("DELETE FROM barang_harga_customer WHERE kodeBarang = ?", kodeBarang)
    }

    fun upsert(entity: BarangHargaCustomerEntity): Long = upsertOne(table, entity)
}
