/*
 * Shows the customer master screen as a Voyager screen, scaled responsively over a gradient
 * background.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class CustomerFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws unless shown inside a Voyager Navigator; the back action then pops this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                CustomerScreen(onBack = { navigator.pop() })
            }
        }
    }
}
