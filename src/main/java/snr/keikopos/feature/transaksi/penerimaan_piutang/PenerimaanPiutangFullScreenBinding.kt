/*
 * Wraps PenerimaanPiutangScreen as a Voyager Screen: Content reads the current navigator, then
 * draws the screen inside the scaling box and gradient background, with its back action popping
 * the navigator stack.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PenerimaanPiutangFullScreenBinding : Screen {
    /**
     * Returns the Screen interface's default key unchanged.
     */
    override val key: ScreenKey
        get() = super.key

    @Composable
    override fun Content() {
        // currentOrThrow fails when no enclosing Navigator provides one.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keyed on navigator, remember keeps the same onBack lambda across recompositions
                // until the navigator changes.
                PenerimaanPiutangScreen(
                    onBack = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
