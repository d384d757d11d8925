/*
 * Hosts CrossCheckScreen as a Voyager navigation destination, drawing it inside ResponsiveScaleBox
 * and then CommonGradientBackground.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

// ─────────────────────────────────────────────────────────────────────────────
// Pass navigator.pop() sebagai onClose — tombol Close kembali ke layar sebelumnya
// ─────────────────────────────────────────────────────────────────────────────
class CrossCheckFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Throws when no Navigator is provided, so this screen must be shown by a Voyager
        // navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keying remember on navigator reuses one close lambda across recompositions, and
                // pressing Close pops back to the previous screen.
                CrossCheckScreen(
                    onClose = remember(navigator) { { navigator.pop() } }
                )
            }
        }
    }
}
