/*
 * Voyager Screen that shows BOMScreen full screen, wrapped in ResponsiveScaleBox and then
 * CommonGradientBackground.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

// Wrapper layar penuh untuk top-level BOMScreen
class BOMFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow fails when no Voyager Navigator is provided, so this screen must be shown
        // through a Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            // The onBack lambda below is remembered per navigator, so BOMScreen keeps the same
            // callback across recompositions until the navigator changes.
            CommonGradientBackground {
                // Panggil versi top-level BOMScreen; kembali menutup layar ini
                BOMScreen(
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
