package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** Shows HakAksesScreen full screen on narrow layouts; back pops this entry. */
class HakAksesFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws when composed outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                HakAksesScreen(onBack = { navigator.pop() })
            }
        }
    }
}
