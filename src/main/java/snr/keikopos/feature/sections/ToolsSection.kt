/*
 * Shows the tools menu as a grid of permission-filtered cards and opens the chosen tool either as
 * a pushed Voyager screen or inline in the same area. Each card's click checks
 * CommonUiDimens.isWideScreen() at that moment: on narrow screens it pushes a full-screen binding
 * onto the navigator, and on wide screens it stores a string key in currentToolScreen.
 * AnimatedContent maps that key to an inline screen, and each inline screen gets a callback that
 * clears the key to return to the grid. The sync state from BackgroundSyncManager drives both the
 * Sync cards and a snackbar that appears when a sync finishes.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.LoginScreen
import snr.keikopos.feature.akuntansi.CrossCheckFullScreenBinding
import snr.keikopos.feature.akuntansi.CrossCheckScreen
import snr.keikopos.feature.help.HelpScreen
import snr.keikopos.feature.tools.CekJurnalFullScreenBinding
import snr.keikopos.feature.tools.CekJurnalScreen
import snr.keikopos.feature.tools.ExportImportFullScreenBinding
import snr.keikopos.feature.tools.ExportImportScreen
import snr.keikopos.feature.tools.ForceSyncChoicesFullScreenBinding
import snr.keikopos.feature.tools.ForceSyncChoicesScreen
import snr.keikopos.feature.tools.JurnalPenutupFullScreenBinding
import snr.keikopos.feature.tools.JurnalPenutupScreen
import snr.keikopos.feature.tools.KelolaDatabaseFullScreenBinding
import snr.keikopos.feature.tools.KelolaDatabaseScreen
import snr.keikopos.feature.tools.PrinterTestScreen
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.TutupBukuFullScreenBinding
import snr.keikopos.feature.tools.TutupBukuScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.orangeSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.util.BackHandler

/**
 * Builds the menu from the session's access rights and decides how each tool opens. The
 * isWideScreen parameter only sets the snackbar's side padding. onOpenSetting, when given, lets
 * the caller handle Settings on wide screens instead of opening it inline.
 */
@Composable
fun ToolsSection(sessionManager: SessionManager, isWideScreen: Boolean = false, onOpenSetting: (() -> Unit)? = null) {
    // May be null. Every permission check below then falls back to false, so only the cards with
    // hasAccess = true stay visible.
    val hak = sessionManager.currentHakAkses
    val navigator = LocalNavigator.currentOrThrow
    // This is collected as Compose state, so every change recomposes this section and re-keys both
    // the effect and the remembered menu below.
    val isSyncing by BackgroundSyncManager.isSyncing.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // Holds the value of isSyncing from the previous effect run, so the effect can tell a finished
    // sync apart from a sync that was never running.
    var wasSyncing by remember { mutableStateOf(false) }
    // This is passed to CustomToastSnackbar to style whichever snackbar is showing.
    var lastSnackbarLevel by remember { mutableStateOf(ToastLevel.Info) }
    // Read here because MaterialTheme.colorScheme can only be read in composable code, not inside
    // the remember block. The Settings card takes this value whenever the menu list is rebuilt.
    val surfaceColor = MaterialTheme.colorScheme.onSurface

    // State for wide-screen content navigation
    var currentToolScreen by rememberSaveable { mutableStateOf<String?>(null) }
    // Enabled only while an inline tool is open, so Back closes that tool and shows the grid
    // again. When the grid is already showing, Back is left to the surrounding navigation.
    BackHandler(enabled = currentToolScreen != null) {
        currentToolScreen = null
    }

    // Sync with snackbar for result notification
    LaunchedEffect(isSyncing) {
        // Fires only on a true-to-false change. If the section first composes while a sync is
        // running, wasSyncing is still false, so nothing shows and the flag becomes true. When
        // that sync later ends, the next run sees true then false and shows the message once.
        if (wasSyncing && !isSyncing) {
            lastSnackbarLevel = ToastLevel.Info
            // The snackbar is launched in the composition's scope rather than inside the effect.
            // showSnackbar suspends until the snackbar is dismissed, and the effect restarts on
            // the next isSyncing change, which would cancel a snackbar still on screen.
            coroutineScope.launch {
                snackbarHostState.showSnackbar("Sinkronisasi selesai.")
            }
        }
        // Updated after the check, so the comparison always uses the value from the run before.
        wasSyncing = isSyncing
    }

    // The list is rebuilt only when hak or isSyncing changes, so the lambdas always see the
    // current isSyncing. Items whose hasAccess is false are dropped by the trailing filter, not
    // shown as disabled cards.
    val menuItems = remember(hak, isSyncing) {
        listOf(
            ToolsMenuItem(
                title = "Settings",
                subtitle = "Pengaturan aplikasi dan toko.",
                icon = Icons.Default.Settings,
                tags = listOf("Cfg"),
                accentColor = surfaceColor,
                hasAccess = hak?.let { it.hasPermission("Setting") } ?: false,
                onClick = {
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // The narrow path pushes a new Voyager screen, so Back goes through the
                        // navigator stack. The wide path keeps the user in this section.
                        navigator.push(SettingScreen())
                    } else {
                        // A caller-supplied onOpenSetting takes precedence. Without it, the
                        // "Settings" key opens SettingScreen inline through the when branch below.
                        if (onOpenSetting != null) onOpenSetting() else currentToolScreen = "Settings"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Kelola Database",
                subtitle = "Backup, restore, dan kelola database lokal.",
                icon = Icons.Default.Storage,
                tags = listOf("DB"),
                accentColor = neonAqua,
                hasAccess = hak?.let { it.hasPermission("KelolaDB") } ?: false,
                onClick = {
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // Each wide-screen key string must exactly match a branch of the when
                        // inside AnimatedContent. A key with no matching branch shows an empty
                        // area, and the only way back is the Back handler.
                        navigator.push(KelolaDatabaseFullScreenBinding())
                    } else {
                        // The "KelolaDB" key is what the when below matches, not the card title.
                        currentToolScreen = "KelolaDB"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Export / Import",
                subtitle = "Ekspor data ke Excel/CSV atau impor dari file.",
                icon = Icons.Default.FileDownload,
                tags = listOf("Data"),
                accentColor = successSoft,
                hasAccess = hak?.let { it.hasPermission("ExportImport") } ?: false,
                onClick = {
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // The narrow path pushes the full-screen binding. The wide path below
                        // shows ExportImportScreen inline under the "ExportImport" key.
                        navigator.push(ExportImportFullScreenBinding())
                    } else {
                        // The "ExportImport" key is matched by the when branch below.
                        currentToolScreen = "ExportImport"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Sync Data",
                subtitle = if (isSyncing) "Sedang menyelaraskan data..." else "Sinkronisasi transaksi & master data.",
                icon = Icons.Default.Sync,
                tags = listOf("Cloud"),
                accentColor = if (isSyncing) neonAqua else primary,
                hasAccess = hak?.let { it.hasPermission("SyncData") } ?: false,
                forceEnabled = isSyncing,
                onClick = {
                    if (!isSyncing) {
                        // The guard prevents a second request while a sync is running. Because the
                        // list is rebuilt whenever isSyncing changes, this check sees the current
                        // state.
                        BackgroundSyncManager.triggerImmediateSync()
                    }
                }
            ),
            ToolsMenuItem(
                title = "Force Sync",
                subtitle = "Unduh/Unggah ulang semua data master atau sinkron transaksi (pull/push).",
                icon = Icons.Default.CloudDownload,
                tags = listOf("Force"),
                accentColor = successSoft,
                hasAccess = hak?.let { it.hasPermission("SyncData") } ?: false,
                forceEnabled = isSyncing,
                onClick = {
                    if (!isSyncing) {
                        // Only reached when no sync is running, so Force Sync cannot be opened
                        // during a sync.
                        val isWide = CommonUiDimens.isWideScreen()
                        if (!isWide) {
                            // This uses the same layout rule as the other tools: a pushed binding
                            // on narrow screens and the "ForceSyncChoices" key on wide ones.
                            navigator.push(ForceSyncChoicesFullScreenBinding())
                        } else {
                            // The "ForceSyncChoices" key is matched by the when branch below.
                            currentToolScreen = "ForceSyncChoices"
                        }
                    }
                }
            ),
            ToolsMenuItem(
                title = "Test Printer",
                subtitle = "Uji koneksi dan cetak struk.",
                icon = Icons.Default.Print,
                tags = listOf("Print"),
                accentColor = successSoft,
                hasAccess = hak?.let { it.hasPermission("PrinterTest") } ?: false,
                onClick = {
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // PrinterTestScreen itself is pushed here. The wide path renders its
                        // ContentBody inline instead.
                        navigator.push(PrinterTestScreen())
                    } else {
                        // The "PrinterTest" key is matched by the when branch below.
                        currentToolScreen = "PrinterTest"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Tutup Buku",
                subtitle = "Tutup periode akuntansi dan kunci transaksi.",
                icon = Icons.Default.Lock,
                tags = listOf("Akunting"),
                accentColor = orangeSoft,
                hasAccess = true,
                onClick = { 
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // The accounting cards from here on have hasAccess = true, so they appear
                        // even when hak is null.
                        navigator.push(TutupBukuFullScreenBinding())
                    } else {
                        // The "TutupBuku" key is matched by the when branch below.
                        currentToolScreen = "TutupBuku"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Jurnal Penutup",
                subtitle = "Buat jurnal penutup akhir tahun.",
                icon = Icons.Default.AccountBalance,
                tags = listOf("Tahunan"),
                accentColor = orangeMaterial.copy(alpha = 0.8f),
                hasAccess = true,
                onClick = { 
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // The narrow path pushes the full-screen binding. The wide path below
                        // shows JurnalPenutupScreen inline.
                        navigator.push(JurnalPenutupFullScreenBinding())
                    } else {
                        // The "JurnalPenutup" key is matched by the when branch below.
                        currentToolScreen = "JurnalPenutup"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Cek Jurnal",
                subtitle = "Diagnosa jurnal tidak balance & akun invalid.",
                icon = Icons.Default.Search,
                tags = listOf("Audit"),
                accentColor = orangeSoft.copy(alpha = 0.8f),
                hasAccess = true,
                onClick = { 
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // The narrow path pushes the full-screen binding. The wide path below
                        // shows CekJurnalScreen inline.
                        navigator.push(CekJurnalFullScreenBinding())
                    } else {
                        // The "CekJurnal" key is matched by the when branch below.
                        currentToolScreen = "CekJurnal"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Cross-Check",
                subtitle = "Cek kesesuaian laporan keuangan dengan data system.",
                icon = Icons.AutoMirrored.Filled.FactCheck,
                tags = listOf("Audit"),
                accentColor = orangeMaterial,
                hasAccess = true,
                onClick = { 
                    val isWide = CommonUiDimens.isWideScreen()
                    if (!isWide) {
                        // The narrow path pushes the full-screen binding. The wide path below
                        // shows CrossCheckScreen inline.
                        navigator.push(CrossCheckFullScreenBinding())
                    } else {
                        // The "CrossCheck" key is matched by the when branch below.
                        currentToolScreen = "CrossCheck"
                    }
                }
            ),
            ToolsMenuItem(
                title = "Logout",
                subtitle = "Keluar dari sesi aplikasi.",
                icon = Icons.AutoMirrored.Filled.Logout,
                tags = listOf("Exit"),
                accentColor = errorSoft,
                hasAccess = true,
                onClick = {
                    sessionManager.userId = null
                    sessionManager.userName = null
                    sessionManager.level = null
                    sessionManager.keikoToken = null
                    sessionManager.rememberedUserName = null
                    sessionManager.rememberedPassword = null
                    sessionManager.isRememberMeUser = false
                    navigator.replaceAll(LoginScreen(sessionManager.id ?: ""))
                }
            )
        ).filter { it.hasAccess }
    }

    // The animation is keyed on currentToolScreen, so it plays only when switching between the
    // grid (null) and a tool. currentToolScreen is rememberSaveable, so an open inline tool
    // survives configuration changes.
    AnimatedContent(
        targetState = currentToolScreen,
        label = "ToolsSectionNav",
        transitionSpec = {
            if (targetState != null) {
                // Opening a tool: the new content enters from a full height below, as the offset
                // equals its height, while the grid slides up and out.
                slideInVertically { it } + fadeIn() togetherWith
                slideOutVertically { -it } + fadeOut()
            } else {
                // Closing a tool reverses the direction: the grid drops in from above while the
                // tool slides down and out.
                slideInVertically { -it } + fadeIn() togetherWith
                slideOutVertically { it } + fadeOut()
            }
        }
    ) { screen ->
        if (screen != null) {
            // This when has no else branch, so a key not listed here composes nothing.
            when (screen) {
                "Settings" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Every inline screen receives a back callback that sets the key to null,
                    // which makes AnimatedContent play the closing transition.
                    SettingScreen().ContentWithBack { currentToolScreen = null }
                }
                "Help" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    HelpScreen({ currentToolScreen = null })
                }
                "KelolaDB" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    KelolaDatabaseScreen { currentToolScreen = null }
                }
                "CekJurnal" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    CekJurnalScreen { currentToolScreen = null }
                }
                "CrossCheck" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    CrossCheckScreen { currentToolScreen = null }
                }
                "ExportImport" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    ExportImportScreen { currentToolScreen = null }
                }
                "ForceSyncChoices" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    ForceSyncChoicesScreen { currentToolScreen = null }
                }
                "TutupBuku" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    TutupBukuScreen { currentToolScreen = null }
                }
                "JurnalPenutup" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    JurnalPenutupScreen { currentToolScreen = null }
                }
                "PrinterTest" -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // For this tool, the inline view uses the screen's ContentBody instead of
                    // pushing the screen itself.
                    PrinterTestScreen().ContentBody { currentToolScreen = null }
                }
            }
        } else {
            // Only this grid branch contains the SnackbarHost, so a finish message is shown only
            // while the grid is on screen.
            Box(Modifier.fillMaxSize()) {
                // Adaptive cells fit as many columns as the width allows, each at least 240dp on
                // wide screens and 160dp otherwise. For example, 800dp of width gives three
                // columns at the 240dp minimum.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp),
                    contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                ) {
                    // The cards use their position in the filtered list, so the order here is the
                    // order declared in menuItems.
                    items(menuItems) { item ->
                        ToolsMenuCard(item)
                    }
                }

                // snackbarHostState is remembered outside AnimatedContent, so the snackbar state
                // outlives switching between branches. The host is re-created each time the grid
                // comes back.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = if(isWideScreen) 24.dp else 0.dp, top = 0.dp, end = if(isWideScreen) 24.dp else 0.dp, bottom = 24.dp)
                ) { data ->
                    CustomToastSnackbar(data, lastSnackbarLevel)
                }
            }
        }
    }
}
