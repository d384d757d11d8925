/*
 * Restores a deleted purchase transaction by first un-deleting the soft-deleted units of each item
 * it contains, then restoring the transaction itself. It reports the outcome through state and
 * reloads the history. Failures while restoring units are only printed and never stop the
 * transaction restore.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel

internal suspend fun PembelianViewModel.undeleteHistory(item: BeliHeadModel) {
    // Cleared in the finally block, so the loading flag resets whether the restore succeeds or
    // fails.
    state = state.copy(isLoading = true)
    withContext(Dispatchers.IO) {
        try {
            // Restore the deleted units of the items in this transaction
            try {
                val db = DatabaseHelper.database
                val unitDao = db.barangUnitDao()
                
                // Ambil details dari transaksi yang di-undelete
                val details = localBeliRepository.getBeliDetails(item.noTrx ?: "").filter { it.kodeBarang != null }
                val now = System.currentTimeMillis()
                
                details.forEach { detail ->
                    val kodeBarang = detail.kodeBarang!!
                    // Ambil units yang terkait dengan barang ini dan sudah terhapus
                    val deletedUnits = unitDao.selectByBarang(kodeBarang).filter { (it.isDeleted == 1) }
                    deletedUnits.forEach { unit ->
                        // Pulihkan unit dengan mengembalikan isDeleted ke 0
                        unitDao.upsert(
                            unit.copy(
                                isDeleted = 0, 
                                updatedAt = now
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // Swallowed so the transaction itself is still restored.
                println("[undeleteHistory] Failed to restore units: ${e.message}")
            }

            beliRepository.undeleteTransaction(item.noTrx ?: "")
            state = state.copy(detailMessage = "Transaksi berhasil dipulihkan", detailType = ToastLevel.Success)
            loadHistory()
        } catch (e: Exception) {
            state = state.copy(detailMessage = "Gagal memulihkan: ${e.message}", detailType = ToastLevel.Danger)
        } finally {
            state = state.copy(isLoading = false)
        }
    }
}
