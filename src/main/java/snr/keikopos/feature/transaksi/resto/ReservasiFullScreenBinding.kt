/*
 * Wraps ReservasiScreen as a Voyager Screen so it can open full-screen. Its close callback pops
 * the current navigator.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * Binding full-screen: buka ReservasiScreen sebagai Screen penuh via Voyager.
 */
class ReservasiFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no navigator is provided, so this Screen must run inside a
        // Navigator.
        val navigator = LocalNavigator.currentOrThrow
        ReservasiScreen { navigator.pop() }
    }
}
