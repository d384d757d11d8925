/*
 * Logs an audit row whenever a cart line's price or discount is edited, holding old and new
 * values, transaction number, session user and time. Any failure is swallowed, so the edit
 * proceeds even if logging fails.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.DiskonOverrideEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.util.DateTimeUtils

internal suspend fun PenjualanViewModel.recordDiskonOverride(
    current: JualDetailModel, oldHarga: Double, newHarga: Double,
    oldDisc: Double, newDisc: Double
) {
    try {
        val db = DatabaseHelper.database
        val dao = db.diskonOverrideDao()
        // The id is "DO-" plus the current epoch milliseconds, so two records made within the same
        // millisecond share an id and the upsert keeps only the later one.
        val overrideId = "DO-" + Clock.System.now().toEpochMilliseconds()
        // The stored difference covers price only, for example 10000 to 8500 gives 1500 whatever
        // the discounts were.
        dao.upsert(
            DiskonOverrideEntity(
                overrideId = overrideId,
                noTrx = state.noTrx,
                kodeBarang = current.kodeBarang ?: "",
                namaBarang = current.namaBarang,
                userId = sessionManager.userId,
                hargaAsli = oldHarga,
                hargaBaru = newHarga,
                diskonAsli = oldDisc,
                diskonBaru = newDisc,
                selisih = kotlin.math.abs(oldHarga - newHarga),
                alasan = "Edit item oleh ${sessionManager.userName ?: "-"}",
                waktu = DateTimeUtils.getCurrentDateTimeString()
            )
        )
    } catch (_: Exception) {}
}
