/*
 * Handles Enter and NumPadEnter key-downs for a price input. When multi-price fields exist, focus
 * moves to the first one. Otherwise the mainHargaJual text is parsed and sent with the multi-price
 * list to executeUpdateBarang, and initialized is cleared. Returning true consumes the key so no
 * other handler acts on it.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

internal class MultiPriceEnterKeyHandler(
    private val multiFocusRequesters: List<FocusRequester>,
    private val viewModel: PembelianViewModel,
    private val multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    private val initialized: MutableState<Boolean>,
    private val mainHargaJual: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down matches, so the key-up of the same press returns false and cannot start a
        // second save.
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            if (multiFocusRequesters.isNotEmpty()) {
                multiFocusRequesters[0].requestFocus()
            } else {
                val finalHargaJual = readMainHargaJual(mainHargaJual).toDoubleLocale()
                // toList copies the snapshot list, so the view model gets a fixed list rather than
                // the live state.
                viewModel.executeUpdateBarang(finalHargaJual, multiPriceList.toList())
                initialized.value = false
            }
            return true
        }
        return false
    }
}
