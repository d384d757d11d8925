/*
 * Moves focus to the field behind satuanEditFocus when Enter or numpad Enter goes down, returning
 * whether the key event was consumed.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EditPembelianSatuanEnterKey(
    private val satuanEditFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isEnter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        return if (isEnter) {
            satuanEditFocus.requestFocus()
            // True consumes this Enter so other handlers skip it; any other key or a KeyUp returns
            // false and passes on.
            true
        } else {
            false
        }
    }
}
