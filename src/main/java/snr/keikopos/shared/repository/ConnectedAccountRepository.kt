/*
 * Lists connected account rows and saves them through their DAO.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ConnectedAccountEntity

/** Which account each program function posts to. */
class ConnectedAccountRepository(private val db: KeikoDatabase) {
    fun getAllConnectedAccounts(): List<ConnectedAccountEntity> = db.connectedAccountDao().selectAllList()

    fun saveConnectedAccount(account: ConnectedAccountEntity) {
        // Both functionCode and kodeAkun must be non-blank, or require throws before the upsert.
        // JurnalPenutupService reads these rows to find a kodeAkun by functionCode.
        require(account.functionCode.isNotBlank() && account.kodeAkun.isNotBlank()) { "Fungsi dan kode akun harus diisi" }
        db.connectedAccountDao().upsert(account)
    }
}
