/*
 * Binds this device to the terminal ID entered in Compose state by upserting a bounded-device
 * record, then requests an immediate sync so the binding is pushed.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState

import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.services.BackgroundSyncManager

internal suspend fun terminalRegistration(
    sessionManager: SessionManager,
    newTerminalIdInput: MutableState<String>
) {
    val boundedDeviceRepository = RepositoryHelper.getBoundedDeviceRepository()
    val deviceId = sessionManager.deviceId
    // Guard: jangan lanjut kalau deviceId kosong
    if (deviceId.isNotBlank()) {
        // The record ID is built from the device ID, so device 'A1' always maps to 'BND-A1' and
        // repeat registrations target the same record. The terminal ID is stored exactly as
        // entered, without trimming.
        val boundedDevice = BoundedDeviceModel(
            id = "BND-$deviceId",
            deviceId = deviceId,
            terminalId = newTerminalIdInput.value,
            platform = getPlatform().name,
            isActive = true,
            lastSeenAt = System.currentTimeMillis()
        )
        
        boundedDeviceRepository.upsert(boundedDevice)
        
        // Trigger push sync immediately
        BackgroundSyncManager.triggerImmediateSync()
    }
}
