/*
 * Reads and writes suppliers keyed by kode, as a full list, a Flow, plain pages or filtered pages.
 * The filtered count and the filtered page share one WHERE, so the count matches the rows paged
 * through.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.SupplierModel

/** Suppliers (table supplier, keyed by kode). */
class SupplierDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("supplier", SupplierModel.serializer(), key = listOf("kode"))

    private val filter = "WHERE kode LIKE ? OR nama LIKE ? OR telepon LIKE ?"

    fun selectAllList(): List<SupplierModel> = select(table, "ORDER BY kode")

    fun observeAll(): Flow<List<SupplierModel>> = watch { selectAllList() }

    fun selectPaged(limit: Long, offset: Int): List<SupplierModel> =
        select(table, "ORDER BY kode LIMIT ? OFFSET ?", limit, offset)

    fun countFiltered(term: String): Long =
        "%$term%".let { queryLong("SELECT COUNT(*) FROM supplier $filter", it, it, it) }

    fun selectFilteredPaged(term: String, limit: Long, offset: Int): List<SupplierModel> =
        "%$term%".let { select(table, "$filter ORDER BY kode LIMIT ? OFFSET ?", it, it, it, limit, offset) }

    fun upsert(entity: SupplierModel): Long = upsertOne(table, entity)

    fun deleteByKode(kode: String) {
        exec("DELETE FROM supplier WHERE kode = ?", kode)
    }
}
