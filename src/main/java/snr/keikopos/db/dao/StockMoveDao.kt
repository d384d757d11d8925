/*
 * Data-access classes for stock transfers between locations, stock opname rows and operating
 * costs. Transfers and opname rows are upserted as lists. They are read back by noTrx, all at once
 * newest first, or per item over a period for the stock card, using JualDao's period filter. Costs
 * are soft-deleted and read as a Flow of the rows not deleted.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.TransferStockEntity

/** Stock transfers between locations (table transfer_stock). */
class TransferStockDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("transfer_stock", TransferStockEntity.serializer())

    fun upsertAll(list: List<TransferStockEntity>): Long = upsertAll(table, list)
    fun selectByNoTrx(noTrx: String): List<TransferStockEntity> = select(table, "WHERE noTrx = ?", noTrx)
    fun selectAll(): List<TransferStockEntity> = select(table, "ORDER BY tanggal DESC")

    /** Transfers of one item in the period; with a location, only those leaving or entering it. */
    fun selectDetailsByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<TransferStockEntity> =
        select(table, "WHERE kodeBarang = ? AND ${JualDao.PERIOD} AND (? IS NULL OR lokasiAsal = ? OR lokasiTujuan = ?) ORDER BY tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi, lokasi)
}

/** Stock opname rows (table stock_opname). */
class StockOpnameDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("stock_opname", StockOpnameEntity.serializer())

    fun upsertAll(list: List<StockOpnameEntity>): Long = upsertAll(table, list)
    fun selectByNoTrx(noTrx: String): List<StockOpnameEntity> = select(table, "WHERE noTrx = ?", noTrx)
    fun selectAll(): List<StockOpnameEntity> = select(table, "ORDER BY tanggal DESC")
    /**
     * A null lokasi binds NULL to the first ?, so the location test is true and every location is
     * returned. Otherwise only rows at that lokasi are returned.
     */
    fun selectByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<StockOpnameEntity> =
        select(table, "WHERE kodeBarang = ? AND ${JualDao.PERIOD} AND (? IS NULL OR lokasi = ?) ORDER BY tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi)
}

/** Operating costs (table biaya_operasional). */
class BiayaOperasionalDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("biaya_operasional", BiayaOperasionalEntity.serializer())

    fun upsert(entity: BiayaOperasionalEntity): Long = upsertOne(table, entity)

    /** Costs that are not deleted, oldest first. */
    fun selectAll(): Flow<List<BiayaOperasionalEntity>> = watch { select(table, "WHERE isDeleted = 0 ORDER BY tanggal") }

    /**
     * Only isDeleted is set. The row stays in the table and falls outside selectAll's isDeleted =
     * 0 filter.
     */
    fun softDelete(id: String) = exec("UPDATE biaya_operasional SET isDeleted = 1 WHERE id = ?", id)
}
