package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel

private fun focusSatuanOnDone(
    satuanEditFocus: FocusRequester,
    scope: KeyboardActionScope
) { satuanEditFocus.requestFocus() }

private fun focusDiscOnDone(
    discEditFocus: FocusRequester,
    scope: KeyboardActionScope
) { discEditFocus.requestFocus() }

/**
 * Focus goes to the lokasi dropdown only when there is more than one lokasi, which is the same
 * test that decides whether that dropdown is shown at all. If the two tests differ, the focus
 * request lands on a requester attached to no field. With zero or one lokasi, the item is saved
 * straight away.
 */
private fun focusLokasiOrSaveOnDone(
    availableLokasis: List<String>,
    lokasiEditFocus: FocusRequester,
    onSave: () -> Unit,
    scope: KeyboardActionScope
) {
    if (availableLokasis.size > 1) {
        lokasiEditFocus.requestFocus()
    } else {
        onSave()
    }
}

@Composable
private fun editPembelianItemModalContent(
    qtyValue: String,
    hppValue: String,
    discountValue: String,
    currentSatuan: String,
    currentLokasi: String,
    multiSatuans: List<BarangMultiPriceModel>,
    availableSatuanList: List<String>,
    availableLokasiList: List<String>,
    item: BeliDetailModel,
    onQtyValueChange: (String) -> Unit,
    onHppValueChange: (String) -> Unit,
    onDiscountValueChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    qtyEditFocus: FocusRequester,
    satuanEditFocus: FocusRequester,
    hppEditFocus: FocusRequester,
    discEditFocus: FocusRequester,
    lokasiEditFocus: FocusRequester
) {
    // Each calculator replaces the whole form while its flag is set. Harga is checked first, so it
    // wins if both flags are true.
    val showCalcHarga = remember { mutableStateOf(false) }
    val showCalcPPN = remember { mutableStateOf(false) }

    if (isCalcHargaShown(showCalcHarga)) {
        // Keyed on onSatuanChange so a new parent callback is used, not the one captured first.
        val onCalcSatuanChange = remember(onSatuanChange) { { satuan: String, d: Double ->
            calcHargaSatuanChanged(onSatuanChange, satuan, d)
        } }
        // Left unkeyed because the remembered state holder is the same object on every
        // recomposition.
        val onCalcClose = remember { { setCalcHargaShown(showCalcHarga, false) } }
        val onCalcHppChange = remember(onHppValueChange, onQtyValueChange) { { hpp: Double, qty: Double ->
            calcHargaHppQtyChanged(onHppValueChange, onQtyValueChange, showCalcHarga, hpp, qty)
        } }

        // A blank qty is sent as "1" so the calculator has a quantity to start from. The form's
        // qty only changes through onHppChange.
        CalculatorHargaScreen(
            qtyValue = if (qtyValue.isBlank()) "1" else qtyValue,
            multiSatuan = multiSatuans,
            currentSatuan = currentSatuan,
            onSatuanChange = onCalcSatuanChange,
            onClose = onCalcClose,
            onHppChange = onCalcHppChange
        )
    } else if (isCalcPPNShown(showCalcPPN)) {
        val onCalcSatuanChange = remember(onSatuanChange) { { satuan: String, d: Double ->
            calcPpnSatuanChanged(onSatuanChange, satuan, d)
        } }
        val onCalcClose = remember { { setCalcPPNShown(showCalcPPN, false) } }
        val onCalcHppChange = remember(onHppValueChange, onQtyValueChange) { { hpp: Double, qty: Double ->
            calcPpnHppQtyChanged(onHppValueChange, onQtyValueChange, showCalcPPN, hpp, qty)
        } }

        CalculatorPPNScreen(
            qtyValue = if (qtyValue.isBlank()) "1" else qtyValue,
            multiSatuan = multiSatuans,
            currentSatuan = currentSatuan,
            onSatuanChange = onCalcSatuanChange,
            onClose = onCalcClose,
            onHppChange = onCalcHppChange
        )
    } else Column(modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Ubah Item Pembelian",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        // A null item name is shown as empty text.
        Text(
            item.namaBarang ?: "", style = MaterialTheme.typography.bodyMedium
        )
        // Hardware Enter moves focus on to the satuan field
        val qtyPreview = remember {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                    satuanEditFocus.requestFocus()
                    // Returning true consumes the Enter key-down, so the field does not act on it
                    // as well.
                    true
                } else {
                    false
                }
            }
        }

        // Left unkeyed, so the same FocusRequester instances must be passed on every recomposition
        // or the remembered lambdas keep the old ones.
        val onQtyImeNext = remember { { scope: KeyboardActionScope -> focusSatuanOnDone(satuanEditFocus,scope) } }
        CustomInput(
            value = qtyValue,
            onValueChange = onQtyValueChange,
            label = "Qty",
            modifier = Modifier.fillMaxWidth().focusRequester(qtyEditFocus).onPreviewKeyEvent(qtyPreview),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = onQtyImeNext),
            textAlign = TextAlign.End,
            vibrationHint = "Jumlah item pembelian"
        )

        // Label shows the unit's conversion qty when it is more than one
        val satuanPairs = availableSatuanList.distinct().map { s ->
            val multiSatuan = multiSatuans.find { it.satuan == s }
            // A unit with no multi-price entry counts as 1.0 and is shown without a suffix.
            val subQty = multiSatuan?.qty ?: 1.0
            // Whole numbers are printed without ".0". For example, qty 12.0 gives "12", while 2.5
            // stays "2.5".
            val subQtyStr = if (subQty == subQty.toLong().toDouble()) subQty.toLong().toString() else subQty.toString()
            // Only units holding more than one base item get a suffix. For example, "s" with qty
            // 12.0 is labelled "s (12)", and with qty 1.0 it is labelled "s".
            val label = if (subQty > 1.0) "$s ($subQtyStr)" else s
            label to s
        }.distinct()

        // Picking a unit and pressing done both move focus on to HPP.
        val onSatuanImeNext = remember<() -> Unit> { { hppEditFocus.requestFocus() } }
        val onSatuanSelected = remember<() -> Unit> { { hppEditFocus.requestFocus() } }
        CustomExposedDropdown(
            value = currentSatuan,
            label = "Satuan",
            options = satuanPairs.map { it.first },
            onValueChange = onSatuanChange,
            focusRequester = satuanEditFocus,
            onSelected = onSatuanImeNext,
            onDone = onSatuanSelected,
            vibrationHint = "Satuan ukur item",
            moveFocusOnSelect = true,
            optionValues = satuanPairs.map { it.second }
        )

        Row(modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Hardware Enter moves focus on to the discount field
            val hppPreview = remember {
                { event: KeyEvent ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        discEditFocus.requestFocus()
                        true
                    } else {
                        false
                    }
                }
            }

            val onHppImeNext = remember { { scope: KeyboardActionScope -> focusDiscOnDone(discEditFocus,scope) } }
            CustomInput(
                value = hppValue,
                onValueChange = onHppValueChange,
                label = "HPP",
                modifier = Modifier.weight(1f).focusRequester(hppEditFocus).onPreviewKeyEvent(hppPreview),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = onHppImeNext),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                vibrationHint = "Harga pokok per satuan"
            )

            // This only sets the flag. The form is then swapped for the harga calculator on the
            // next composition.
            val onHargaClick = remember { { setCalcHargaShown(showCalcHarga, true) } }
            CustomOutlinedButton(
                text = "Hrg",
                onClick = onHargaClick,
                vibrationHint = "Kalkulator harga",
                modifier = Modifier.padding(top = 8.dp)
            )

            val onPpnClick = remember { { setCalcPPNShown(showCalcPPN, true) } }
            CustomOutlinedButton(
                text = "PPN",
                onClick = onPpnClick,
                vibrationHint = "Kalkulator PPN",
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Hardware Enter goes on to the lokasi field when there is a choice, otherwise saves
        val discPreview = remember(availableLokasiList, onSave) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                    // This must match the availableLokasiList.size > 1 check that renders the
                    // lokasi dropdown, and the one in focusLokasiOrSaveOnDone.
                    if (availableLokasiList.size > 1) {
                        lokasiEditFocus.requestFocus()
                    } else {
                        onSave()
                    }
                    // The Enter key is consumed on both paths, so it never reaches the text field
                    // itself.
                    true
                } else {
                    false
                }
            }
        }

        val onDiscImeNext = remember(availableLokasiList, onSave) { { scope: KeyboardActionScope -> focusLokasiOrSaveOnDone(availableLokasiList,lokasiEditFocus,onSave,scope) } }
        CustomInput(
            value = discountValue,
            onValueChange = onDiscountValueChange,
            label = "Potongan",
            modifier = Modifier.fillMaxWidth().focusRequester(discEditFocus).onPreviewKeyEvent(discPreview),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = onDiscImeNext),
            visualTransformation = ThousandSeparatorTransformation(),
            textAlign = TextAlign.End,
            vibrationHint = "Potongan harga per item"
        )

        if (availableLokasiList.size > 1) {
            // Choosing a lokasi is the last step, so selecting one saves the item.
            val onLokasiImeDone = remember(onSave) { { onSave() } }
            CustomExposedDropdown(
                value = currentLokasi,
                label = "Lokasi",
                options = availableLokasiList,
                onValueChange = onLokasiChange,
                focusRequester = lokasiEditFocus,
                onSelected = onLokasiImeDone,
                vibrationHint = "Lokasi penyimpanan",
                moveFocusOnSelect = true
            )
        }
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CustomOutlinedButton(
                text = "Batal",
                onClick = onClose,
                vibrationHint = "Batalkan edit",
                modifier = Modifier.padding(end = 8.dp)
            )
            CustomButton(
                text = "Simpan",
                onClick = onSave,
                modifier = Modifier,
                vibrationHint = "Simpan perubahan"
            )
        }
    }
}
