package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.STAND_ALONETransaction

/** Queue of transactions not yet sent to the server (table stand_alone_transaction). */
class StandAloneTransactionDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("stand_alone_transaction", STAND_ALONETransaction.serializer())

    fun selectUnsynced(): List<STAND_ALONETransaction> = select(table, "WHERE status <> 'Synced' ORDER BY rowid")

    fun observeUnsynced(): Flow<List<STAND_ALONETransaction>> = watch { selectUnsynced() }

    fun upsert(entity: STAND_ALONETransaction): Long = upsertOne(table, entity)

    fun deleteById(id: String) {
        exec("DELETE FROM stand_alone_transaction WHERE id = ?", id)
    }
}
