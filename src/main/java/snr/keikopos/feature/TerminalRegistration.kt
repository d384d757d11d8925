package snr.keikopos.feature

import androidx.compose.runtime.MutableState

import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.services.BackgroundSyncManager

private suspend fun terminalRegistration(
    sessionManager: SessionManager,
    newTerminalIdInput: MutableState<String>
) {
    val boundedDeviceRepository = RepositoryHelper.getBoundedDeviceRepository()
    val deviceId = sessionManager.deviceId
    // Guard: jangan lanjut kalau deviceId kosong
    if (deviceId.isNotBlank()) {
        // The id is derived from the device id, so upserting again replaces this device's binding
        // instead of adding a new one.
        val boundedDevice = BoundedDeviceModel(
            bounded_device_id = "BND-$deviceId",
            device_id = deviceId,
            terminal_id = newTerminalIdInput.value,
            device_model = getPlatform().name,
            is_active = true,
            created_at = System.currentTimeMillis()
        )
        
        boundedDeviceRepository.upsert(boundedDevice)
        
        // Trigger push sync immediately
        BackgroundSyncManager.triggerImmediateSync()
    }
}
