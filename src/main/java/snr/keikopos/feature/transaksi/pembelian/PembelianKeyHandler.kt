/*
 * Acts as a key-event callback that, on Enter or NumPadEnter, moves focus to Satuan when
 * listMultiPrice has entries, otherwise to HPP.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class PembelianKeyHandler(
    private val state: PembelianState,
    private val viewModel: PembelianViewModel
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Only KeyDown matches, so the KeyUp of the same press returns false.
        if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
            if (state.listMultiPrice.isNotEmpty()) {
                viewModel.updateFocusTarget(PembelianState.FocusTarget.Satuan)
            } else {
                viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
            }
            // Returning true consumes the Enter press so other handlers do not receive it.
            return true
        }
        return false
    }
}
