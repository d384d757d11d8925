/*
 * Handles a key event by adding an item through the view model when Enter or numpad Enter is
 * pressed down.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ReturJualEnterAddItemKey(
    private val viewModel: ReturJualViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is acted on, so the matching key-up does not add a second item.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        viewModel.addItem()
        // Returning true marks the event as consumed.
        return true
    }
}
