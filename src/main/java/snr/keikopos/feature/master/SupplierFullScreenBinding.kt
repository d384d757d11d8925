/*
 * Hosts SupplierScreen as a full-screen Voyager destination, wrapped in the shared scaling box and
 * gradient background.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class SupplierFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // The lookup throws if no enclosing Voyager Navigator exists; the back action below pops
        // this entry off that navigator's stack.
        val navigator = LocalNavigator.currentOrThrow

        ResponsiveScaleBox {
            CommonGradientBackground {
                SupplierScreen(
                    onBack = { navigator.pop() }
                )
            }
        }

    }
}
