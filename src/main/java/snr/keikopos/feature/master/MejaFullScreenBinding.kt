/*
 * Voyager screen that shows MejaScreen and pops the navigator's top screen on back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class MejaFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws when composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        MejaScreen(onBack = {
            navigator.pop()
        }
        )
    }
}
