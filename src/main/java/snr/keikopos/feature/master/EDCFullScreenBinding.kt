/*
 * Wraps EDCScreen as a Voyager screen inside the shared scaling box and gradient background; when
 * EDCScreen calls its lambda, the screen is popped off the navigator's stack.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class EDCFullScreenBinding: Screen{
    @Composable
    override fun Content() {
        // Throws unless this screen is shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                EDCScreen { navigator.pop() }
            }
        }
    }

}
