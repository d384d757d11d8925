/*
 * Maps the single company row between entity and model. The model built here leaves out point, so
 * saving carries point over from the stored row.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.models.PerusahaanModel

class PerusahaanRepository(private val db: KeikoDatabase) {
    fun getPerusahaan(): PerusahaanModel? = db.perusahaanDao().getPerusahaan()?.let {
        PerusahaanModel(
            id = it.id, naPer = it.naPer, npwp = it.npwp, deskripsi = it.deskripsi, alamat = it.alamat,
            tlp = it.tlp, promo = it.promo, pkp = it.pkp, ppnVal = it.ppnVal, resetFaktur = it.resetFaktur,
            tipeUsaha = it.tipeUsaha,
        )
    }

    fun savePerusahaan(p: PerusahaanModel) {
        // The stored point is kept only when the stored row has the same id; otherwise it starts
        // at 0.0. A null ppnVal is written as 0.0.
        val point = db.perusahaanDao().getPerusahaan()?.takeIf { it.id == p.id }?.point ?: 0.0
        db.perusahaanDao().upsert(
            PerusahaanEntity(p.id, p.naPer, p.npwp, p.deskripsi, p.alamat, p.tlp, p.promo, p.pkp, p.ppnVal ?: 0.0, point, p.resetFaktur, tipeUsaha = p.tipeUsaha)
        )
    }
}
