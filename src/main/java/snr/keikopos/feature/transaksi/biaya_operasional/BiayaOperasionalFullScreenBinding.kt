package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

/** Full-screen Voyager screen for Biaya Operasional (narrow layouts). */
class BiayaOperasionalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                BiayaOperasionalScreen(onBack = { navigator.pop() })
            }
        }
    }
}
