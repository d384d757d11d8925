package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.SyncResult

@Composable
private fun HomeSTAND_ALONETransactions(
    items: List<STAND_ALONETransaction>,
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    onDelete: (String) -> Unit
) {
    // An empty list hides the whole card, so the isNotEmpty check on the button below never
    // disables it here.
    if (items.isEmpty()) return
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            Text(
                "Offline transactions (STAND_ALONE)",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Stored for sync when online",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
            )
            OutlinedButton(
                onClick = onSyncNow,
                enabled = !isSyncing && items.isNotEmpty()
            ) {
                if (isSyncing) Text("Syncing…") else Text("Sync now")
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Only the first 10 entries are listed; the sync button still acts on the whole list.
            items.take(10).forEach { trx ->
                val label = runCatching {
                    val obj = JSONObject(trx.jsonReceipt)
                    // An optString value of the literal text "null" or an empty string is treated
                    // as absent, so the id falls back to backendId, then the local id.
                    val receiptId = obj.optString("receiptId").takeUnless { id -> id == "null" || id.isNullOrEmpty() } ?: trx.backendId ?: trx.id
                    // Missing cntAm or cntPm keys show as 0, since optInt defaults to 0.
                    val cntAm = obj.optInt("cntAm")
                    val cntPm = obj.optInt("cntPm")
                    // A missing cashSales shows as 0.00; a value of 12.5 renders as "₱12.50".
                    val cashSales = obj.optDouble("cashSales", 0.0)
                    "Receipt Id: $receiptId • AM: $cntAm PM: $cntPm • Total: ₱${"%.2f".format(cashSales)}"
                }.getOrNull() ?: "#${trx.id}"
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "Status: ${trx.status}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (trx.errorMessage != null) {
                    Text(
                        "Error: ${trx.errorMessage}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An em dash stands in when the transaction has no backend id yet.
                    Text(trx.backendId ?: "—", style = MaterialTheme.typography.labelSmall)
                    // Deletion is keyed by the local id, not backendId, which may be null for
                    // unsynced rows.
                    IconButton(onClick = { onDelete(trx.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete")
                    }
                }
            }
        }
    }
}
@Composable
private fun HomeNotificationList(items: List<NotificationItem>) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column {
            Text(
                "Notifications",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))
            items.forEachIndexed { index, notification ->
                if (index > 0) Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = notification.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = notification.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", java.util.Locale.getDefault())
                        .format(java.util.Date(notification.timestamp)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
private fun getCurrentSubScreen(currentSubScreen: MutableState<String>): String = currentSubScreen.value
private fun setCurrentSubScreen(currentSubScreen: MutableState<String>, value: String) {
    currentSubScreen.value = value
}
private fun getToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value
private fun setToastLevel(toastLevel: MutableState<ToastLevel>, value: ToastLevel) {
    toastLevel.value = value
}
private fun getPendingCount(pendingCount: MutableIntState): Int = pendingCount.intValue
private fun setPendingCount(pendingCount: MutableIntState, value: Int) {
    pendingCount.intValue = value
}
private fun getLowStockItemsCount(lowStockItemsCount: MutableIntState): Int = lowStockItemsCount.intValue
private fun setLowStockItemsCount(lowStockItemsCount: MutableIntState, value: Int) {
    lowStockItemsCount.intValue = value
}
private fun getOfflineTransactions(offlineTransactions: State<List<STAND_ALONETransaction>>): List<STAND_ALONETransaction> =
    offlineTransactions.value
private fun getIsSyncing(isSyncing: State<Boolean>): Boolean = isSyncing.value
private fun getLastSyncResult(lastSyncResult: State<SyncResult>): SyncResult = lastSyncResult.value
private fun getSyncNotificationMessage(syncNotificationMessage: MutableState<String>): String = syncNotificationMessage.value
private fun setSyncNotificationMessage(syncNotificationMessage: MutableState<String>, value: String) {
    syncNotificationMessage.value = value
}
private fun getSyncNotificationSuccess(syncNotificationSuccess: MutableState<Boolean>): Boolean = syncNotificationSuccess.value
private fun setSyncNotificationSuccess(syncNotificationSuccess: MutableState<Boolean>, value: Boolean) {
    syncNotificationSuccess.value = value
}
private fun getIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
// Callback that accepts a string and does nothing with it.
private fun ignoreString(@Suppress("UNUSED_PARAMETER") value: String) {}
private fun SnackbarHostState.showMessage(
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    message: String,
    level: ToastLevel
) {
    // The level is set before the snackbar launches so the host renders the message with the
    // matching style.
    setToastLevel(toastLevel, level)
    // showSnackbar suspends until dismissed, so it runs in its own coroutine and this call returns
    // at once.
    scope.launch { showSnackbar(message) }
}
/**
 * Each helper maps the full content height to an offset; positive means below, negative above.
 */
private fun defaultEnterTransition(it: Int): Int = it
private fun defaultExitTransition(it: Int): Int = -it
private fun enterTransitionForward(it: Int): Int = it
private fun exitTransitionForward(it: Int): Int = -it
private fun enterTransitionBackward(it: Int): Int = -it
private fun exitTransitionBackward(it: Int): Int = it
// With no sub screen on either side, the slide direction follows the first flag; otherwise the default slide is used.
private fun AnimatedContentTransitionScope<Pair<Boolean, String?>>.homeContentTransform(): ContentTransform =
    if (targetState.second == null && initialState.second == null) {
        if (targetState.first) {
            (slideInVertically { enterTransitionForward(it) } + fadeIn()) togetherWith
                (slideOutVertically { exitTransitionForward(it) } + fadeOut())
        } else {
            (slideInVertically { enterTransitionBackward(it) } + fadeIn()) togetherWith
                (slideOutVertically { exitTransitionBackward(it) } + fadeOut())
        }
    } else {
        (slideInVertically { defaultEnterTransition(it) } + fadeIn()) togetherWith
            (slideOutVertically { defaultExitTransition(it) } + fadeOut())
    }
private fun onSubScreenSelected(currentSubScreen: MutableState<String>, subScreen: String) {
    setCurrentSubScreen(currentSubScreen, subScreen)
}
