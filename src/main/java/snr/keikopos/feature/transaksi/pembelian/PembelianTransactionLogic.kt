/*
 * Applies a saved purchase to local storage in a fixed order: it adds each line's quantity to its
 * variant's stock, recomputes each item's stock from its variants, rewrites the item unit records,
 * and then records batch stock for lines that carry a batch number. All steps run inside one outer
 * try, so an error in the stock steps silently skips the units and batches. The unit step has its
 * own catch, so its failure still lets batches be recorded.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.feature.transaksi.batch.BatchStockSync

private suspend fun CoroutineScope.saveTransactionBody(
    payload: PembelianPayload,
    viewModel: PembelianViewModel,
) {
    try {
        // -- Update stok varian secara lokal --
        val varianDao = DatabaseHelper.database.barangVarianDao()
        val stockDao = DatabaseHelper.database.stockDao()
        // Update stok varian
        payload.details
            .filter { it.varianId != null }
            .forEach { detail ->
                val varian = varianDao.selectById(detail.varianId!!)
                if (varian != null) {
                    // A null qty adds nothing, so stok 10 with qty 5 becomes 15. Lines whose
                    // variant is not found are skipped.
                    val newStok = varian.stok + (detail.qty ?: 0.0)
                    varianDao.updateStok(varian.id, newStok, Clock.System.now().toEpochMilliseconds())
                }
            }

        // Sync stok barang dari agregasi varian
        payload.details
            .filter { it.kodeBarang != null }
            .map { it.kodeBarang!! }
            .distinct()
            .forEach { kodeBarang ->
                syncStockFromVariants(kodeBarang, stockDao)
            }

        // -- Simpan BarangUnit --
        try {
            val unitDao = DatabaseHelper.database.barangUnitDao()
            val nowMs = System.currentTimeMillis()

            // Jika edit mode: soft-delete BarangUnit lama dari barang di detail sebelumnya
            val existingNoTrx = viewModel.state.beliHead.noTrx
            // A non-null noTrx means an existing purchase is being edited. Every live unit of that
            // purchase's earlier items is soft-deleted before the cart units are written again, so
            // units removed from the cart do not stay active.
            if (existingNoTrx != null) {
                try {
                    val oldDetails = viewModel.localBeliRepository.getBeliDetails(existingNoTrx)
                    val oldKodeBarang = oldDetails.mapNotNull { it.kodeBarang }
                    for (kode in oldKodeBarang) {
                        val oldUnits = unitDao.selectByBarang(kode).filter { it.isDeleted == 0 }
                        for (u in oldUnits) {
                            unitDao.upsert(u.copy(isDeleted = 1, updatedAt = nowMs))
                        }
                    }
                } catch (_: Exception) { /* non-fatal */ }
            }

            // Insert BarangUnit baru dari cartUnits VM state
            for ((_, units) in viewModel.state.cartUnits) {
                for (unit in units) {
                    // Setting isSync to 0 marks each written unit as not yet synced.
                    unitDao.upsert(unit.copy(isSync = 0))
                }
            }
        } catch (e: Exception) {
            // Non-fatal
            println("[saveTransaction] BarangUnit creation failed: ${e.message}")
        }

        // -- Insert batch ke lokal jika detail punya noBatch --
        payload.details.forEach { detail ->
            if (!detail.noBatch.isNullOrBlank() && detail.kodeBarang != null) {
                // A missing lokasi falls back to branch "TK", and a missing qty or hpp is passed
                // as 0.0.
                BatchStockSync.onPembelian(
                    kodeBarang   = detail.kodeBarang!!,
                    noBatch      = detail.noBatch,
                    tglExpired   = detail.tglExpired,
                    cabang       = detail.lokasi ?: "TK",
                    qty          = detail.qty ?: 0.0,
                    hargaBeli    = detail.hpp ?: 0.0,
                )
            }
        }
    } catch (_: Exception) { /* non-fatal */ }
}
