/*
 * Handles Enter or numpad Enter key-down by setting the view model's focus target to
 * FocusTarget.Harga.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ReturJualEnterToPriceKey(
    private val viewModel: ReturJualViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down passes, so the key-up of the same press is left to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga)
        // Returning true consumes the event, and the Enter is not handled elsewhere.
        return true
    }
}
