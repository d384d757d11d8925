package snr.keikopos.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Runs the sync in the background and keeps the last result for the Home notifications. */
object BackgroundSyncManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncService = SyncService()
    private val lastSyncResult = MutableStateFlow<SyncResult?>(null)

    val isSyncing: StateFlow<Boolean>
        get() = syncService.isSyncing()

    fun getSyncService(): SyncService = syncService

    fun getLastSyncResult(): StateFlow<SyncResult?> = lastSyncResult.asStateFlow()

    /** Starts a sync now unless one is running; the result lands in getLastSyncResult(). */
    fun triggerImmediateSync() {
        if (syncService.isSyncing().value) return
        scope.launch {
            val result = try {
                syncService.sync()
            } catch (e: Exception) {
                SyncResult(false, "Sinkronisasi gagal: ${e.message}")
            }
            if (result != null) lastSyncResult.value = result
        }
    }
}
