/*
 * Shows BiayaScreen as a Voyager screen inside the scaling box and gradient background, and pops
 * the navigator when it asks to go back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class BiayaFullScreenBinding  : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be pushed
        // through a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                BiayaScreen(
                    onBack = {
                        navigator.pop()
                    }
                )
            }
        }
    }


}
