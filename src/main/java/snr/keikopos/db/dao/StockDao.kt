package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockEntity

/** Stock per item and location (table stock, one row per kode + lokasi). */
class StockDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("stock", StockEntity.serializer())

    // nama and satuan come from the item master
    private val selectSql = "SELECT s.id, s.kode, COALESCE(b.nama, s.nama) AS nama, COALESCE(b.satuan, s.satuan) AS satuan, " +
        "s.lokasi, s.stok, s.used, s.isDeleted, s.updatedAt FROM stock s LEFT JOIN barang b ON b.kode = s.kode AND b.isDeleted = 0"

    fun selectAllStock(): List<StockEntity> = query("$selectSql ORDER BY s.kode, s.lokasi") { table.read(it) }

    fun selectByKode(kode: String): List<StockEntity> =
        query("$selectSql WHERE s.kode = ? AND s.isDeleted = 0 ORDER BY s.lokasi", kode) { table.read(it) }

    fun selectByKodeAndLokasi(kode: String, lokasi: String): StockEntity? =
        query("$selectSql WHERE s.kode = ? AND s.lokasi = ?", kode, lokasi) { table.read(it) }.firstOrNull()

    fun upsert(entity: StockEntity): Long = upsertOne(table, entity)

    /** Sets the stock of [kode] at [lokasi], creating the row when missing. */
    fun setStok(kode: String, lokasi: String, stok: Double) {
        val now = System.currentTimeMillis()
        val row = selectByKodeAndLokasi(kode, lokasi)
        upsert(
            (row ?: StockEntity(id = stockId(kode, lokasi), kode = kode, lokasi = lokasi))
                .copy(stok = stok, isDeleted = 0, updatedAt = now)
        )
    }

    /** Adds [delta] (negative lowers) to the stock of [kode] at [lokasi]. */
    fun addStok(kode: String, lokasi: String, delta: Double) {
        val row = selectByKodeAndLokasi(kode, lokasi)
        setStok(kode, lokasi, (row?.takeIf { it.isDeleted == 0 }?.stok ?: 0.0) + delta)
    }

    /** See [syncStockFromVariants]. */
    fun syncFromVariants(kodeBarang: String) {
        val (count, total) = queryOne(
            "SELECT COUNT(*), COALESCE(SUM(stok), 0) FROM barang_varian WHERE kodeBarang = ? AND isDeleted = 0", kodeBarang
        ) { it.getLong(1) to it.getDouble(2) } ?: (0L to 0.0)
        if (count == 0L) return
        val rows = selectByKode(kodeBarang)
        val target = rows.firstOrNull()?.lokasi ?: "TK"
        val others = rows.filter { it.lokasi != target }.sumOf { it.stok }
        setStok(kodeBarang, target, total - others)
    }

    companion object {
        fun stockId(kode: String, lokasi: String) = "$kode@$lokasi"
    }
}

/**
 * Makes the stock of [kodeBarang] equal the sum of its active variants: the difference goes to
 * its first stock location (or "TK" when it has none). Items without variants are left alone.
 */
fun syncStockFromVariants(kodeBarang: String, stockDao: StockDao) = stockDao.syncFromVariants(kodeBarang)
