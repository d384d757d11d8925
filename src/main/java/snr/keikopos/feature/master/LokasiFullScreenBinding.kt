/*
 * Shows the location screen as a Voyager navigation screen, drawn inside a responsive scaling box
 * over a gradient background, and pops itself off the navigator when that screen asks to go back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class LokasiFullScreenBinding : Screen {
    override val key: String
        get() = super.key

    @Composable
    override fun Content() {
        // currentOrThrow throws if this content is composed outside a Voyager Navigator, so this
        // screen must be pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                LokasiScreen(
                    onBack = {
                        navigator.pop()
                    }
                )
            }
        }
    }
}
