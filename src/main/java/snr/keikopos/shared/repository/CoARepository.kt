/*
 * Wraps the akun DAO. Groups, headers and accounts come back as Flows from the DAO, while single
 * lookups, saves and deletes are direct calls with no validation.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.models.GroupModel
import snr.keikopos.models.HeaderModel

/** Chart of accounts. */
class CoARepository(private val db: KeikoDatabase) {
    /**
     * This is a getter, so db.akunDao() is called on every use rather than kept.
     */
    private val dao get() = db.akunDao()

    fun getAllGroups(): Flow<List<GroupModel>> = dao.watchGroups()

    fun getAllHeaders(): Flow<List<HeaderModel>> = dao.watchHeaders()

    fun getAllAkun(): Flow<List<AkunEntity>> = dao.watchAkun()

    fun getAkunById(kodeAkun: String): AkunEntity? = dao.selectById(kodeAkun)

    fun saveAkun(akun: AkunEntity) {
        dao.upsert(akun)
    }

    fun deleteAkun(kodeAkun: String) {
        dao.deleteById(kodeAkun)
    }
}
