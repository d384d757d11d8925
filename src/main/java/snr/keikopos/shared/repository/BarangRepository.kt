package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel

/** Stock of an item at one location. */
data class StockPerLokasi(val lokasi: String, val stok: Double)

/** Items with their stock, multi prices and variants. Deleting an item is soft. */
class BarangRepository(private val db: KeikoDatabase) {
    private val barangDao get() = db.barangDao()
    private val stockDao get() = db.stockDao()

    /** Every item with its total stock over all locations. */
    fun getVBarangList(): List<v_BarangModel> {
        val totals = stockDao.selectAllStock().filter { it.isDeleted == 0 }
            .groupBy { it.kode ?: "" }.mapValues { (_, rows) -> rows.sumOf { it.stok } }
        return barangDao.selectAll().map { it.toView(totals[it.kode] ?: 0.0, null) }
    }

    /** Same rows as [getVBarangList]; each also gives its master data as `barang`. */
    fun getAllWithAggregates(): List<v_BarangModel> = getVBarangList()

    fun getBarangCount(): Int = barangDao.count().toInt()

    fun getBarangByKode(kode: String): BarangModel? = barangDao.selectByKode(kode)?.toModel()

    /** The item with this kode (or barcode) and its total stock; null when unknown. */
    fun getVBarangByKode(kode: String): v_BarangModel? {
        val barang = find(kode) ?: return null
        return barang.toView(stockDao.selectByKode(barang.kode).sumOf { it.stok }, null)
    }

    /** The item with this kode (or barcode) and its stock at [lokasi]; null when unknown. */
    fun getVBarangByKodeAndLokasi(kode: String, lokasi: String): v_BarangModel? {
        val barang = find(kode) ?: return null
        val row = stockDao.selectByKodeAndLokasi(barang.kode, lokasi)?.takeIf { it.isDeleted == 0 }
        return barang.toView(row?.stok ?: 0.0, lokasi)
    }

    /** Inserts or updates the item (keyed by kode). */
    fun saveBarang(barang: BarangModel) {
        require(barang.kode.isNotBlank()) { "Kode barang harus diisi" }
        barangDao.upsert(barang.toEntity().copy(isDeleted = 0))
    }

    /** Sets the opening stock of [kode] at [lokasi] (blank lokasi: the first location, else "TK"). */
    fun updateStockAwal(kode: String, lokasi: String, qty: Double) {
        val lok = lokasi.ifBlank { db.lokasiDao().selectAllList().firstOrNull()?.kode ?: "TK" }
        stockDao.setStok(kode, lok, qty)
    }

    /** Soft delete; the stock rows stay for history. */
    fun deleteBarang(kode: String) {
        barangDao.softDelete(kode, java.time.LocalDateTime.now().toString())
    }

    fun getMultiPriceByBarang(kode: String): List<BarangMultiPriceModel> = db.barangMultiPriceDao().selectByBarang(kode)

    fun getMultiPriceByBarcode(barcode: String): List<BarangMultiPriceModel> =
        db.barangMultiPriceDao().selectByBarcode(barcode)

    private fun find(kode: String): BarangEntity? {
        val key = kode.trim()
        if (key.isEmpty()) return null
        return barangDao.selectByKode(key) ?: barangDao.selectByBarcode(key)
    }

    private fun BarangEntity.toView(stok: Double, lokasi: String?) = v_BarangModel(
        id = id, kode = kode, nama = nama, jenis = jenis, satuan = satuan, harga = harga, hpp = hpp,
        barcode = barcode, tipeProduk = tipeProduk, bkp = bkp, pointEnabled = pointEnabled, disc = disc,
        gambarPath = gambarPath, lokasi = lokasi, stok = stok,
    )

    companion object {
        private val database get() = DatabaseHelper.database

        fun getVariasiByKodeBarang(kodeBarang: String): Result<List<BarangVarianEntity>> =
            runCatching { database.barangVarianDao().selectByBarang(kodeBarang) }

        /** Saves a variant (new when [id] is null) and recomputes the item's stock from its variants. */
        fun simpanVariasi(
            kodeBarang: String,
            id: String?,
            atribut1: String,
            nilai1: String,
            atribut2: String,
            nilai2: String,
            barcode: String,
            harga: Double,
            stok: Int,
        ): Result<BarangVarianEntity> = runCatching {
            require(nilai1.isNotBlank()) { "Nilai atribut 1 harus diisi" }
            val dao = database.barangVarianDao()
            val old = id?.let { dao.selectById(it) }
            val entity = (old ?: BarangVarianEntity(id = id ?: "${kodeBarang}_${nilai1}_${nilai2}", kodeBarang = kodeBarang))
                .copy(
                    atribut1 = atribut1.ifBlank { null }, nilai1 = nilai1,
                    atribut2 = atribut2.ifBlank { null }, nilai2 = nilai2.ifBlank { null },
                    barcode = barcode.ifBlank { null }, harga = harga, stok = stok.toDouble(),
                    updatedAt = System.currentTimeMillis(), isDeleted = 0,
                )
            dao.upsert(entity)
            syncStockFromVariants(kodeBarang, database.stockDao())
            entity
        }

        fun hapusVariasi(id: String): Result<Unit> = runCatching {
            val dao = database.barangVarianDao()
            val varian = dao.selectById(id) ?: error("Varian tidak ditemukan")
            dao.deleteById(id)
            syncStockFromVariants(varian.kodeBarang, database.stockDao())
        }
    }
}
