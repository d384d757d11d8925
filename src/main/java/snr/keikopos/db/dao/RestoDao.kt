/*
 * Five small data-access classes for the restaurant tables. Four of them pair a table name with
 * the entity's serializer in a Table and go through BaseDao's select and upsert helpers.
 * BarangRestoranDao instead writes its three columns with plain SQL and builds the entity by
 * column position.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangRestoranEntity
import snr.keikopos.db.entities.OrderItemNoteEntity
import snr.keikopos.db.entities.OrderRestoranEntity
import snr.keikopos.db.entities.ReservasiEntity
import snr.keikopos.db.entities.RestoCartEntity

/** Open carts of restaurant tables (table resto_cart). */
class RestoCartDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("resto_cart", RestoCartEntity.serializer())

    fun upsertAll(items: List<RestoCartEntity>): Long = upsertAll(table, items)
    fun selectAll(): List<RestoCartEntity> = select(table, "ORDER BY mejaId, rowid")
    /**
     * Lines come back in rowid order, so one table's cart keeps the order in which its rows were
     * stored.
     */
    fun selectByMeja(mejaId: String): List<RestoCartEntity> = select(table, "WHERE mejaId = ? ORDER BY rowid", mejaId)
    /**
     * This is this class's only delete, and it drops every cart line of the table at once.
     */
    fun clearByMeja(mejaId: String) = exec("DELETE FROM resto_cart WHERE mejaId = ?", mejaId)
}

/** Restaurant data of sales (table order_restoran). */
class OrderRestoranDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("order_restoran", OrderRestoranEntity.serializer())

    fun upsert(entity: OrderRestoranEntity): Long = upsertOne(table, entity)
    fun selectAll(): List<OrderRestoranEntity> = select(table, "ORDER BY timestamp")
}

/** Kitchen notes of sale lines (table order_item_note). */
class OrderItemNoteDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("order_item_note", OrderItemNoteEntity.serializer())

    fun upsert(entity: OrderItemNoteEntity): Long = upsertOne(table, entity)
    fun selectByTrx(parentTrxId: String): List<OrderItemNoteEntity> =
        select(table, "WHERE parentTrxId = ? ORDER BY itemIndex", parentTrxId)
}

/** Table reservations (table reservasi). */
class ReservasiDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("reservasi", ReservasiEntity.serializer())

    fun upsert(entity: ReservasiEntity): Long = upsertOne(table, entity)
    /**
     * Reservations on the same tanggal are ordered by jam as text.
     */
    fun selectAll(): List<ReservasiEntity> = select(table, "ORDER BY tanggal, jam")
}

/** Menu pictures (table barang_restoran); the picture is a BLOB, so rows are mapped by hand. */
class BarangRestoranDao(db: KeikoDatabase) : BaseDao(db) {
    fun selectByKodeBarang(kodeBarang: String): BarangRestoranEntity? =
        queryOne("SELECT id, kodeBarang, gambarBlob FROM barang_restoran WHERE kodeBarang = ?", kodeBarang) {
            // Columns are read by position in the SELECT list: 1 is id, 2 is kodeBarang and 3 is
            // gambarBlob. A NULL id or code becomes an empty string, and the picture bytes are
            // passed on as read. The method gives null when no row has that kodeBarang.
            BarangRestoranEntity(it.getString(1) ?: "", it.getString(2) ?: "", it.getBytes(3))
        }

    /**
     * INSERT OR REPLACE writes the whole row, picture included, each time.
     */
    fun upsert(entity: BarangRestoranEntity): Int =
        exec("INSERT OR REPLACE INTO barang_restoran (id, kodeBarang, gambarBlob) VALUES (?, ?, ?)",
            entity.id, entity.kodeBarang, entity.gambarBlob)
}
