package snr.keikopos.feature.akuntansi.coa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** Shows CoAScreen full screen on narrow layouts; back pops this entry. */
class CoAFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws when composed outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                CoAScreen(onBack = remember(navigator) { { navigator.pop() } })
            }
        }
    }
}
