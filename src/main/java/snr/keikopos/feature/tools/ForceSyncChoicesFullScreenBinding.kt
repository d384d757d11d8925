/*
 * Wraps ForceSyncChoicesScreen as a Voyager screen inside ResponsiveScaleBox and
 * CommonGradientBackground. Its back click pops the navigator.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ForceSyncChoicesFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator encloses this screen, so it must be
        // pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {

            CommonGradientBackground {
                ForceSyncChoicesScreen(
                    onBackClick = { navigator.pop() }
                )
            }
        }
    }
}
