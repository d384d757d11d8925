/*
 * Keeps draft snapshots in the temp-transaction DAO. saveSnapshot upserts and stamps the save
 * time, getSnapshot returns the draft for jenis and user or null, and deleteSnapshot drops it.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.TempTransaksiEntity

/** Autosaved drafts of unfinished transactions: one per [jenis] (PENJUALAN, PEMBELIAN, ...) and user. */
class TempTransaksiRepository(private val db: KeikoDatabase) {
    private val dao get() = db.tempTransaksiDao()

    fun saveSnapshot(jenis: String, userId: String, noTrx: String, headJson: String, detailsJson: String, extraJson: String? = null) {
        // The save time is System.currentTimeMillis() in milliseconds. extraJson may stay null.
        dao.upsert(TempTransaksiEntity(jenis, userId, noTrx, headJson, detailsJson, extraJson, System.currentTimeMillis()))
    }

    fun getSnapshot(jenis: String, userId: String): TempTransaksiEntity? = dao.selectSnapshot(jenis, userId)

    fun deleteSnapshot(jenis: String, userId: String) {
        dao.delete(jenis, userId)
    }
}
