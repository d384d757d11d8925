package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.STAND_ALONETransaction

/** The queue of transactions not yet sent to the server. */
class SyncRepository(private val db: KeikoDatabase) {
    private val dao get() = db.standAloneTransactionDao()

    fun getAllUnsyncedTransactionsFlow(): Flow<List<STAND_ALONETransaction>> = dao.observeUnsynced()

    fun getAllUnsyncedTransactions(): List<STAND_ALONETransaction> = dao.selectUnsynced()

    /** Rows written after [rowid], each with its rowid (the pull cursor of the sync server). */
    fun getTransactionsSince(rowid: Long): List<Pair<Long, STAND_ALONETransaction>> = dao.selectSince(rowid)

    fun saveTransaction(transaction: STAND_ALONETransaction) {
        dao.upsert(transaction)
    }

    fun deleteTransaction(id: String) = dao.deleteById(id)
}
