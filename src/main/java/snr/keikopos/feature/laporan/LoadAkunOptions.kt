package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

/**
 * Loads all accounts as (account code, name) pairs into [akunOptions].
 */
internal suspend fun loadAkunOptions(akunOptions: MutableState<List<Pair<String, String>>>) {
    // Runs inside a suspend function so the caller can keep the database query off the main
    // thread.
    val db = DatabaseHelper.database
    val akunList = db.akunDao().selectAllList()

    // The first element of each pair is the account code and the second is the display name.
    akunOptions.value = akunList.map { akun -> akun.kodeAkun to akun.nama }
}
