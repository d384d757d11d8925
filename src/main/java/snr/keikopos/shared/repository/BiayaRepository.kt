/*
 * Reads, saves and deletes BiayaModel rows through the biaya DAO, with no check other than on
 * kode.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BiayaModel

class BiayaRepository(private val db: KeikoDatabase) {
    fun getBiayaList(): List<BiayaModel> = db.biayaDao().selectAllList()

    fun saveBiaya(biaya: BiayaModel) {
        // A blank kode makes require throw, so nothing is written.
        require(biaya.kode.isNotBlank()) { "Kode biaya harus diisi" }
        db.biayaDao().upsert(biaya)
    }

    fun deleteBiaya(kode: String) = db.biayaDao().deleteByKode(kode)
}
