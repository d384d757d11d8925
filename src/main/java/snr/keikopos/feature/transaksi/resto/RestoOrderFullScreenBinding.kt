/*
 * Hosts RestoOrderScreen as a Voyager screen and sends its back action to the given callback or,
 * when there is none, pops the navigator.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class RestoOrderFullScreenBinding(
    @Transient private val onBack: (() -> Unit)? = null
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        // invoke returns Unit and never null, so pop runs only when onBack is null.
        RestoOrderScreen(
            onBack = {
                onBack?.invoke() ?: navigator.pop()
            }
        )
    }
}
