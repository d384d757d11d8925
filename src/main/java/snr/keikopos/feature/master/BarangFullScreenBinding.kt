/*
 * Hosts BarangScreen as a Voyager screen inside scaling and gradient wrappers, and pops the
 * navigator when BarangScreen asks to go back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BarangFullScreenBinding: Screen {
    @Composable
    override fun Content() {
        // Throws unless this screen is shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
            BarangScreen(
                onBack = {
                    navigator.pop()
                }
            )
        }
        }
    }
}
