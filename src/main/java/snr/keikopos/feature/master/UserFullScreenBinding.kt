/*
 * Shows UserScreen as a Voyager screen, inside a responsive scaling box and a gradient background.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class UserFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow fails if this screen is composed outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow


        ResponsiveScaleBox {
            CommonGradientBackground {
                // Going back pops this screen off the navigator stack.
                UserScreen(onBack = { navigator.pop() })
            }
        }

    }
}
