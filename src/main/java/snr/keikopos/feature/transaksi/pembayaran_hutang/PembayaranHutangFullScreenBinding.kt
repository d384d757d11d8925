package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/**
 * Full screen binding untuk fitur "Pembayaran Hutang".
 *
 * Tujuan:
 * - Mengikat screen utama `PembayaranHutangScreen`
 * - Menyediakan navigator (Voyager)
 * - Menyediakan resize wrapper
 * - Menyediakan background global
 */
class PembayaranHutangFullScreenBinding : Screen {

    @Composable
    override fun Content() {

        // currentOrThrow throws if this screen is shown outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        // The background sits inside the scaling box, so the gradient scales with the content.
        ResponsiveScaleBox {

            CommonGradientBackground {
                // onBack pops this screen from the navigator stack, returning to the previous
                // screen.
                PembayaranHutangScreen(
                    onBack = { navigator.pop() }
                )
            }
        }
    }
}
