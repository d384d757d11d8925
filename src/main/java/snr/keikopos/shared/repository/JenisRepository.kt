/*
 * Lists, saves and deletes JenisModel rows. Saving needs a non-blank kode, while deleting goes by
 * id.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.JenisModel

class JenisRepository(private val db: KeikoDatabase) {
    fun getJenisList(): List<JenisModel> = db.jenisDao().selectAllList()

    fun saveJenis(jenis: JenisModel) {
        require(jenis.kode.isNotBlank()) { "Kode jenis harus diisi" }
        db.jenisDao().upsert(jenis)
    }

    fun deleteJenis(id: String) = db.jenisDao().deleteById(id)
}
