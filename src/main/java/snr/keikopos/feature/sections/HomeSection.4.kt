/*
 * Builds the home screen with Compose. HomeSection measures its width: at 900dp or more it shows
 * the shortcuts and a sync column side by side, and below that it stacks them. In wide mode it can
 * instead swap in a full sub screen picked from a shortcut. A nullable string state, created in
 * HomeSection and passed through HomeShortcutsBlock to the shortcut grid, selects that sub screen,
 * and each sub screen's onBack sets it back to null. Offline transactions and the syncing flag
 * come from HomeViewModel flows collected as State and read inside HomeSyncSection, while the sync
 * and delete actions go back to the view model. Toast messages first set a shared level state and
 * then launch a snackbar that reads that level when it draws.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.compose.viewmodel.koinViewModel
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.laporan.hitung_kas.HitungKasScreen
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.services.SyncResult
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft

/**
 * HomeSection
 *
 * - Responsive layout, scroll jika konten melebihi layar.
 * - Animasi keluar/masuk konten saat klik shortcut.
 */
@Composable
fun HomeSection(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit
) {
    // The State object is kept apart from the delegated variable below because HomeShortcutsBlock
    // needs the holder itself to write the chosen sub screen key. Null means the home layout is
    // shown.
    val currentSubScreenState = remember { mutableStateOf<String?>(null) }
    var currentSubScreen by currentSubScreenState
    val snackbarHostState = remember { SnackbarHostState() }
    // There is one level for the whole screen, not one per message. showMessage overwrites it
    // before each snackbar, and HomeToastSnackbar reads it while drawing, so the most recent call
    // decides the styling.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val scope = rememberCoroutineScope()
    // Koin resolves the view model and keeps it across recompositions. hak and notifications are
    // read as plain values on every recomposition of HomeSection.
    val viewModel = koinViewModel<HomeViewModel>()
    val hak = viewModel.hakAkses
    val notifications = viewModel.notifications
    // Both flows become Compose State here. They are passed on as State objects, not unwrapped
    // values, so the reads happen inside HomeSyncSection.
    val offlineTransactions = viewModel.offlineTransactions.collectAsState()
    val isSyncing = viewModel.isSyncing.collectAsState()
    val onSyncNow: () -> Unit = { viewModel.syncNow() }
    val onDeleteTransaction: (String) -> Unit = { viewModel.deleteTransaction(it) }
    // Routes every toast raised by the shortcut grid into this screen's snackbar host, pairing the
    // text with the level that styles it.
    val onShowMessage: (String, ToastLevel) -> Unit = { message, level ->
        snackbarHostState.showMessage(scope, toastLevel, message, level)
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The 900dp threshold decides both the layout and whether sub screens may replace it. For
        // example, a 1000dp-wide window is wide and a 400dp phone in portrait is not.
        val isWide = maxWidth >= 900.dp

        // The target is the pair of width mode and sub screen, so crossing the width threshold and
        // opening or closing a sub screen both trigger the transition. The old content fades out
        // in 90ms, and the new one fades in over 220ms after a 90ms delay, so the two barely
        // overlap.
        AnimatedContent(
            targetState = isWide to currentSubScreen,
            transitionSpec = {
                (fadeIn(animationSpec = tween(220, delayMillis = 90)) togetherWith
                    fadeOut(animationSpec = tween(90)))
            },
            label = "HomeContent"
        ) { (wide, subScreen) ->
            if (wide && subScreen != null) {
                // Sub screens replace the home layout only in wide mode. In narrow mode a non-null
                // key still falls through to the home layout below. A key other than these five
                // strings draws nothing until the state is set back to null.
                when (subScreen) {
                    "Barang" -> BarangScreen(onBack = { currentSubScreen = null })
                    "By Operasional" -> BiayaOperasionalScreen(onBack = { currentSubScreen = null })
                    "Hitung Kas" -> HitungKasScreen(onBack = { currentSubScreen = null })
                    "Stok Opname" -> StockOpnameScreen(onBack = { currentSubScreen = null })
                    "Setting" -> SettingScreen().ContentWithBack(onBack = { currentSubScreen = null })
                }
            } else {
                // The Box lets the snackbar host float over the scrolling column instead of taking
                // a place in its flow.
                Box(modifier = Modifier.fillMaxSize()) {
                    // The scroll state is remembered inside this animated branch, so the scroll
                    // position is kept only while this branch stays on screen.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = if (wide) CommonUiDimens.spacingLg else CommonUiDimens.spacingXXs, vertical = CommonUiDimens.spacingMd),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // Both blocks are wrapped as composable lambdas so the same calls can go
                        // either into the weighted row or straight into the column.
                        val shortcuts: @Composable () -> Unit = {
                            HomeShortcutsBlock(sessionManager, onNavigate, wide, hak, onShowMessage, currentSubScreenState)
                        }
                        val sideContent: @Composable () -> Unit = {
                            HomeSyncSection(notifications, onSyncNow, onDeleteTransaction,
                                offlineTransactions, isSyncing)
                        }
                        if (wide) {
                            // Landscape / Tablet: 2 area kiri-kanan
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The 2f to 1f weights give the shortcuts two thirds of the row
                                // width and the sync column one third.
                                Box(modifier = Modifier.weight(2f)) {
                                    shortcuts()
                                }
                                Box(modifier = Modifier.weight(1f)) {
                                    sideContent()
                                }
                            }
                        } else {
                            // Portrait: 1 area scroll vertikal
                            shortcuts()
                            sideContent()
                        }
                        // The trailing spacer leaves room at the bottom of the scroll, where the
                        // snackbar floats over the content.
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingLg))
                    }

                    // SnackbarHost melayang di bawah tengah, di atas konten
                    SnackbarHost(
                        hostState = snackbarHostState,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(CommonUiDimens.spacingMd),
                        snackbar = { data -> HomeToastSnackbar(toastLevel, data) }
                    )
                }
            }
        }
    }
}

/**
 * Draws up to ten offline transactions in a card, each with a receipt summary read from its stored
 * JSON, its status, any error, its backend id and a delete button.
 */
@Composable
private fun HomeSTAND_ALONETransactions(
    items: List<STAND_ALONETransaction>,
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    onDelete: (String) -> Unit
) {
    // An empty list draws nothing at all, not even the card header.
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
            // The button is disabled while a sync runs and its label switches to the syncing text,
            // which prevents a second sync request from being started.
            OutlinedButton(
                onClick = onSyncNow,
                enabled = !isSyncing && items.isNotEmpty()
            ) {
                if (isSyncing) Text("Syncing…") else Text("Sync now")
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Only the first ten entries are drawn, and no count of the remaining ones is shown.
            items.take(10).forEach { trx ->
                val label = runCatching {
                    // JSONObject throws on text that is not valid JSON. runCatching turns that
                    // into null, and the label then falls back to "#" plus the local id.
                    val obj = JSONObject(trx.jsonReceipt)
                    // optString gives an empty string for a missing key, and a JSON null can come
                    // back as the text "null". Both cases fall back first to backendId and then to
                    // id. For example, a receipt with receiptId null and backendId "B7" shows
                    // "Receipt Id: B7".
                    val receiptId = obj.optString("receiptId").takeUnless { id -> id == "null" || id.isNullOrEmpty() } ?: trx.backendId ?: trx.id
                    // optInt yields 0 for a missing or non-numeric count, so a receipt without
                    // cntAm shows "AM: 0".
                    val cntAm = obj.optInt("cntAm")
                    val cntPm = obj.optInt("cntPm")
                    // The total is formatted to two decimals. For example, cashSales 1234.5
                    // becomes "₱1234.50", and a missing key shows "₱0.00".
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
                // The error line appears only when an error message is present.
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
                    // The dash stands in when the transaction has no backend id yet.
                    Text(trx.backendId ?: "—", style = MaterialTheme.typography.labelSmall)
                    // Deletion passes the local id, not the backend id, to the caller.
                    IconButton(onClick = { onDelete(trx.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete")
                    }
                }
            }
        }
    }
}
/**
 * Lists every notification in a card with its title, message and formatted time, without capping
 * the count.
 */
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
            // The spacer goes only before the second and later entries, so the first one sits
            // directly under the header spacer.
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
                // The timestamp is treated as milliseconds since the epoch and formatted in the
                // device's default locale and time zone. A new formatter is created for each entry
                // on every composition.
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
/**
 * These accessors are thin wrappers that read or write the value of a Compose state holder. Each
 * write triggers recomposition of whatever reads that state.
 */
private fun getCurrentSubScreen(currentSubScreen: MutableState<String>): String = currentSubScreen.value
private fun setCurrentSubScreen(currentSubScreen: MutableState<String>, value: String) {
    currentSubScreen.value = value
}
private fun getToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value
private fun setToastLevel(toastLevel: MutableState<ToastLevel>, value: ToastLevel) {
    toastLevel.value = value
}
/**
 * The Int variants use intValue on MutableIntState, which avoids boxing the number.
 */
private fun getPendingCount(pendingCount: MutableIntState): Int = pendingCount.intValue
private fun setPendingCount(pendingCount: MutableIntState, value: Int) {
    pendingCount.intValue = value
}
private fun getLowStockItemsCount(lowStockItemsCount: MutableIntState): Int = lowStockItemsCount.intValue
private fun setLowStockItemsCount(lowStockItemsCount: MutableIntState, value: Int) {
    lowStockItemsCount.intValue = value
}
/**
 * Reading State.value inside a composable registers that composable as a reader, so it recomposes
 * when the flow emits.
 */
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
/**
 * The level is stored before the coroutine launches, so the snackbar draws with this level.
 * showSnackbar suspends until the snackbar is dismissed or times out, so the launch keeps the
 * caller from blocking.
 */
private fun SnackbarHostState.showMessage(
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    message: String,
    level: ToastLevel
) {
    setToastLevel(toastLevel, level)
    scope.launch { showSnackbar(message) }
}
/**
 * Each helper receives the full content height and returns the starting or ending vertical offset.
 * A positive value means below the view and a negative one means above. For example, with a height
 * of 800 px, forward content enters from +800 and the old content leaves toward -800.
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
        // A true first flag, meaning the wide layout, slides the new content up from below. False
        // reverses it, so the new content comes down from above and the old content leaves
        // downward.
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
/**
 * Stores the selected sub screen key through the setter, replacing any previous selection.
 */
private fun onSubScreenSelected(currentSubScreen: MutableState<String>, subScreen: String) {
    setCurrentSubScreen(currentSubScreen, subScreen)
}

// Building blocks of the HomeSection screen: the shortcut grid, the sync area
// with its notifications and offline transactions, and the toast snackbar.

@Composable
private fun HomeShortcutsBlock(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    wide: Boolean,
    hak: HakAksesEntity,
    onShowMessage: (String, ToastLevel) -> Unit,
    currentSubScreen: MutableState<String?>
) {
    // remember keyed on the state holder keeps one lambda instance across recompositions while the
    // holder stays the same, so the grid receives a stable callback. Writing the id recomposes
    // HomeSection, which shows the matching sub screen when in wide mode.
    val onSubScreenChange = remember(currentSubScreen) { { id: String -> currentSubScreen.value = id } }
    HomeShortcutGrid(sessionManager, onNavigate, wide, hak, onShowMessage, onSubScreenChange)
}

/**
 * Stacks the notification list above the pending transactions table. Reading the two State values
 * here confines the recompositions they cause to this composable.
 */
@Composable
private fun HomeSyncSection(
    notifications: List<NotificationItem>,
    onSyncNow: () -> Unit,
    onDeleteTransaction: (String) -> Unit,
    offlineTransactions: State<List<STAND_ALONETransaction>>,
    isSyncing: State<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
        HomeNotificationListContent(items = notifications)
        HomeStandAloneTransactionsContent(
            items = getOfflineTransactions(offlineTransactions), isSyncing = getIsSyncing(isSyncing),
            onSyncNow = onSyncNow, onDelete = onDeleteTransaction
        )
    }
}

/**
 * The level is read when the snackbar is composed, not when the message was queued.
 */
@Composable
private fun HomeToastSnackbar(toastLevel: MutableState<ToastLevel>, data: SnackbarData) =
    CustomToastSnackbar(data, getToastLevel(toastLevel))

// Content of the unsynced transactions section: title, sync button,
// column headers and up to five transaction rows.
@Composable
private fun HomeStandAloneTransactionsContent(
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    items: List<STAND_ALONETransaction>,
    onDelete: (String) -> Unit
) {
    // Unlike the card variant above, this section is always drawn, even with an empty list, and
    // then reports zero pending transactions.
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Transaksi STAND_ALONE",
                    style = MaterialTheme.typography.titleMedium,
                    color = errorSoft
                )
                Text(
                    text = "Ada ${items.size} transaksi belum sinkron.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The sync button is disabled while a sync runs and shows its loading state instead,
            // so repeated taps do not start overlapping syncs.
            CustomIconButton(
                icon = Icons.Default.Sync,
                tooltip = "Sync Now",
                size = 40.dp,
                enabled = !isSyncing,
                isLoading = isSyncing,
                contentDescription = "Sinkronisasi data sekarang",
                onClick = onSyncNow
            )
        }

        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // Table header
        Column {
            // The header weights of 1, 1.5 and 2 match the ones used in each data row, so the
            // columns line up.
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "id",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    "Tipe",
                    modifier = Modifier.weight(1.5f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    "Status",
                    modifier = Modifier.weight(2f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            HorizontalDivider()

            // At most five rows are drawn. Any extra entries are summarised by the note at the
            // end.
            items.take(5).forEach { tx ->
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Only the last six characters of the id are shown, and a shorter id is
                        // shown whole.
                        Text(tx.id.takeLast(6), style = MaterialTheme.typography.bodySmall)
                        // The retry count appears only after at least one attempt.
                        if (tx.attempts > 0) {
                            Text(
                                "Try: ${tx.attempts}",
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    Text(
                        tx.type,
                        modifier = Modifier.weight(1.5f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        modifier = Modifier.weight(2f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        // The badge color follows the status text exactly: "Failed" and "Syncing"
                        // have their own colors, and every other status, including different
                        // capitalisation, gets the fixed fallback color.
                        BadgeBox(
                            tx.status,
                            when (tx.status) {
                                "Failed" -> errorSoft
                                "Syncing" -> primary
                                else -> Color(0xFFFFA000)
                            }
                        )
                        // The delete action is offered only for rows whose status is exactly
                        // "Failed".
                        if (tx.status == "Failed") {
                            CustomIconButton(
                                icon = Icons.Default.Delete,
                                tooltip = "Delete",
                                tint = errorSoft,
                                modifier = Modifier.padding(start = 4.dp),
                                size = 38.dp,
                                onClick = { onDelete(tx.id) },
                                contentDescription = "Delete"
                            )
                        }
                    }
                }
            }
            // For example, eight pending transactions draw five rows followed by "...dan 3
            // lainnya".
            if (items.size > 5) {
                Text(
                    "...dan ${items.size - 5} lainnya",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

// A single notification entry: icon beside its title and a smaller message.
@Composable
private fun NotificationRow(item: NotificationItem, color: Color) {
    Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
        // The icon has an empty content description, so accessibility services read only the title
        // and message beside it.
        Icon(item.icon, "", Modifier.size(20.dp), color)
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        Column {
            Text(item.title, style = MaterialTheme.typography.labelMedium, color = color)
            // The message is drawn at 0.8 times the labelSmall font size from the theme, so it
            // stays smaller than the title above it.
            Text(item.message, style = MaterialTheme.typography.labelSmall.copy(fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.8f))
        }
    }
}

// Draws the notification list on the home screen, each entry through NotificationRow.

@Composable
private fun HomeNotificationListContent(items: List<NotificationItem>) {
    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
        Text("Notifikasi Penting", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        // An empty list shows a single placeholder line instead of the column of entries.
        if (items.isEmpty()) {
            Text("Tidak ada notifikasi penting.", style = MaterialTheme.typography.bodySmall)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                items.forEach { item ->
                    val color = when (item.type) {
                        "warning" -> Color(0xFFFFA000)
                        "info" -> primary
                        else -> successSoft
                    }
                    // The background is the same accent color at 10% alpha, so each entry is
                    // tinted to match its icon and title.
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(8.dp), color.copy(alpha = 0.1f)) {
                        NotificationRow(item, color)
                    }
                }
            }
        }
    }
}
