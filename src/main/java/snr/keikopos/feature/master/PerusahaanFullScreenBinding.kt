/*
 * Shows PerusahaanScreen as a full-screen Voyager destination inside the shared scaling box and
 * gradient background.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PerusahaanFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails unless this screen runs inside a Voyager Navigator; onBack pops
        // this screen to return to the one beneath it.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                PerusahaanScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
