package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.hitung_kas.HitungKasScreen
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.global.CommonUiDimens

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
    // Null means the home content is shown. Because this state is kept in remember, it survives a
    // drop below 900dp. Widening the layout again reopens the last sub-screen unless it was
    // cleared.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // A snackbar carries only its message, so the level is held here and read by homeToast when it
    // draws. A second call to onShowMessage changes the level even for a snackbar that is already
    // showing.
    var toastLevel by remember { mutableStateOf("info") }
    val scope = rememberCoroutineScope()
    val viewModel = koinViewModel<HomeViewModel>()
    val hak = viewModel.hakAkses
    val notifications = viewModel.notifications
    val offlineTransactions by viewModel.offlineTransactions.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val onSyncNow: () -> Unit = { viewModel.syncNow() }
    val onDeleteTransaction: (String) -> Unit = { viewModel.deleteTransaction(it) }
    // showSnackbar suspends until the snackbar is dismissed, so each message runs in its own
    // coroutine, and later messages queue behind the current one.
    val onShowMessage: (String, String) -> Unit = { message, level ->
        toastLevel = level
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // 900dp is the point where the two-column layout and the in-place sub-screens take over.
        val isWide = maxWidth >= 900.dp

        // The animation keys on the pair of width class and sub-screen, so both rotating across
        // the 900dp line and opening or closing a sub-screen cross-fade. The new content fades in
        // after a 90ms delay, once the old content's 90ms fade-out has finished.
        AnimatedContent(
            targetState = isWide to currentSubScreen,
            transitionSpec = {
                (fadeIn(animationSpec = tween(220, delayMillis = 90)) togetherWith
                    fadeOut(animationSpec = tween(90)))
            },
            label = "HomeContent"
        ) { (wide, subScreen) ->
            if (wide && subScreen != null) {
                // Sub-screens open in place only on wide layouts, and only for these five labels.
                // Any other label renders nothing. Each onBack clears currentSubScreen, which
                // brings the home content back.
                when (subScreen) {
                    "Barang" -> BarangScreen(onBack = { currentSubScreen = null })
                    "By Operasional" -> BiayaOperasionalScreen(onBack = { currentSubScreen = null })
                    "Hitung Kas" -> HitungKasScreen(onBack = { currentSubScreen = null })
                    "Stok Opname" -> StockOpnameScreen(onBack = { currentSubScreen = null })
                    "Setting" -> SettingScreen().ContentWithBack(onBack = { currentSubScreen = null })
                }
            } else {
                // The Box lets the snackbar float over the scrolling column instead of taking up
                // space in it.
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = if (wide) CommonUiDimens.spacingLg else CommonUiDimens.spacingXXs, vertical = CommonUiDimens.spacingMd),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // These are built as lambdas so the same content can go inside weighted
                        // boxes in the wide row or be stacked directly in the narrow column.
                        val shortcuts: @Composable () -> Unit = {
                            homeShortcuts(sessionManager, onNavigate, wide, hak, onShowMessage) { currentSubScreen = it }
                        }
                        val sideContent: @Composable () -> Unit = {
                            homeSideContent(notifications, onSyncNow, onDeleteTransaction,
                                offlineTransactions, isSyncing)
                        }
                        if (wide) {
                            // Landscape / Tablet: 2 area kiri-kanan
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Shortcuts take two thirds of the row width and the side content
                                // takes one third.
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
                        // This gives trailing room so the bottom snackbar doesn't cover the last
                        // item once the column is scrolled to its end.
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingLg))
                    }

                    // SnackbarHost melayang di bawah tengah, di atas konten
                    SnackbarHost(
                        hostState = snackbarHostState,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(CommonUiDimens.spacingMd),
                        snackbar = { data -> homeToast(toastLevel, data) }
                    )
                }
            }
        }
    }
}
