/*
 * Handles Enter and NumPadEnter key-downs on the multi-price field at position idx. Focus moves to
 * the next field. On the last field, the mainHargaJual text is parsed and saved with the whole
 * multi-price list, and initialized is cleared. Matching keys are consumed.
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

internal class MultiPriceNextFocusKeyHandler(
    private val idx: Int,
    private val multiFocusRequesters: List<FocusRequester>,
    private val viewModel: PembelianViewModel,
    private val multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    private val initialized: MutableState<Boolean>,
    private val mainHargaJual: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            // Example: with 3 requesters, idx 0 and 1 move focus to fields 1 and 2. For idx 2 the
            // check 2 < 2 fails, so it saves.
            if (idx < multiFocusRequesters.size - 1) {
                multiFocusRequesters[idx + 1].requestFocus()
            } else {
                val finalHargaJual = readMainHargaJual(mainHargaJual).toDoubleLocale()
                viewModel.executeUpdateBarang(finalHargaJual, multiPriceList.toList())
                initialized.value = false
            }
            return true
        }
        return false
    }
}
