package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionResultEntity

/**
 * Production orders (SPK), their overhead costs, and the posting of a production run: materials
 * used lower stock and finished goods raise it.
 */
class ProductionOrderRepository(private val db: KeikoDatabase) {
    private val stock = StockMover(db)

    fun getAllOrders(): List<ProductionOrderEntity> = db.productionOrderDao().selectAll()

    fun getByNoSpk(noSpk: String): ProductionOrderEntity? = db.productionOrderDao().selectByNoSpk(noSpk)

    fun saveOrder(order: ProductionOrderEntity) {
        db.productionOrderDao().upsert(order)
    }

    /** status OPEN, IN_PROGRESS or COMPLETED. */
    fun updateStatus(id: String, status: String) {
        db.productionOrderDao().updateStatus(id, status)
    }

    fun getOverheadCosts(noSpk: String): List<ProductionOverheadCostEntity> =
        db.productionOverheadCostDao().selectByNoSpk(noSpk)

    /** Replaces the overhead costs of [noSpk]. */
    fun saveOverheadCosts(noSpk: String, costs: List<ProductionOverheadCostEntity>) {
        db.productionOverheadCostDao().replaceByNoSpk(noSpk, costs.map { it.copy(noSpk = noSpk) })
    }

    /** Records a production run of [noSpk] and moves the stock of its materials and results. */
    fun saveProduction(noSpk: String, materials: List<ProductionMaterialUseEntity>, results: List<ProductionResultEntity>) {
        db.transaction {
            db.productionMaterialUseDao().upsertAll(materials.map { it.copy(noSpk = noSpk) })
            db.productionResultDao().upsertAll(results.map { it.copy(noSpk = noSpk) })
            materials.forEach { stock.move(it.kodeBarang, it.lokasi, -it.qty, it.varianId) }
            results.forEach { stock.move(it.kodeBarang, it.lokasi, it.qty, it.varianId) }
        }
    }
}
