/*
 * Shows CekJurnalScreen as a Voyager screen, inside the scaling box and gradient background, with
 * a back action that pops the current navigator.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class CekJurnalFullScreenBinding : Screen {
    @Composable
    override fun Content(): Unit {
        // currentOrThrow throws if no navigator is provided here.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keyed on navigator, so the back lambda stays the same across recompositions.
                CekJurnalScreen(onBack=(remember(navigator) { {
                    navigator.pop()
                } }))
            }
        }
    }
}
