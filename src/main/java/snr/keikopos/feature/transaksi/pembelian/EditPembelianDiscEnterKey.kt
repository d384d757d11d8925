/*
 * Moves focus to the field behind discEditFocus when Enter or numpad Enter is pressed, as a
 * (KeyEvent) -> Boolean handler whose result says whether the event was consumed.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EditPembelianDiscEnterKey(
    private val discEditFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown matches, so the KeyUp of the same press returns false and requests no
        // second focus move.
        val isEnter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        return if (isEnter) {
            discEditFocus.requestFocus()
            true
        } else {
            false
        }
    }
}
