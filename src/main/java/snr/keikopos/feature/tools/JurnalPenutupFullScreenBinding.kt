/*
 * Hosts JurnalPenutupScreen as a Voyager Screen that can be pushed on a navigator, nesting it
 * inside ResponsiveScaleBox and then CommonGradientBackground.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * JurnalPenutupFullScreenBinding — Voyager Screen wrapper untuk tampilan full-screen.
 */
class JurnalPenutupFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if this Screen is composed outside a Voyager Navigator; the onBack
        // lambda below pops this entry off that navigator's stack.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                JurnalPenutupScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
