/*
 * Writes the edited terminal id and a new timestamp to the repository, reloads non-deleted devices
 * into list state and closes the dialog.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel

suspend fun updateBoundedDeviceTerminal(
    editingDevice: MutableState<BoundedDeviceModel?>,
    editTerminalId: MutableState<String>,
    devices: MutableState<List<BoundedDeviceModel>>,
    showEditDialog: MutableState<Boolean>
){
    try {
        val repo = RepositoryHelper.getBoundedDeviceRepository()
        val updated = editingDevice.value!!.copy(
            terminalId = editTerminalId.value,
            updatedAt = System.currentTimeMillis()
        )
        repo.upsert(updated)
        // The list is fetched again rather than patched in place, and soft-deleted rows are
        // filtered out.
        val updatedList = repo.getAll().filterNot { it.isDeleted }
        devices.value = updatedList
        // Only reached on success; any exception, including a null editingDevice, leaves the
        // dialog open.
        showEditDialog.value = false
    } catch (e: Exception) {
        println("Error updating terminal: ${e.message}")
    }
}
