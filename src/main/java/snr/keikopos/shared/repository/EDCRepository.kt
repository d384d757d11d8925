/*
 * Lists, saves and deletes EDC rows keyed by noAccount. A save with a blank noAccount throws
 * before writing.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.EDCModel

class EDCRepository(private val db: KeikoDatabase) {
    fun getEDCList(): List<EDCModel> = db.edcDao().selectAllList()

    fun saveEDC(edc: EDCModel) {
        require(edc.noAccount.isNotBlank()) { "No. account harus diisi" }
        db.edcDao().upsert(edc)
    }

    fun deleteEDC(noAccount: String) = db.edcDao().deleteByNoAccount(noAccount)
}
