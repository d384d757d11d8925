/*
 * Hosts StockUsageScreen as a Voyager screen whose back action pops it from the current navigator.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class StockUsageFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        StockUsageScreen(onBack = { navigator.pop() })
    }
}
