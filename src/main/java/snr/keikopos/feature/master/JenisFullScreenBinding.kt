/*
 * Hosts JenisScreen as a Voyager screen inside ResponsiveScaleBox and CommonGradientBackground,
 * turning its back action into a navigator pop.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class JenisFullScreenBinding : Screen {

    @Composable
    override fun Content() {

        // currentOrThrow throws if no Voyager Navigator is above this screen, so it must be pushed
        // inside one.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {

                JenisScreen(
                    onBack = {
                        navigator.pop()
                    }
                )
            }
        }
    }
}
