/*
 * Fetches the whole lokasi list and publishes only its size into the given Compose state.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.shared.repository.RepositorySwitcher

internal suspend fun loadLokasiCount(
    repositorySwitcher: RepositorySwitcher,
    lokasiCount: MutableState<Int>
) {
    try {
        val lokasiList = repositorySwitcher.lokasiRepository.getLokasiList()
        lokasiCount.value = lokasiList.size
    } catch (e: Exception) {
        // On failure the count state keeps its previous value and the error is only printed.
        println("Error load lokasi count: ${e.message}")
    }
}
