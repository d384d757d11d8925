package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity

/** Journals: a head and its debit/credit lines. */
class JurnalRepository(private val db: KeikoDatabase) {
    private val dao get() = db.jurnalDao()

    /** Writes [head] with [details], replacing the lines of an earlier version of the same head. */
    fun saveHeadAndDetails(head: JurnalHeadEntity, details: List<JurnalDetailEntity>) {
        require(head.id.isNotBlank()) { "Id jurnal kosong" }
        db.transaction {
            dao.deleteDetailsByHeadId(head.id)
            dao.upsertHead(head)
            dao.upsertDetails(details.map { it.copy(headId = head.id) })
        }
    }

    fun getAllHeadList(): List<JurnalHeadEntity> = dao.selectAllHeads()

    fun getHeadById(id: String): JurnalHeadEntity? = dao.selectHeadById(id)

    fun getDetailsByHeadId(headId: String): List<JurnalDetailEntity> = dao.selectDetailsByHeadId(headId)

    /** Deletes a journal with its lines. */
    fun deleteHead(id: String) {
        db.transaction {
            dao.deleteDetailsByHeadId(id)
            dao.deleteHead(id)
        }
    }
}
