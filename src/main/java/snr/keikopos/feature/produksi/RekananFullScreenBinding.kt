/*
 * Exposes RekananScreen as a Voyager Screen, wrapped in scaling and gradient containers, with back
 * popping the navigator.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class RekananFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be shown by
        // one.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                RekananScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
