/*
 * A key handler that turns a press of Enter or numpad Enter into an addItem call on the view
 * model.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

class ReturBeliInputEnterToAddItemHandler(
    private val viewModel: ReturBeliViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is matched, so the matching KeyUp of one press does not call addItem a
        // second time. Returning true consumes the event.
        if (
            event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            viewModel.addItem()
            return true
        }
        return false
    }
}
