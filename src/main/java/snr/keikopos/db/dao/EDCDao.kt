/*
 * Lists, saves and hard-deletes card terminals, each addressed by noAccount.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.EDCModel

/** Card terminals (table edc, keyed by noAccount). */
class EDCDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * noAccount is the key column, and deleteByNoAccount also removes rows by it.
     */
    private val table = Table("edc", EDCModel.serializer(), key = listOf("noAccount"))

    fun selectAllList(): List<EDCModel> = select(table, "ORDER BY noAccount")

    fun upsert(entity: EDCModel): Long = upsertOne(table, entity)

    fun deleteByNoAccount(noAccount: String) {
        exec("DELETE FROM edc WHERE noAccount = ?", noAccount)
    }
}
