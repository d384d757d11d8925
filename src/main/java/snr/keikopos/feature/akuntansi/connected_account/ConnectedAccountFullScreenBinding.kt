package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** Shows ConnectedAccountScreen full screen on narrow layouts; back pops this entry. */
class ConnectedAccountFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws when composed outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ConnectedAccountScreen(onBack = remember(navigator) { { navigator.pop() } })
            }
        }
    }
}
