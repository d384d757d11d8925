/*
 * Wraps ExpedisiScreen as a Voyager screen inside the app's responsive scaling box and gradient
 * background. Its back action pops this screen from the navigator that LocalNavigator provides,
 * and currentOrThrow requires that navigator to exist.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** Voyager screen that shows the expedisi screen full screen; back pops it. */
class ExpedisiFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ExpedisiScreen(onBack = { navigator.pop() })
            }
        }
    }
}
