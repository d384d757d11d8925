package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

// Building blocks of the HomeSection screen: the shortcut grid, the sync area
// with its notifications and offline transactions, and the toast snackbar.

@Composable
private fun HomeShortcutsBlock(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit,
    wide: Boolean,
    hak: HakAksesEntity,
    onShowMessage: (String, ToastLevel) -> Unit,
    currentSubScreen: MutableState<String>
) {
    // remember is keyed on currentSubScreen, so the lambda is rebuilt only when a different state
    // holder is passed in. HomeShortcutGrid then receives the same callback across recompositions
    // and can skip recomposing.
    val onSubScreenChange = remember(currentSubScreen) { { id: String -> currentSubScreen.value = id } }
    HomeShortcutGrid(sessionManager, onNavigate, wide, hak, onShowMessage, onSubScreenChange)
}

@Composable
private fun HomeSyncSection(
    notifications: List<NotificationItem>,
    onSyncNow: () -> Unit,
    onDeleteTransaction: (String) -> Unit,
    offlineTransactions: State<List<STAND_ALONETransaction>>,
    isSyncing: State<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
        HomeNotificationList(items = notifications)
        // The State holders are read here, inside this composable, so a change to the offline list
        // or the syncing flag recomposes only this section.
        HomeSTAND_ALONETransactions(
            items = offlineTransactionsOf(offlineTransactions), isSyncing = isSyncingOf(isSyncing),
            onSyncNow = onSyncNow, onDelete = onDeleteTransaction
        )
    }
}

/**
 * The level is read from the state at draw time, so each toast shows whatever level was last set.
 */
@Composable
private fun HomeToastSnackbar(toastLevel: MutableState<ToastLevel>, data: SnackbarData) =
    CustomToastSnackbar(data, toastLevelOf(toastLevel))
