/*
 * Voyager screen that shows the journal transaction screen inside scaled, gradient-backed
 * containers and handles back by popping the navigator.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

internal class JurnalUmumFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no navigator is provided to this composition.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Remembered per navigator, so the back callback stays the same instance across
                // recompositions.
                val onBack = remember<() -> Unit>(navigator) {
                    { navigator.pop() }
                }
                JurnalTransaksiScreen(onBack = onBack)
            }
        }
    }
}
