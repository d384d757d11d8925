/*
 * Holds the Home section's state: the user's access rights, the queue of unsynced transactions,
 * the sync flag and a notification list. On creation it counts pending sales and low-stock items
 * once on Dispatchers.IO. It then merges those counts with the unsynced queue and the last sync
 * result, and rebuilds the notifications whenever either of these flows emits. That collection
 * runs until viewModelScope is cancelled. The notifications appear in a fixed order: sync result,
 * pending sales, low stock, unsynced transactions.
 */
package snr.keikopos.feature.sections

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.global.formatNumber
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.services.BackgroundSyncManager

/** One entry of the Home notifications; [type] is "success", "warning", "info" or "error". */
data class NotificationItem(
    val title: String,
    val message: String,
    val type: String,
    val icon: ImageVector,
    val timestamp: Long = System.currentTimeMillis(),
)

/** The Home section's data: access rights, notifications and the unsynced transaction queue. */
class HomeViewModel : ViewModel() {
    /**
     * Obtained once when the ViewModel is created and shared by the queue flow and deletion.
     */
    private val syncRepository = RepositoryHelper.getSyncRepository()

    /**
     * Read from the session each time it is accessed. A default HakAksesEntity is returned when no
     * rights are loaded.
     */
    val hakAkses: HakAksesEntity get() = SessionManager.getInstance().currentHakAkses ?: HakAksesEntity()

    /**
     * Eagerly starts collecting as soon as the ViewModel exists and holds an empty list until the
     * repository emits.
     */
    val offlineTransactions: StateFlow<List<STAND_ALONETransaction>> = syncRepository
        .getAllUnsyncedTransactionsFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val isSyncing: StateFlow<Boolean> = BackgroundSyncManager.getSyncService().isSyncing()

    var notifications by mutableStateOf<List<NotificationItem>>(emptyList())
        private set

    init {
        viewModelScope.launch {
            // Counted once when Home opens; the queue and the sync result update as they change.
            val (pendingCount, lowStockCount) = withContext(Dispatchers.IO) {
                // A null pending list counts as 0.
                val pending = RepositoryHelper.getJualRepository().getPendingSales()?.size ?: 0
                // An item counts as low when its stock is at most 5. Missing stock counts as 0, so
                // it is low too. For example, 5.0 counts and 5.5 does not.
                val lowStock = RepositoryHelper.getDashboardRepository().getStockAlert()
                    ?.items?.count { (it.stok ?: 0.0) <= 5.0 } ?: 0
                pending to lowStock
            }
            // combine emits only after both flows have emitted once, then on every later emission
            // of either. A null last result adds no sync entry.
            combine(offlineTransactions, BackgroundSyncManager.getLastSyncResult()) { offline, sync ->
                buildList {
                    sync?.let {
                        add(NotificationItem(
                            title = if (it.success) "Sinkronisasi Berhasil" else "Sinkronisasi Gagal",
                            message = it.message,
                            type = if (it.success) "success" else "error",
                            icon = if (it.success) Icons.Default.CheckCircle else Icons.Default.Error
                        ))
                    }
                    // The two counts are fixed when Home opens. Only the sync entry and the
                    // unsynced entry change afterwards.
                    if (pendingCount > 0) add(NotificationItem(
                        title = "Ada Penjualan Pending",
                        message = "${formatNumber(pendingCount)} transaksi pending.",
                        type = "warning",
                        icon = Icons.Default.Warning
                    ))
                    if (lowStockCount > 0) add(NotificationItem(
                        title = "Stok Menipis",
                        message = "Ada ${formatNumber(lowStockCount)} barang perlu restock.",
                        type = "info",
                        icon = Icons.Default.Info
                    ))
                    if (offline.isNotEmpty()) add(NotificationItem(
                        title = "Transaksi STAND_ALONE",
                        message = "Ada ${offline.size} transaksi belum sinkron.",
                        type = "error",
                        icon = Icons.Default.CloudOff
                    ))
                }
            }.collect { notifications = it }
        }
    }

    /**
     * Starts an immediate background sync and returns what triggerImmediateSync returns.
     */
    fun syncNow() = BackgroundSyncManager.triggerImmediateSync()

    fun deleteTransaction(id: String) {
        // Deletes the queued transaction on Dispatchers.IO without waiting. The caller gets no
        // result or error back.
        viewModelScope.launch(Dispatchers.IO) { syncRepository.deleteTransaction(id) }
    }
}
