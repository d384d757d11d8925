/*
 * Voyager screen that shows the journal processing screen full size, inside ResponsiveScaleBox and
 * a gradient background, and pops itself off the navigator when that screen asks to go back.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ProsesJurnalFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if this screen is composed outside a Voyager Navigator.
        val nav = LocalNavigator.currentOrThrow
        
        // Layar proses jurnal dibungkus ResponsiveScaleBox dan latar gradien
        ResponsiveScaleBox {
            CommonGradientBackground {
                ProsesJurnalScreen(onBack = { nav.pop() })
            }
        }
    }
}
