package snr.keikopos.db

import snr.keikopos.data.HakAksesKeys
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.LokasiModel
import snr.keikopos.shared.repository.RepositorySwitcher

/** First data of a new tenant's local database. */
object DbSeeder {
    const val ADMIN_LEVEL = "ADMIN"

    /**
     * Seeds the company (id "01"), the ADMIN access level with every HakAksesKeys key, the admin
     * user and the default location "TK". Rows already present are left as they are.
     */
    fun seedNewTenant(
        db: KeikoDatabase,
        switcher: RepositorySwitcher,
        namaPerusahaan: String = "KeikoPOS",
        tipeUsaha: String = "RETAIL",
        adminPassword: String = "admin",
    ) {
        db.transaction {
            if (db.perusahaanDao().getPerusahaan() == null) {
                db.perusahaanDao().upsert(PerusahaanEntity(id = "01", naPer = namaPerusahaan, ppnVal = 11.0, tipeUsaha = tipeUsaha))
            }
            if (switcher.hakAksesRepository.getAllHakAkses().none { it.level == ADMIN_LEVEL }) {
                val keys = HakAksesKeys.getAllKeys().joinToString(",")
                switcher.hakAksesRepository.saveHakAkses(HakAksesEntity(id = ADMIN_LEVEL, level = ADMIN_LEVEL, permissions = keys))
            }
            if (db.userDao().getByUserName("admin") == null) {
                db.userDao().upsert(UserEntity(id = "admin", userId = "admin", userName = "admin", password = adminPassword, level = ADMIN_LEVEL))
            }
            if (switcher.lokasiRepository.getLokasiList().isEmpty()) {
                switcher.lokasiRepository.saveLokasi(LokasiModel(id = "TK", kode = "TK", nama = "Toko"))
            }
        }
    }
}
