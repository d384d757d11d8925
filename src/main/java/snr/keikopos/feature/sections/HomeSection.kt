/*
 * Composes the home screen by loading pending-sale and low-stock counts, collecting unsynced
 * transactions and sync state, keeping a saveable sub-screen selection, and choosing a layout from
 * the wide-screen flag. On wide screens it shows the home content beside a fixed sidebar. On
 * narrow screens it shows either the home content or one section picked by the selection, each
 * composed inside a lambda passed to AppState.securityViewModel.require. Home content and the
 * Kelola section write the selection, while every section's onBack and the back handler reset it
 * to null. Sync results reach local notification state through an effect keyed on the last result.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.NavigationItem
import snr.keikopos.global.AppState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatNumber
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.util.BackHandler

@OptIn(ExperimentalMaterial3Api::class, ExperimentalAnimationApi::class)
@Composable
fun HomeSection(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
) {
    // remember keeps these helper lookups to the first composition, while syncService on the next
    // line is fetched again on every recomposition.
    val syncRepository = remember { RepositoryHelper.getSyncRepository() }
    val jualRepository = remember { RepositoryHelper.getJualRepository() }
    val dashboardRepository = remember { RepositoryHelper.getDashboardRepository() }
    val syncService = BackgroundSyncManager.getSyncService()
    val scope = rememberCoroutineScope()

    // Read on every recomposition and handed unchanged to the home content and to most sections.
    val hak = sessionManager.getCurrentHakAkses()
    // A null selection means the home content is shown, and rememberSaveable keeps the choice
    // across recreation of the composition.
    val currentSubScreenState = rememberSaveable { mutableStateOf<NavigationItem?>(null) }
    var currentSubScreen by currentSubScreenState

    // The handler is enabled only while a sub screen is selected, so back on the home content is
    // left to other handlers.
    BackHandler(enabled = currentSubScreen != null) {
        currentSubScreen = null
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // Shared with showToast through onShowMessage, so the level of the last message stays with the
    // snackbar host.
    val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }

    // Data States
    val pendingCountState = remember { mutableIntStateOf(0) }
    // Both counts stay 0 until the one-shot load effect below has finished.
    val lowStockItemsCountState = remember { mutableIntStateOf(0) }
    // Starts from an empty list, so the offline notification is absent until the flow's first
    // emission.
    val offlineTransactionsState = syncRepository.getAllUnsyncedTransactionsFlow().collectAsState(initial = emptyList())
    // collectAsState without an initial value reads the flows' current values directly.
    val isSyncingState = syncService.isSyncing().collectAsState()
    val lastSyncResultState = BackgroundSyncManager.getLastSyncResult().collectAsState()
    // A blank message means no sync notification is added to the list.
    val syncNotificationMessageState = remember { mutableStateOf("") }
    val syncNotificationSuccessState = remember { mutableStateOf(true) }

    var pendingCount by pendingCountState
    var lowStockItemsCount by lowStockItemsCountState
    val offlineTransactions by offlineTransactionsState
    val isSyncing by isSyncingState
    val lastSyncResult by lastSyncResultState
    var syncNotificationMessage by syncNotificationMessageState
    var syncNotificationSuccess by syncNotificationSuccessState

    // The effect restarts for each new sync result, and a null result leaves the previous message
    // and flag in place.
    LaunchedEffect(lastSyncResult) {
        lastSyncResult?.let {
            syncNotificationMessage = it.message
            syncNotificationSuccess = it.success
        }
    }

    // Initial Data Load
    LaunchedEffect(Unit) {
        // Runs once when HomeSection enters composition, and a null result counts as 0 pending
        // sales.
        val pending = jualRepository.getPendingSales()
        pendingCount = pending?.size ?: 0
        val alerts = dashboardRepository.getStockAlert()
        // Items with a stock of 5 or less count as low stock
        val lowStock = alerts?.items?.filter { (it.stok ?: 0.0) <= 5.0 }
        // Because a missing stok becomes 0.0 in the filter, items with stok 3.0, null and 8.0 give
        // a count of 2, and a null alert list gives 0.
        lowStockItemsCount = lowStock?.size ?: 0
    }

    // Logic to build notification list
    val notifications = remember(pendingCount, lowStockItemsCount, offlineTransactions, syncNotificationMessage) {
        // Entries are appended in a fixed order (sync result, pending sales, low stock, offline
        // transactions), and each is added only when its own condition holds.
        buildList {
            if (syncNotificationMessage.isNotBlank()) {
                add(NotificationItem(
                    title = if (syncNotificationSuccess) "Sinkronisasi Berhasil" else "Sinkronisasi Gagal",
                    message = syncNotificationMessage,
                    type = if (syncNotificationSuccess) "success" else "error",
                    icon = if (syncNotificationSuccess) Icons.Default.CheckCircle else Icons.Default.Error
                ))
            }
            // For pendingCount 3 the message is built from 3.0 passed through formatNumber.
            if (pendingCount > 0) {
                add(NotificationItem(
                    title = "Ada Penjualan Pending",
                    message = "${pendingCount.toDouble().formatNumber()} transaksi pending.",
                    type = "warning",
                    icon = Icons.Default.Warning
                ))
            }
            if (lowStockItemsCount > 0) {
                add(NotificationItem(
                    title = "Stok Menipis",
                    message = "Ada ${lowStockItemsCount.toDouble().formatNumber()} barang perlu restock.",
                    type = "info",
                    icon = Icons.Default.Info
                ))
            }
            // Unlike the two counts above, the size here is put into the text without
            // formatNumber.
            if (offlineTransactions.isNotEmpty()) {
                add(NotificationItem(
                    title = "Transaksi STAND_ALONE",
                    message = "Ada ${offlineTransactions.size} transaksi belum sinkron.",
                    type = "error",
                    icon = Icons.Default.CloudOff
                ))
            }
        }
    }

    // Handlers
    val onSyncNow: () -> Unit = remember(scope, syncRepository) {
        {
            // The coroutine runs in the composition's scope, so it is cancelled when HomeSection
            // leaves composition.
            scope.launch {
                syncNow(syncRepository)
            }
        }
    }
    // Remembered without keys, so the same lambda instance is kept across recompositions.
    val onDeleteTransaction: (String) -> Unit = remember { { id -> deleteTransaction(id) } }
    // Keyed on scope so the captured scope and the remembered snackbar and level states stay
    // paired.
    val onShowMessage: (String, ToastLevel) -> Unit = remember(scope) {
        { message, level -> showToast(scope, toastLevelState, snackbarHostState, message, level) }
    }


    // Layout Decision
    val isWideScreenState = AppState.isWideScreenState()
    // Delegates to AppState's state, so a change of screen width recomposes the layout decision
    // below.
    val isWideScreen by isWideScreenState

    // The target pairs the layout flag with the selection, so a change to either animates. A
    // target with a sub screen slides in from the right while the old content slides out to the
    // left, and a target of null, such as going back home or switching layout, fades and scales
    // instead.
    AnimatedContent(
        targetState = Pair(isWideScreen, currentSubScreen),
        transitionSpec = {
            val isSubScreen = targetState.second != null
            if (isSubScreen) {
                (slideInHorizontally { it } + fadeIn()).togetherWith(slideOutHorizontally { -it } + fadeOut())
            } else {
                (fadeIn() + scaleIn(initialScale = 0.95f)).togetherWith(fadeOut() + scaleOut(targetScale = 1.05f))
            }
        },
        label = "HomeSectionLayout"
    ) { (isWideScreenTarget, subScreenTarget) ->
        if (isWideScreenTarget) {
            // The home content takes all width left after the 350 dp sidebar, through weight on
            // the first box.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    // Setting the selection here does not change this branch, which never reads
                    // the selected screen for its content, so the chosen section appears only once
                    // the narrow layout is composed.
                    HomeContent(
                        onNavigate = { currentSubScreen = it },
                        hak = hak,
                        sessionManager = sessionManager,
                        onShowMessage = onShowMessage,
                    )
                }

                VerticalDivider()

                Box(
                    modifier = Modifier
                        .width(350.dp)
                        .fillMaxHeight()
                ) {
                    // Sidebar choices go to the caller's onNavigate rather than to the local
                    // selection, so the outer navigation handles them.
                    SharedSidebar(
                        modifier = Modifier.background(MaterialTheme.colorScheme.surface),
                        navSections = listOf(
                            NavSection(
                                "Umum",
                                listOf(
                                    NavigationItem.Home,
                                    NavigationItem.DashboardKeuangan,
                                    NavigationItem.DashboardPerilaku
                                )
                            ),
                            NavSection(
                                "Transaksi",
                                listOf(
                                    NavigationItem.Penjualan,
                                    NavigationItem.Pembelian,
                                    NavigationItem.PenjualanSales
                                )
                            ),
                            NavSection(
                                "Manajemen",
                                listOf(
                                    NavigationItem.Produk,
                                    NavigationItem.LabaRugi,
                                    NavigationItem.Bot,
                                    NavigationItem.Printer,
                                    NavigationItem.AiSettings,
                                    NavigationItem.Kelola
                                )
                            )
                        ),
                        accentColor = Color(0xFF1976D2),
                        selectedItem = if (subScreenTarget == null) NavigationItem.Home else NavigationItem.Home,
                        onItemSelected = onNavigate,
                        onClose = null
                    )
                }
            }
        } else {
            // Narrow layout: a selected item picks one section, and each section's onBack resets
            // the selection to null.
            if (subScreenTarget != null) {
                when (subScreenTarget) {
                    NavigationItem.Penjualan -> {
                        // The section is composed inside the lambda given to require, together
                        // with a label and the actions of one PermissionType.
                        AppState.securityViewModel.require("Panel Penjualan", PermissionType.SALES.actions) {
                            PenjualanSection(
                                hakAkses = hak,
                                onBack = { currentSubScreen = null },
                                onNavigate = onNavigate,
                                onShowMessage = onShowMessage,
                            )
                        }
                    }
                    NavigationItem.Pembelian -> {
                        AppState.securityViewModel.require("Panel Pembelian", PermissionType.SALES.actions) {
                            PembelianSection(
                                hakAkses = hak,
                                onBack = { currentSubScreen = null },
                                onNavigate = onNavigate,
                                onShowMessage = onShowMessage,
                            )
                        }
                    }
                    NavigationItem.DashboardKeuangan -> {
                        AppState.securityViewModel.require("Dashboard Keuangan", PermissionType.REPORTS.actions) {
                            DashboardKeuanganSection(
                                hakAkses = hak,
                                onBack = { currentSubScreen = null },
                                onShowMessage = onShowMessage,
                            )
                        }
                    }
                    NavigationItem.DashboardPerilaku -> {
                        AppState.securityViewModel.require("Dashboard Perilaku", PermissionType.REPORTS.actions) {
                            DashboardPerilakuSection(
                                hakAkses = hak,
                                onBack = { currentSubScreen = null },
                                onShowMessage = onShowMessage,
                            )
                        }
                    }
                    NavigationItem.Kelola -> {
                        // Kelola gets its own navigation callback that maps its items onto the
                        // local selection instead of passing them to the caller.
                        AppState.securityViewModel.require("Panel Kelola",  PermissionType.USERS.actions) {
                            KelolaSection(
                                hakAkses = hak,
                                onBack = { currentSubScreen = null },
                                onNavigate = { nav ->
                                    when (nav) {
                                        // Each target is passed through require again, with the
                                        // same label and permission as its own branch below,
                                        // before the selection is set.
                                        NavigationItem.LabaRugi ->
                                            AppState.securityViewModel.require("Panel Laba Rugi", PermissionType.REPORTS.actions) {
                                                currentSubScreen = nav
                                            }
                                        NavigationItem.Printer ->
                                            AppState.securityViewModel.require("Panel Printer", PermissionType.SETTINGS.actions) {
                                                currentSubScreen = NavigationItem.Printer
                                            }
                                        // Bot and Telegram both store Telegram, which the branch
                                        // further down shows with the same section as Bot.
                                        NavigationItem.Telegram, NavigationItem.Bot ->
                                            AppState.securityViewModel.require("Panel Bot Telegram", PermissionType.SETTINGS.actions) {
                                                currentSubScreen = NavigationItem.Telegram
                                            }
                                        NavigationItem.AiSettings ->
                                            AppState.securityViewModel.require("Panel AI Settings", PermissionType.SETTINGS.actions) {
                                                currentSubScreen = NavigationItem.AiSettings
                                            }
                                        else -> Unit
                                    }
                                }
                            )
                        }
                    }
                    NavigationItem.Produk -> {
                        AppState.securityViewModel.require("Panel Produk",  PermissionType.PRODUCTS.actions) {
                            ProdukSection(
                                hakAkses = hak,
                                onBack = { currentSubScreen = null },
                                onShowMessage = onShowMessage
                            )
                        }
                    }
                    NavigationItem.LabaRugi -> {
                        AppState.securityViewModel.require("Panel Laba Rugi", PermissionType.REPORTS.actions) {
                            LabaRugiSection(
                                hakAkses = hak,
                                onBack = { currentSubScreen = null },
                                onShowMessage = onShowMessage
                            )
                        }
                    }
                    // One branch covers both items, so either selection composes TelegramSection.
                    NavigationItem.Bot, NavigationItem.Telegram -> {
                        AppState.securityViewModel.require("Panel Bot Telegram", PermissionType.SETTINGS.actions) {
                            TelegramSection(
                                onBack = { currentSubScreen = null },
                                onShowMessage = onShowMessage
                            )
                        }
                    }
                    NavigationItem.Printer -> {
                        AppState.securityViewModel.require("Panel Printer", PermissionType.SETTINGS.actions) {
                            PrinterSection(onBack = { currentSubScreen = null }, onShowMessage = onShowMessage)
                        }
                    }
                    NavigationItem.PenjualanSales -> {
                        AppState.securityViewModel.require("Penjualan Sales", PermissionType.SALES.actions) {
                            PenjualanSalesSection(hakAkses = hak, onBack = { currentSubScreen = null }, onShowMessage = onShowMessage)
                        }
                    }
                    NavigationItem.AiSettings -> {
                        AppState.securityViewModel.require("Panel AI Settings", PermissionType.SETTINGS.actions) {
                            AiSettingsSection(onBack = { currentSubScreen = null }, onShowMessage = onShowMessage)
                        }
                    }
                    else -> {
                        // Items with no branch, such as Home, fall back to the home content while
                        // the selection stays non-null, so the back handler remains enabled and
                        // clears it.
                        HomeContent(
                            onNavigate = { currentSubScreen = it },
                            hak = hak,
                            sessionManager = sessionManager,
                            onShowMessage = onShowMessage,
                        )
                    }
                }
            } else {
                // No selection: the narrow layout shows the home content, whose navigation
                // callback sets the selection.
                HomeContent(
                    onNavigate = { currentSubScreen = it },
                    hak = hak,
                    sessionManager = sessionManager,
                    onShowMessage = onShowMessage,
                )
            }
        }
    }
}
