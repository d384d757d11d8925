/*
 * Deletes a purchase transaction from history. It first soft-deletes the units of each detail
 * item, then removes the transaction through the repository, shows a success or failure toast, and
 * reloads history only on success. Unit failures are only logged and do not block the deletion.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel

suspend fun deleteHistoryTransaction(viewModel: PembelianViewModel, item: BeliHeadModel) {
    try {
        // Soft-delete associated BarangUnit records
        try {
            val barangUnitDao = DatabaseHelper.database.barangUnitDao()
            val details = viewModel.localBeliRepository.getBeliDetails(item.noTrx ?: "")
            // One timestamp is taken up front, so every unit flagged in this call gets the same
            // updatedAtMs.
            val nowMillis = System.currentTimeMillis()
            details.filter { it.kodeBarang != null }.forEach { d ->
                val units = barangUnitDao.selectByBarang(d.kodeBarang!!)
                    .filter { it.status == "TERSEDIA" && it.isDeleted == 0 }
                units.forEach { unit ->
                    val updatedUnit = unit.copy(isDeleted = 1, updatedAtMs = nowMillis)
                    barangUnitDao.upsert(updatedUnit)
                }
            }
        } catch (ue: Exception) {
            println("[deleteHistory] Failed to soft-delete units: ${ue.message}")
        }

        viewModel.beliRepository.deleteTransaction(item.noTrx ?: "")
        viewModel.state = viewModel.state.copy(toastMessage = "Transaksi berhasil dihapus", toastLevel = ToastLevel.Success)
        viewModel.loadHistory()
    } catch (e: Exception) {
        println("Exception saat menghapus transaksi pembelian: ${e.message}, NoTrx=${item.noTrx}")
        viewModel.state = viewModel.state.copy(toastMessage = "Gagal menghapus: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        // Runs on both paths, and copy keeps the toast already set.
        viewModel.state = viewModel.state.copy(isLoading = false)
    }
}
