/*
 * Wraps ExportImportScreen as a Voyager screen inside ResponsiveScaleBox and
 * CommonGradientBackground. Its back action pops the navigator.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Fullscreen Voyager screen for Export/Import utilities.
 */
class ExportImportFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails when no Voyager Navigator is provided above this screen, so the
        // screen must be shown through a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                ExportImportScreen(onBack = { navigator.pop() })
            }
        }
    }
}
