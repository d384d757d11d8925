package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.STAND_ALONETransaction

/** Queue of transactions not yet sent to the server (table stand_alone_transaction). */
class StandAloneTransactionDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("stand_alone_transaction", STAND_ALONETransaction.serializer())

    fun selectUnsynced(): List<STAND_ALONETransaction> = select(table, "WHERE status <> 'Synced' ORDER BY rowid")

    fun observeUnsynced(): Flow<List<STAND_ALONETransaction>> = watch { selectUnsynced() }

    /** Every row written after [rowid] (an upsert gives the row a new rowid), with its rowid, oldest first. */
    fun selectSince(rowid: Long): List<Pair<Long, STAND_ALONETransaction>> =
        query("SELECT rowid AS row_id, * FROM stand_alone_transaction WHERE rowid > ? ORDER BY rowid", rowid) {
            it.getLong("row_id") to table.read(it)
        }

    fun upsert(entity: STAND_ALONETransaction): Long = upsertOne(table, entity)

    fun deleteById(id: String) {
        exec("DELETE FROM stand_alone_transaction WHERE id = ?", id)
    }
}
