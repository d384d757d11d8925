/*
 * Hosts the sales-return screen as a navigation destination inside scaling and background
 * wrappers, with a back action that pops the current navigator.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Full-screen shell for Retur penjualan: responsive scale root with a gradient background.
 */
class ReturJualFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws if no navigator is provided.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // The back lambda is remembered per navigator, so recompositions keep one
                // instance.
                ReturJualScreen(
                    onBack = remember(navigator) { { navigator.pop() } },
                )
            }
        }
    }
}
