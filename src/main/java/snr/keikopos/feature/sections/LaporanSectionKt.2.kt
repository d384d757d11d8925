package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.akuntansi.jurnal.JurnalReportScreen
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.global.AppState

// Shows the chosen report screen; on narrow screens some reports are pushed onto the navigator instead.
@Composable
private fun LaporanScreenContent(
    navigator: Navigator,
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    currentSubScreen: MutableState<String?>,
    animatedContentScope: AnimatedContentScope,
    screen: String?
) {
    // The keys are the exact strings passed back from LaporanMenuContent; any other value,
    // including null, shows the menu.
    when (screen) {
        "Void Log" -> VoidLogScreen { currentSubScreen.value = null }
        "PPN Masukan" -> {
            // Only the PPN and Rekap Kasir reports check the width; the other reports always
            // render inline here.
            val isWideScreen by AppState.isWideScreenState()
            if (!isWideScreen) {
                // The effect is keyed on Unit, so the push runs once per entry into this branch;
                // clearing currentSubScreen right after leaves this branch, so recomposition
                // cannot push the same screen twice.
                LaunchedEffect(Unit) {
                    navigator.push(PpnReportScreenModel(PpnReportType.MASUKAN))
                    currentSubScreen.value = null
                }
            } else {
                PpnReportScreen(PpnReportType.MASUKAN) { currentSubScreen.value = null }
            }
        }
        "Rekap Kasir" -> {
            val isWideScreen by AppState.isWideScreenState()
            if (!isWideScreen) {
                LaunchedEffect(Unit) {
                    navigator.push(RekapKasirScreenModel())
                    currentSubScreen.value = null
                }
            } else {
                val repositorySwitcher = LocalRepositorySwitcher.current
                // remember keeps one view model across recompositions of the wide layout; it is
                // built with the repository switcher read from the composition at that point.
                val vm = remember { RekapKasirViewModel(sessionManager, repositorySwitcher) }
                RekapKasirScreen(viewModel = vm) { currentSubScreen.value = null }
            }
        }
        "PPN Keluaran" -> {
            val isWideScreen by AppState.isWideScreenState()
            if (!isWideScreen) {
                LaunchedEffect(Unit) {
                    navigator.push(PpnReportScreenModel(PpnReportType.KELUARAN))
                    currentSubScreen.value = null
                }
            } else {
                PpnReportScreen(PpnReportType.KELUARAN) { currentSubScreen.value = null }
            }
        }
        "Diskon Override" -> DiskonOverrideScreen { currentSubScreen.value = null }
        "Jurnal List" -> JurnalReportScreen { currentSubScreen.value = null }
        else -> LaporanMenuContent(
            sessionManager,
            onNavigate
        ) { currentSubScreen.value = it }
    }
}

/**
 * Returns true for every state except Hidden, so a partially expanded sheet also counts as shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun SheetValue.isSheetNotHidden(): Boolean {
    val state = this
    return state != SheetValue.Hidden
}
