/*
 * Uses the same check as ReturBeliInputEnterToPriceHandler. A KeyDown of Enter or numpad Enter
 * sets the focus target to FocusTarget.Harga and consumes the event.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

class ReturBeliInputEnterToPriceHandlerB(
    private val viewModel: ReturBeliViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (
            event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
            return true
        }
        // Any other key or event type returns false, which leaves the event unconsumed.
        return false
    }
}
