/*
 * Turns Enter or numpad Enter into either a focus move to the lokasi edit field or an immediate
 * onSave call, chosen by how many lokasi entries exist; Enter is consumed either way.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EditPembelianLokasiEnterKey(
    private val availableLokasis: List<String>,
    private val lokasiEditFocus: FocusRequester,
    private val onSave: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isEnter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        return if (isEnter) {
            // With zero or one entry there is nothing to pick, so saving runs at once; a list of
            // two entries moves focus instead.
            if (availableLokasis.size > 1) {
                lokasiEditFocus.requestFocus()
            } else {
                onSave()
            }
            true
        } else {
            false
        }
    }
}
