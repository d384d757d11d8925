/*
 * Wraps PenjualanScreen as a Voyager Screen so a navigator can push it, scaled by
 * ResponsiveScaleBox and drawn on the common gradient background. The constructor callbacks and
 * close flag are passed straight through and marked @Transient, so they are skipped when the
 * screen is serialized.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlin.jvm.Transient
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class PenjualanFullScreenBinding(
    @Transient private val onCartChanged: (Boolean) -> Unit = {},
    @Transient private val requestClose: MutableState<Boolean>? = null,
    @Transient private val onCloseCompleted: (() -> Unit)? = null,
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keyed on navigator, so one back lambda is kept across recompositions, and it
                // pops this screen.
                val onBack: () -> Unit = remember(navigator) {
                    { navigator.pop() }
                }

                PenjualanScreen(
                    onBack = onBack,
                    onCartChanged = onCartChanged,
                    requestClose = requestClose,
                    onCloseCompleted = onCloseCompleted,
                )
            }
        }
    }
}
