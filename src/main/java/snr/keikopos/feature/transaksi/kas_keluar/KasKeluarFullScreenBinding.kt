/*
 * Hosts KasKeluarScreen as a Voyager Screen, nested inside ResponsiveScaleBox and
 * CommonGradientBackground, so it can be pushed onto the navigator stack as a full-screen page.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class KasKeluarFullScreenBinding : Screen {

    @Composable
    override fun Content() {

        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back pops this screen off the stack, returning to whichever screen was pushed
                // before it.
                KasKeluarScreen(onBack = { navigator.pop() })
            }
        }
    }
}
