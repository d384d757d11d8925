/*
 * Behaves the same as ReturJualEnterToPriceKey, with each check the same, and sets the focus
 * target to FocusTarget.Harga on Enter key-down.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ReturJualEnterToPriceKey2(
    private val viewModel: ReturJualViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Both the main and numpad Enter keys are accepted; any other key returns false.
        if (event.key != Key.Enter && event.key != Key.NumPadEnter) return false
        viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga)
        return true
    }
}
