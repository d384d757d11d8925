/*
 * Shows the stock opname screen as a full-screen Voyager screen, inside the shared scaling box and
 * gradient background, and pops the current navigator when that screen asks to go back.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** Full-screen Voyager screen for Stock Opname (narrow layouts). */
class StockOpnameFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                StockOpnameScreen(onBack = { navigator.pop() })
            }
        }
    }
}
