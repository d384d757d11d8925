/*
 * Soft-deletes a bound device through the repository, then drops it from the Compose list state
 * and sets the count to the remaining size.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel

suspend fun deleteBoundedDevice(
    device: BoundedDeviceModel,
    devices: MutableState<List<BoundedDeviceModel>>,
    deviceCount: MutableIntState
){
    try {
        val repo = RepositoryHelper.getBoundedDeviceRepository()

        // The row is kept and flagged as deleted with a fresh timestamp rather than removed.
        val updated = device.copy(
            updatedAt = System.currentTimeMillis(),
            isDeleted = true
        )

        repo.upsert(updated)
        devices.value = devices.value.filterNot { it.id == device.id }
        deviceCount.intValue = devices.value.size
    } catch (e: Exception) {
        println("Error deleting device: ${e.message}")
    }
}
