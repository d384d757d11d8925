package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatNumber

// Item input fields of the return form: the location, barcode, name, unit, quantity and
// price fields, and the add-item buttons, in wide or narrow layout.
@Composable
private fun ReturBeliInputSection(
    isWideScreen: Boolean,
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester
) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        val spacingSm = CommonUiDimens.spacingSm
        // Wide layout puts location, barcode and name in one row weighted 0.2, 0.6 and 1.4. The
        // narrow layout drops the name field and uses 0.35 and 1.
        if (isWideScreen) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingSm)
            ) {
                // The location picker appears only when more than one location exists. With zero
                // or one, the state keeps its current selectedLokasi and the barcode field takes
                // the freed width.
                if (state.listLokasi.size > 1) {
                    CustomExposedDropdown(
                        label = "Lok",
                        value = state.selectedLokasi,
                        options = state.listLokasi.map { it.kode },
                        onValueChange = viewModel::onLokasiChange,
                        modifier = Modifier.weight(0.2f),
                        fontSize = 14,
                        placeholder = "Pilih lokasi"
                    )
                }
                // Key events reach the view model before the text field handles them. IME Next
                // runs the barcode search instead of moving focus. The scanner button opens the
                // scanner first, then points focus back at this field.
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onKodeBrgChange,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                    placeholder = "Scan atau ketik barcode/nama barang",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { viewModel.onBarcodeSearch() }),
                    trailingIcon = {
                        IconButton(onClick = { onShowScanner(); viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Barcode) }) {
                            Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan QR")
                        }
                    }
                )
                // Display only: edits are ignored and it is blank while nothing is selected.
                CustomInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = {},
                    label = "Nama Barang",
                    readOnly = true,
                    modifier = Modifier.weight(1.4f),
                    placeholder = "Nama barang terpilih"
                )
            }
        } else {
            // This row uses a fixed 8.dp gap rather than spacingSm.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (state.listLokasi.size > 1) {
                    CustomExposedDropdown(
                        label = "Lok",
                        value = state.selectedLokasi,
                        options = state.listLokasi.map { it.kode },
                        onValueChange = viewModel::onLokasiChange,
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14,
                        placeholder = "Pilih lokasi"
                    )
                }
                // Same barcode field as the wide layout, sharing barcodeFocus; only one branch is
                // composed at a time, so the requester is attached once.
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onKodeBrgChange,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                    placeholder = "Scan atau ketik barcode/nama barang",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { viewModel.onBarcodeSearch() }),
                    trailingIcon = {
                        IconButton(onClick = { onShowScanner(); viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Barcode) }) {
                            Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan QR")
                        }
                    }
                )
            }
        }

        // Copied into a local val so the null check smart-casts it; the property of another object
        // can't be smart-cast. Everything below appears only once an item is selected.
        val selectedBarang = state.selectedBarang
        if (selectedBarang != null) {
            // Two parallel lists from the item's own unit and the multi-price entries: labels are
            // what the dropdown shows, values are passed alongside as optionValues.
            val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(selectedBarang.satuan, state.listMultiPrice)

            // The narrow layout has no name field in the top row, so the selected name is shown as
            // text here instead.
            if (!isWideScreen) {
                Text(
                    text = selectedBarang.nama ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            Spacer(modifier = Modifier.height(spacingSm))
            
            if (isWideScreen) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacingSm)
                ) {
                    // Both Enter and Done move focus to the quantity field, so a unit can be
                    // confirmed without touching the screen.
                    CustomExposedDropdown(
                        label = "Satuan",
                        value = state.satuan2 ?: "",
                        options = satuanLabels,
                        onValueChange = viewModel::onSatuanChange,
                        modifier = Modifier.weight(0.4f),
                        focusRequester = satuanFocus,
                        onEnter = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        onDone = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        placeholder = "Pilih satuan barang",
                        optionValues = satuanValues
                    )

                    // A quantity of 0.0 renders as an empty field, so the placeholder shows and a
                    // typed zero is indistinguishable from no input. Non-zero values are
                    // formatted, and the separator transformation only changes display.
                    CustomInput(
                        value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                        onValueChange = viewModel::onQtyChange,
                        label = "Qty",
                        modifier = Modifier.weight(0.3f).focusRequester(qtyFocus).onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                        placeholder = "Jumlah barang retur",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )

                    // IME Done here adds the item, ending the keyboard path: barcode, then unit,
                    // then Qty, then Harga, then add.
                    CustomInput(
                        value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                        onValueChange = viewModel::onHargaChange,
                        label = "Harga Retur",
                        modifier = Modifier.weight(0.5f).focusRequester(hargaFocus).onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                        placeholder = "Harga retur per satuan",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )

                    // Never shows a loading state; the add action gets no progress feedback here.
                    CustomButton(
                        text = "TAMBAH",
                        onClick = { viewModel.addItem() },
                        modifier = Modifier.height(56.dp).padding(top = 8.dp),
                        icon = Icons.Default.AddCircle,
                        contentDescription = "Tambah item ke keranjang",
                        isLoading = false
                    )
                }
            } else {
                // Narrow layout splits into two rows: unit with quantity, then price with a
                // compact add button.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacingSm)
                ) {
                    CustomExposedDropdown(
                        label = "Satuan",
                        value = state.satuan2 ?: "",
                        options = satuanLabels,
                        onValueChange = viewModel::onSatuanChange,
                        modifier = Modifier.weight(1f),
                        focusRequester = satuanFocus,
                        onEnter = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        onDone = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        placeholder = "Pilih satuan barang",
                        optionValues = satuanValues
                    )

                    // Same rule as the wide layout: 0.0 shows as empty so the placeholder appears.
                    CustomInput(
                        value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                        onValueChange = viewModel::onQtyChange,
                        label = "Qty",
                        modifier = Modifier.weight(0.7f).focusRequester(qtyFocus).onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                        placeholder = "Jumlah barang retur",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                }

                Spacer(modifier = Modifier.height(spacingSm))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacingSm)
                ) {
                    // Done adds the item, same as the wide layout.
                    CustomInput(
                        value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                        onValueChange = viewModel::onHargaChange,
                        label = "Harga Retur",
                        modifier = Modifier.weight(1f).focusRequester(hargaFocus).onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                        placeholder = "Harga retur per satuan",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )

                    // Narrow counterpart of TAMBAH, with the same addItem action and a 48.dp
                    // target.
                    CustomIconButton(
                        icon = Icons.Default.AddCircle,
                        onClick = { viewModel.addItem() },
                        contentDescription = "Tambah",
                        containerColor = MaterialTheme.colorScheme.primary,
                        size = 48.dp,
                        tooltip = "Tambah item ke keranjang"
                    )
                }
            }
        }
    }
}
