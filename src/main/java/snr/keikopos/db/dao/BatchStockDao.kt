/*
 * Batch rows with expiry dates. Per-item and batch-number lookups skip soft-deleted batches, while
 * selectAll returns them all.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BatchStockEntity

/** Stock per batch (table batch_stock). */
class BatchStockDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("batch_stock", BatchStockEntity.serializer())

    fun selectAll(): List<BatchStockEntity> = select(table, "ORDER BY kodeBarang, tglExp")

    /** Active batches of an item, earliest expiry first. */
    fun selectByBarang(kodeBarang: String): List<BatchStockEntity> =
        select(table, "WHERE kodeBarang = ? AND isDeleted = 0 ORDER BY tglExp IS NULL, tglExp", kodeBarang)

    /**
     * Unlike selectByBarang, a NULL expiry sorts first here, because SQLite orders NULL lowest in
     * ascending order.
     */
    fun selectByNoBatch(noBatch: String): BatchStockEntity? =
        selectOne(table, "WHERE noBatch = ? AND isDeleted = 0 ORDER BY tglExp", noBatch)

    fun upsert(entity: BatchStockEntity): Long = upsertOne(table, entity)
}
