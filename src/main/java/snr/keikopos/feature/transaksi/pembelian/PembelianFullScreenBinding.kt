/*
 * Defines a Voyager screen that draws PembelianScreen inside ResponsiveScaleBox and
 * CommonGradientBackground, handing it a callback that pops the navigator.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PembelianFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                PembelianScreen({ navigator.pop() })
            }
        }
    }

}
