package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

private fun mainHargaDoneAction(
    viewModel: PembelianViewModel,
    multiPriceList:    SnapshotStateList<BarangMultiPriceModel>,
    initialized:       MutableState<Boolean>,
    mainHargaJualText: MutableState<String>,
): KeyboardActionScope.() -> Unit = {
    executeUpdateBarang(
        viewModel    = viewModel,
        hargaUtama   = mainHargaJualText.value.toDoubleLocale(),
        multiPriceList = multiPriceList.toList(),
    )
    initialized.value = false
}

/**
 * On the last field, Done does nothing rather than indexing past the end.
 */
private fun moveFocusToNextAction(
    idx: Int,
    multiFocusRequesters: List<FocusRequester>,
): KeyboardActionScope.() -> Unit = {
    if (idx < multiFocusRequesters.size - 1)
        multiFocusRequesters[idx + 1].requestFocus()
}

private fun multiPriceValueChanged(
    item:           BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx:            Int,
    newVal:         String,
) {
    val newHargaGab = newVal.toDoubleLocale()
    // A missing quantity counts as 1
    val qty = item.qty ?: 1.0
    // A zero quantity would divide to Infinity or NaN, so the unit price falls back to 0. Example:
    // hargaGab 12000 with qty 3 gives harga 4000.
    val newHarga = if (qty == 0.0) 0.0
        else newHargaGab / qty
    // Replacing the element by index with a copy lets the SnapshotStateList register the change.
    multiPriceList[idx] = item.copy(harga = newHarga, hargaGab = newHargaGab)
}

/**
 * toList() passes a copy, so later edits to the state list don't change the values being saved.
 */
private fun saveAllPricesAction(
    viewModel: PembelianViewModel,
    multiPriceList:          SnapshotStateList<BarangMultiPriceModel>,
    initialized:             MutableState<Boolean>,
    mainHargaJualText:       MutableState<String>,
    hargaCustomerInputsMap:  MutableState<Map<String, String>>,
): () -> Unit = {
    executeUpdateBarang(
        viewModel      = viewModel,
        hargaUtama     = mainHargaJualText.value.toDoubleLocale(),
        multiPriceList = multiPriceList.toList(),
        hargaMap       = hargaCustomerInputsMap.value.mapValues { it.value.toDoubleLocale() },
    )
    initialized.value = false
}
