/*
 * Hosts KasMasukScreen as a Voyager Screen inside ResponsiveScaleBox and CommonGradientBackground,
 * and its back callback pops this screen off the navigator stack.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class KasMasukFullScreenBinding : Screen {

    @Composable
    override fun Content() {

        // currentOrThrow throws if Content is composed without a Voyager Navigator above it, so
        // this screen must be shown through a Navigator.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                KasMasukScreen(onBack = { navigator.pop() })
            }
        }
    }
}
