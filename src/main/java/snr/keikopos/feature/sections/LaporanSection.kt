package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.NavigationItem
import snr.keikopos.util.BackHandler

/**
 * LaporanSection: Main container untuk laporan analitik dan ekspor data.
 * Menyinkronkan navigasi sub-layar untuk tampilan gabungan yang mulus.
 */
@Composable
fun LaporanSection(sessionManager: SessionManager, onNavigate: (NavigationItem) -> Unit) {
    // HIERARKI NAVIGASI: State untuk melacak apakah sub-layar laporan (seperti Opsi Laporan atau Ekspor Laporan) sedang terbuka
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // INTERSEP HARDWARE BACK: Menangani tombol back perangkat untuk menutup sub-layar secara elegan
    BackHandler(enabled = currentSubScreen != null) {
        // Any open sub-screen, even a deep one like ExportLaporan, returns straight to the root
        // report screen, unlike each screen's own onBack, which steps back one level.
        currentSubScreen = null
    }

    // Resolved here, outside AnimatedContent, so the root screen's back action pops the Voyager
    // screen, not the sub-screen state; throws when no navigator is provided.
    val navigator = LocalNavigator.currentOrThrow

    // A null or unknown key shows LaporanScreen; PreviewLaporan is reached only through
    // ExportLaporan's back action, since nothing shown here sets it otherwise.
    AnimatedContent(
        targetState = currentSubScreen,
        label = "LaporanNav"
    ) { subScreen ->
        when (subScreen) {
            "LaporanOptions" -> LaporanOptionsScreen(
                onBack = { currentSubScreen = null },
                onFilterClick = { currentSubScreen = "LaporanFilter" }
            )
            "LaporanFilter" -> LaporanFilterScreen(
                onBack = { currentSubScreen = "LaporanOptions" }
            )
            "PreviewLaporan" -> PreviewLaporanScreen(
                onBack = { currentSubScreen = "LaporanOptions" },
                onNext = { currentSubScreen = "ExportLaporan" }
            )
            "ExportLaporan" -> ExportLaporanScreen(
                sessionManager = sessionManager,
                onBack = { currentSubScreen = "PreviewLaporan" },
                onNext = { currentSubScreen = null }
            )
            else -> {
                // This is the only branch where the hardware back is not intercepted, so the
                // system handles it.
                LaporanScreen(
                    sessionManager = sessionManager,
                    onLaporanOptionsClick = { currentSubScreen = "LaporanOptions" },
                    onBack = {
                        navigator.pop() // Kembali ke Halaman Utama Menu
                    }
                )
            }
        }
    }
}
