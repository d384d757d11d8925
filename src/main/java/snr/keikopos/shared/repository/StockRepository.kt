package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

class StockRepository(private val db: KeikoDatabase) {
    /** Codes of all locations that can hold stock. */
    fun getAllLokasiStokSync(): List<String> = db.lokasiDao().selectAllList().map { it.kode }
}
