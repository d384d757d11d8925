package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

// Calculator sheets for harga and PPN, and the keyboard and price-change handlers of PembelianScreen.

private fun onCalcSatuanSelected(
    viewModel: PembelianViewModel,
    satuan: String,
    konversi: Double
) {
    viewModel.applyCalcSatuan(satuan, konversi)
}

private fun onCalcHargaConfirmed(
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>,
    result: Double,
    qty: Double
) {
    // Both calculators write their result into HPP and their qty into the quantity field, then
    // close their own sheet.
    viewModel.onHPPChange(result)
    viewModel.onQtyChange(qty)
    showCalcHarga.value = false
    // Focus moves back to HPP only when a hardware keyboard is available. Otherwise focus is left
    // as it is.
    if (AppState.isHardwareKeyboardAvailable) viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
}

@Composable
private fun CalcHargaSheet(
    calcInitialQty: String,
    calcSatuans: List<String>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>
) {
    val onCalcSatuan: (String, Double) -> Unit = remember(viewModel) {
        { satuan, konversi -> onCalcSatuanSelected(viewModel, satuan, konversi) }
    }
    val onCalcDismiss = remember {
        { showCalcHarga.value = false }
    }
    val onCalcConfirm: (Double, Double) -> Unit = remember(viewModel) {
        { result, qty -> 
            onCalcHargaConfirmed(viewModel, showCalcHarga, result, qty)
        }
    }
    CalculatorHargaScreen(
        calcInitialQty = calcInitialQty,
        calcSatuans = calcSatuans,
        calcInitialSatuan = calcInitialSatuan,
        onSatuanSelected = onCalcSatuan,
        onDismiss = onCalcDismiss,
        onConfirm = onCalcConfirm
    )
}

@Composable
private fun ColumnScope.CalcHargaCard(
    calcInitialQty: String,
    calcSatuans: List<String>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>
) {
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
    ) {
        CalcHargaSheet(
            calcInitialQty, calcSatuans, calcInitialSatuan, viewModel, showCalcHarga
        )
    }
}

private fun onCalcPpnSatuanSelected(
    viewModel: PembelianViewModel,
    satuan: String,
    konversi: Double
) {
    // The PPN calculator uses the same satuan handling as the harga calculator.
    viewModel.applyCalcSatuan(satuan, konversi)
}

private fun onCalcPpnConfirmed(
    viewModel: PembelianViewModel,
    showCalcPPN: MutableState<Boolean>,
    result: Double,
    qty: Double
) {
    viewModel.onHPPChange(result)
    viewModel.onQtyChange(qty)
    showCalcPPN.value = false
    if (AppState.isHardwareKeyboardAvailable) viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
}

@Composable
private fun CalcPpnSheet(
    calcInitialQty: String,
    calcSatuans: List<String>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcPPN: MutableState<Boolean>
) {
    val onCalcSatuan: (String, Double) -> Unit = remember(viewModel) {
        { satuan, konversi -> onCalcPpnSatuanSelected(viewModel, satuan, konversi) }
    }
    val onCalcDismiss = remember {
        { showCalcPPN.value = false }
    }
    val onCalcConfirm: (Double, Double) -> Unit = remember(viewModel) {
        { result, qty ->
            onCalcPpnConfirmed(viewModel, showCalcPPN, result, qty)
        }
    }
    CalculatorPPNScreen(
        calcInitialQty = calcInitialQty,
        calcSatuans = calcSatuans,
        calcInitialSatuan = calcInitialSatuan,
        onSatuanSelected = onCalcSatuan,
        onDismiss = onCalcDismiss,
        onConfirm = onCalcConfirm
    )
}

@Composable
private fun ColumnScope.CalcPpnCard(
    calcInitialQty: String,
    calcSatuans: List<String>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcPPN: MutableState<Boolean>
) {
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
    ) {
        CalcPpnSheet(
            calcInitialQty, calcSatuans, calcInitialSatuan, viewModel, showCalcPPN
        )
    }
}

private fun KeyboardActionScope.onMainHargaDone(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>
) {
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    // toList passes a copy of the current rows, so later edits to multiPriceList do not change
    // what was submitted. Customer prices are not sent from this path, unlike onHargaCustomerDone.
    viewModel.executeUpdateBarang(hargaUtama, multiPriceList.toList())
    initialized.value = false
}

private fun KeyboardActionScope.onMultiFocusDone(
    multiFocusRequesters: List<FocusRequester>
) {
    // If there are no multi-price fields, nothing takes focus. Indexing an empty list would throw.
    if (multiFocusRequesters.isNotEmpty()) {
        multiFocusRequesters[0].requestFocus()
    }
}

private fun onMainHargaChange(
    mainHargaJual: MutableState<String>,
    it: String
) {
    mainHargaJual.value = it
}

private fun onHargaCustomerChange(
    tipeName: String,
    hargaCustomerInputs: MutableState<Map<String, String>>,
    it: String
) {
    // Map plus returns a new map, so assigning it triggers a state change. Entering a value again
    // for the same tipeName replaces the earlier one.
    hargaCustomerInputs.value = hargaCustomerInputs.value + (tipeName to it)
}

private fun onHargaCustomerDone(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>,
    hargaCustomerInputs: MutableState<Map<String, String>>
) {
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    // Every customer price is parsed with the same locale-aware conversion as the main price.
    val hargaMap = hargaCustomerInputs.value.mapValues {
        it.value.toDoubleLocale()
    }
    viewModel.executeUpdateBarang(
        harga = hargaUtama,
        multiPrice = multiPriceList.toList(),
        hargaCustomer = hargaMap
    )
    initialized.value = false
}

private fun onMultiPriceChange(
    item: BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx: Int,
    newVal: String
) {
    val newHarga = newVal.toDoubleLocale()
    // A multi-price row with no qty counts as one unit. For example, harga 2500 with qty 12 gives
    // total 30000, and with qty null the total is 2500.
    val qty = item.qty ?: 1.0
    // The row is replaced with a copy rather than changed in place, so the SnapshotStateList
    // notices the change and the row recomposes.
    multiPriceList[idx] = item.copy(
        harga = newHarga,
        total = newHarga * qty
    )
}
