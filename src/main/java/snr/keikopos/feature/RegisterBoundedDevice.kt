/*
 * Checks whether this device may use its terminal ID by looking up its record in the
 * bounded-device repository by device ID. An existing record wins: its terminal ID replaces the
 * session's, and a missing hardware ID is filled in. With no record, three checks run in order:
 * terminal ID held by another device, hardware ID registered before, and the tier's device limit.
 * Any failed check sets a message and raises a dialog flag through the passed states instead of
 * registering; otherwise a new active record is upserted. Every upsert and every blocked case
 * triggers an immediate background sync.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.getPlatform
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.util.getMaxDevices

/** Mendaftarkan / memvalidasi BoundedDevice untuk perangkat ini. */
internal suspend fun registerBoundedDevice(
    sessionManager: SessionManager,
    terminalIdState: MutableState<String>,
    conflictMessageState: MutableState<String>,
    newTerminalIdInputState: MutableState<String>,
    showTerminalIdDialogState: MutableState<Boolean>,
    deviceLimitMessageState: MutableState<String>,
    showDeviceLimitDialogState: MutableState<Boolean>
) {
    // A blank device ID skips everything silently, so nothing is registered and no dialog is
    // shown.
    val deviceId = sessionManager.deviceId
    if (deviceId.isNotBlank()) {
        try {
            val boundedRepo = RepositoryHelper.getBoundedDeviceRepository()
            val existing = boundedRepo.getByDeviceId(deviceId)
            if (existing != null) {
                // The stored record overrides the session: both the session and the on-screen
                // terminal ID state take its value, and no sync is triggered for this change
                // alone.
                if (existing.terminalId != sessionManager.terminalId) {
                    println("[MainScreen] Terminal ID mismatch! Changing from ${sessionManager.terminalId} to ${existing.terminalId}")
                    sessionManager.terminalId = existing.terminalId
                    terminalIdState.value = existing.terminalId
                }
                // Backfill HWID jika device ini belum punya HWID tersimpan
                if (existing.hardwareId.isNullOrBlank() && sessionManager.hardwareId.isNotBlank()) {
                    println("[MainScreen] Backfilling HWID for existing device: ${sessionManager.hardwareId.take(16)}...")
                    val updated = existing.copy(
                        hardwareId = sessionManager.hardwareId,
                        lastSeenAt = System.currentTimeMillis()
                    )
                    boundedRepo.upsert(updated)
                    BackgroundSyncManager.triggerImmediateSync()
                }
            } else {
                val otherOwner = boundedRepo.getByTerminalId(sessionManager.terminalId)
                // This device has no record, so a different owner here means the terminal ID is
                // taken; the input is prefilled with the current ID so the user can edit it.
                if (otherOwner != null && otherOwner.deviceId != deviceId) {
                    println("[MainScreen] Terminal ${sessionManager.terminalId} sudah terdaftar dengan deviceId ${otherOwner.deviceId}")
                    conflictMessageState.value =
                        "Terminal ID '${sessionManager.terminalId}' sudah digunakan oleh device lain. Silakan ganti Terminal ID."
                    newTerminalIdInputState.value = sessionManager.terminalId
                    showTerminalIdDialogState.value = true
                    BackgroundSyncManager.triggerImmediateSync()
                } else {
                    // Cek apakah HWID ini pernah terdaftar sebelumnya
                    val hardwareId = sessionManager.hardwareId
                    // This check runs only after the terminal conflict check passes, and it blocks
                    // even when the active count is under the limit.
                    val wasRegistered = boundedRepo.wasHardwareIdEverRegistered(hardwareId)
                    if (wasRegistered) {
                        println("[MainScreen] HWID ${hardwareId} was previously registered — blocked")
                        deviceLimitMessageState.value =
                            "Device ini sudah pernah didaftar di sistem. Hubungi admin untuk reset."
                        showDeviceLimitDialogState.value = true
                        BackgroundSyncManager.triggerImmediateSync()
                    } else {
                        // Belum ada HWID ini — cek limit dulu
                        val tier = sessionManager.muType ?: "Small"
                        val max = getMaxDevices(tier)
                        val active = boundedRepo.getActiveCount()
                        if (max >= 1 && active >= max) {
                            println("[MainScreen] Device limit reached: $active/$max for tier $tier")
                            deviceLimitMessageState.value =
                                "Device limit tercapai ($active/$max). Upgrade subscription untuk menambah device."
                            showDeviceLimitDialogState.value = true
                            BackgroundSyncManager.triggerImmediateSync()
                        } else {
                            // The id comes from the device ID, so device "abc" always maps to
                            // "BND-abc".
                            val newBounded = BoundedDeviceModel(
                                id = "BND-$deviceId",
                                deviceId = deviceId,
                                terminalId = sessionManager.terminalId,
                                platform = getPlatform().name,
                                hardwareId = hardwareId,
                                isActive = true,
                                lastSeenAt = System.currentTimeMillis()
                            )
                            boundedRepo.upsert(newBounded)
                            println("[MainScreen] Registered new device: $deviceId (HWID: ${hardwareId.take(16)}...) as ${sessionManager.terminalId}")
                            BackgroundSyncManager.triggerImmediateSync()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            println("[MainScreen] Error checking/registering BoundedDevice: ${e.message}")
        }
    }
}
