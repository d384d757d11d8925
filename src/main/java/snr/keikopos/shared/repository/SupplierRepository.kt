/*
 * Passes supplier reads and writes straight to the supplier DAO. It adds only a trimmed search
 * term and a non-blank kode check before saving.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.SupplierModel

class SupplierRepository(private val db: KeikoDatabase) {
    fun getSupplierList(): List<SupplierModel> = db.supplierDao().selectAllList()

    fun getSupplierFlow(): Flow<List<SupplierModel>> = db.supplierDao().observeAll()

    fun getSupplierPaged(limit: Long, offset: Int): List<SupplierModel> = db.supplierDao().selectPaged(limit, offset)

    /** Suppliers whose kode, nama or telepon contains [searchTerm]. */
    fun getFilteredCount(searchTerm: String): Long = db.supplierDao().countFiltered(searchTerm.trim())

    /**
     * Use the same term as getFilteredCount so that page totals match the rows. Both trim the
     * term.
     */
    fun getFilteredSupplierPaged(searchTerm: String, limit: Long, offset: Int): List<SupplierModel> =
        db.supplierDao().selectFilteredPaged(searchTerm.trim(), limit, offset)

    fun saveSupplier(supplier: SupplierModel) {
        // A blank kode throws IllegalArgumentException before anything is written.
        require(supplier.kode.isNotBlank()) { "Kode supplier harus diisi" }
        db.supplierDao().upsert(supplier)
    }

    fun deleteSupplier(kode: String) = db.supplierDao().deleteByKode(kode)
}
