/*
 * Handles Compose key events so Enter or numpad Enter can confirm a void: a matching key-down
 * returns true so the event is treated as handled, and every other event returns false so it
 * passes on.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class EnterConfirmKeyHandler(
    private val state: PenjualanState,
    private val viewModel: PenjualanViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val handled: Boolean
        // Only KeyDown is matched, so one Enter press triggers at most one confirmVoid call rather
        // than a second one on its KeyUp.
        if ((event.type == KeyEventType.KeyDown) && ((event.key == Key.Enter) || (event.key == Key.NumPadEnter))) {
            // Enter is always consumed; the void is confirmed only once the reason has at least 3 characters
            if (state.voidReason.length >= 3) viewModel.confirmVoid()
            handled = true
        } else {
            handled = false
        }
        return handled
    }
}
