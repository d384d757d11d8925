package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

/**
 * Loads the active customer types as (name, name) pairs into [tipeCustomerOptions].
 */
internal suspend fun loadTipeCustomerOptions(
    tipeCustomerOptions: MutableState<List<Pair<String, String>>>
) {
    // Any exception from the database leaves the fallback single-entry list in place instead of
    // propagating.
    try {
        val db = DatabaseHelper.database
        val tipeCustomerList = db.customerTypeDao().selectAllActive()

        // Name is used as both key and label, so two types with the same name give duplicate
        // pairs.
        tipeCustomerOptions.value = tipeCustomerList.map { tipe -> tipe.nama to tipe.nama }
    } catch (e: Exception) {
        // Fallback to default list if loading fails
        tipeCustomerOptions.value = listOf("Standard" to "Standard")
    }
}
