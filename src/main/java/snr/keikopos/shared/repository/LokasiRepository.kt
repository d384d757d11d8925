/*
 * Lists, saves and deletes locations, keeping each kode on one row only.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.LokasiModel

class LokasiRepository(private val db: KeikoDatabase) {
    fun getLokasiList(): List<LokasiModel> = db.lokasiDao().selectAllList()

    /** Inserts or updates (a kode already used by another row is refused). */
    fun saveLokasi(lokasi: LokasiModel) {
        require(lokasi.kode.isNotBlank()) { "Kode lokasi harus diisi" }
        // This is the row already holding this kode, which may be the row being edited. Editing id
        // A with kode G01 passes when G01 belongs to A and fails when it belongs to B.
        val other = db.lokasiDao().selectByKode(lokasi.kode)
        require(other == null || other.id == lokasi.id) { "Kode lokasi ${lokasi.kode} sudah ada" }
        db.lokasiDao().upsert(lokasi)
    }

    fun deleteLokasi(id: String) = db.lokasiDao().deleteById(id)
}
