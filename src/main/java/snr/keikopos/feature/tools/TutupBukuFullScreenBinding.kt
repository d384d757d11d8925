package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Layar pembungkus untuk fitur Tutup Buku.
 * Layar ini disusun menggunakan ResponsiveScaleBox dan CommonGradientBackground.
 */
class TutupBukuFullScreenBinding : Screen {

    /**
     * Merender konten layar dengan membungkus komponen inti TutupBukuScreen.
     * Aksi pop dihubungkan ke navigator saat ini.
     */
    @Composable
    override fun Content() {
        // This throws if the screen is composed without a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Popping removes this wrapper screen from the navigator stack.
                TutupBukuScreen(onBack = { navigator.pop() })
            }
        }
    }
}
