/*
 * Totals one day's saved sales heads per cashier for the recap screen. tanggal holds the chosen
 * date as observable Compose state. load reads the heads of that single day, may narrow them to
 * the signed-in user, groups them by user and publishes the sorted summary in rows.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.laporan.todayIso
import snr.keikopos.shared.repository.RepositorySwitcher

/** One cashier's sales of the day. */
data class RekapKasirRow(
    val userId: String,
    val jumlahNota: Int,
    val total: Double,
    val diskon: Double,
    val tunai: Double,
    val nonTunai: Double,
)

/**
 * Daily sales per cashier. A user without the "LSJualUser" permission sees only their own
 * row.
 */
class RekapKasirViewModel(
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher,
) {
    var tanggal by mutableStateOf(todayIso())
    var rows by mutableStateOf<List<RekapKasirRow>>(emptyList())
        private set

    /** Reads the saved sales of [tanggal] and totals them per cashier. */
    fun load() {
        // own is true when there is no access record or it lacks LSJualUser. When the session
        // userId is empty, the filter below keeps every head even if own is true.
        val own = sessionManager.currentHakAkses?.hasPermission("LSJualUser") != true
        val me = sessionManager.userId ?: ""
        // The same date is used as start and end. Net per nota is total minus discAkhir plus
        // charge, with nulls counting as 0: total 100000, discAkhir 5000 and charge 2000 give
        // 97000. Sorting by id puts the empty-id group first.
        rows = DatabaseHelper.database.jualDao().selectHeadsByPeriod(tanggal, tanggal)
            .filter { !own || me.isEmpty() || (it.userId ?: "") == me }
            .groupBy { it.userId ?: "" }
            .map { (user, hs) ->
                RekapKasirRow(
                    userId = user,
                    jumlahNota = hs.size,
                    total = hs.sumOf { it.total - (it.discAkhir ?: 0.0) + (it.charge ?: 0.0) },
                    diskon = hs.sumOf { it.discAkhir ?: 0.0 },
                    tunai = hs.sumOf { it.tunai ?: 0.0 },
                    nonTunai = hs.sumOf { it.nonTunai ?: 0.0 },
                )
            }
            .sortedBy { it.userId }
    }
}
