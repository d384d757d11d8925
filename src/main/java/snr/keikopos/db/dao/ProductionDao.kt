/*
 * Covers production: orders identified by noSpk, their finished goods, material use and overhead
 * costs, bills of materials per product, and production partners. Results, material use and
 * overheads are grouped by the order's noSpk. Overheads are replaced as a set inside one
 * transaction, while results and material use are only upserted. Result and material rows carry
 * their own tanggal and lokasi, so the stock-card queries filter them directly with JualDao.PERIOD
 * and trxPeriodArgs. Orders, bills of materials and partners are soft-deleted, and only their list
 * queries skip deleted rows.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.db.entities.RekananEntity

/** Production orders (table production_order). */
class ProductionOrderDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("production_order", ProductionOrderEntity.serializer())

    fun upsert(entity: ProductionOrderEntity): Long = upsertOne(table, entity)
    /**
     * Soft-deleted orders are left out, and the newest come first.
     */
    fun selectAll(): List<ProductionOrderEntity> = select(table, "WHERE isDeleted = 0 ORDER BY tanggal DESC")
    /**
     * isDeleted is not checked, so this finds an order even after softDelete.
     */
    fun selectByNoSpk(noSpk: String): ProductionOrderEntity? = selectOne(table, "WHERE noSpk = ?", noSpk)
    /**
     * status is stored exactly as passed, with no check of its value.
     */
    fun updateStatus(id: String, status: String) = exec("UPDATE production_order SET status = ? WHERE id = ?", status, id)
    fun softDelete(id: String) = exec("UPDATE production_order SET isDeleted = 1 WHERE id = ?", id)
}

/** Finished goods of production orders (table production_result). */
class ProductionResultDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("production_result", ProductionResultEntity.serializer())

    fun upsertAll(list: List<ProductionResultEntity>): Long = upsertAll(table, list)
    fun selectByNoSpk(noSpk: String): List<ProductionResultEntity> = select(table, "WHERE noSpk = ?", noSpk)
    /**
     * lokasi is bound twice. When it is null, '? IS NULL' is true and rows of every location pass;
     * when it has a value, only rows at that lokasi pass. Bounds come from trxPeriodArgs, so a
     * bare end date covers its whole day.
     */
    fun selectByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ProductionResultEntity> =
        select(table, "WHERE kodeBarang = ? AND ${JualDao.PERIOD} AND (? IS NULL OR lokasi = ?) ORDER BY tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi)
}

/** Materials used by production orders (table production_material_use). */
class ProductionMaterialUseDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("production_material_use", ProductionMaterialUseEntity.serializer())

    fun upsertAll(list: List<ProductionMaterialUseEntity>): Long = upsertAll(table, list)
    fun selectByNoSpk(noSpk: String): List<ProductionMaterialUseEntity> = select(table, "WHERE noSpk = ?", noSpk)
    /**
     * Applies the same filter as ProductionResultDao.selectByBarangAndPeriode, but to the
     * materials used.
     */
    fun selectByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ProductionMaterialUseEntity> =
        select(table, "WHERE kodeBarang = ? AND ${JualDao.PERIOD} AND (? IS NULL OR lokasi = ?) ORDER BY tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi)
}

/** Overhead costs of production orders (table production_overhead_cost). */
class ProductionOverheadCostDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("production_overhead_cost", ProductionOverheadCostEntity.serializer())

    fun selectByNoSpk(noSpk: String): List<ProductionOverheadCostEntity> = select(table, "WHERE noSpk = ?", noSpk)

    /** Replaces all overhead rows of [noSpk] with [list]. */
    fun replaceByNoSpk(noSpk: String, list: List<ProductionOverheadCostEntity>) {
        // The delete and the insert run inside one db.transaction. An empty list leaves the order
        // with no overhead rows.
        db.transaction {
            // Clearing first drops the order's rows that are missing from list, which upsertAll
            // alone would leave in place.
            exec("DELETE FROM production_overhead_cost WHERE noSpk = ?", noSpk)
            upsertAll(table, list)
        }
    }
}

/** Bills of materials (table bill_of_materials). */
class BillOfMaterialsDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("bill_of_materials", BillOfMaterialsEntity.serializer())

    fun upsert(entity: BillOfMaterialsEntity): Long = upsertOne(table, entity)
    /**
     * Returns a product's bill-of-materials rows in urutanProses order, skipping soft-deleted
     * rows.
     */
    fun selectByProduk(kodeProduk: String): List<BillOfMaterialsEntity> =
        select(table, "WHERE kodeProduk = ? AND isDeleted = 0 ORDER BY urutanProses", kodeProduk)
    fun softDelete(id: String) = exec("UPDATE bill_of_materials SET isDeleted = 1 WHERE id = ?", id)
}

/** Production partners (table rekanan); delete is soft. */
class RekananDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("rekanan", RekananEntity.serializer())

    /**
     * Soft-deleted partners are left out, and the rest sort by kode.
     */
    fun selectAll(): List<RekananEntity> = select(table, "WHERE isDeleted = 0 ORDER BY kode")
    fun upsert(entity: RekananEntity): Long = upsertOne(table, entity)
    /**
     * Only isDeleted is set, so selectAll stops listing the partner while the row stays.
     */
    fun softDelete(id: String) = exec("UPDATE rekanan SET isDeleted = 1 WHERE id = ?", id)
}
