/*
 * Loads the down-payment records for one supplier code into the view model state.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper

internal suspend fun PembelianViewModel.loadUangMuka(kode: String) {
    try {
        val umDao = DatabaseHelper.database.uangMukaSupplierDao()
        val list = umDao.selectBySupplier(kode)
        state = state.copy(availableUangMuka = list)
    } catch (e: Exception) {
        // On failure the error is only printed, and the previously loaded list stays in state.
        println("Error loading UangMuka: ${e.message}")
    }
}
