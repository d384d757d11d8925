package snr.keikopos.feature.transaksi.returjual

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
import snr.keikopos.global.CustomCard
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatNumber

// Input section of the return-sale screen: location, barcode, item name, unit,
// quantity and price fields, laid out in a wide or compact arrangement.
@Composable
fun ReturJualInputSection(
    modifier: Modifier = Modifier,
    viewModel: ReturJualViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    isWideScreen: Boolean
) {
    // Every field below is read from this one state value, so both layouts render from the same
    // state.
    val state = viewModel.uiState

    CustomCard(modifier = modifier) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            // The two branches need different handlers. Wide rows call the plain preview-key and
            // IME handlers, and compact rows call the *Compact variants. Only one branch composes
            // at a time, so each focus requester is attached to one field.
            if (isWideScreen) {
                // Desktop / Tablet Layout
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The location picker appears only when there are two or more locations. With
                    // zero or one location it is not shown, and selectedLokasi keeps whatever
                    // value the view model holds.
                    if (state.listLokasi.size > 1) {
                        CustomExposedDropdown(
                            selectedValue = state.selectedLokasi,
                            onSelected = viewModel::onLokasiSelected,
                            options = state.listLokasi.map { it.kode },
                            label = "Lok",
                            modifier = Modifier.weight(0.2f),
                            fontSize = 14,
                            placeholder = "Pilih lokasi"
                        )
                    }
                    // barcodeFocus is attached here and in the compact field. Because only one
                    // layout is composed, the requester always targets a single node.
                    CustomInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::onKodeBrgChanged,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(0.6f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodePreviewKey),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { barcodeImeAction(viewModel, this) }),
                        trailingIcon = { barcodeTrailingIcon(onShowScanner, viewModel) },
                        placeholder = "Scan atau ketik barcode/nama barang"
                    )
                    // This field is read-only and shows an empty string while nothing is selected.
                    // The compact layout omits it and shows the name as bold text under the row
                    // instead.
                    CustomInput(
                        value = state.selectedBarang?.nama ?: "",
                        onValueChange = ::namaBarangChanged,
                        label = "Nama Barang",
                        modifier = Modifier.weight(1.4f),
                        readOnly = true,
                        placeholder = "Nama barang terpilih"
                    )
                }
            } else {
                // MOBILE (Phone): Kolom Barcode dipenuhi (weight(1f)), Lok ramping (weight(0.35f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This has the same rule as the wide layout: no picker unless there are at
                    // least two locations. Here the picker gets a weight of 0.35 against the
                    // barcode field's 1.
                    if (state.listLokasi.size > 1) {
                        CustomExposedDropdown(
                            selectedValue = state.selectedLokasi,
                            onSelected = viewModel::onLokasiSelected,
                            options = state.listLokasi.map { it.kode },
                            label = "Lok",
                            modifier = Modifier.weight(0.35f),
                            fontSize = 14,
                            placeholder = "Pilih lokasi"
                        )
                    }
                    CustomInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::onKodeBrgChanged,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodePreviewKeyCompact),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { barcodeImeActionCompact(viewModel, this) }),
                        trailingIcon = { barcodeTrailingIconCompact(onShowScanner, viewModel) },
                        placeholder = "Scan atau ketik barcode/nama barang"
                    )
                }
            }

            // The unit, quantity, price and add controls exist only after an item is chosen.
            // Inside this block selectedBarang is used without further null checks.
            if (state.selectedBarang != null) {
                // Labels and values come back as a pair built from the item's main unit plus the
                // multi-price list. They are handed to the dropdown together, so their order must
                // match.
                val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(
                    kodeSatuanUtama = state.selectedBarang.satuan,
                    listMultiPrice = state.listMultiPrice
                )
                // On wide screens the name is already shown in the read-only field, so it is
                // printed here only for the compact layout.
                if (!isWideScreen) {
                    Text(
                        text = state.selectedBarang.nama ?: "",
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                if (isWideScreen) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null satuan2 is shown as an empty selection. Both onNext and onDismiss
                        // move focus to Qty, so closing the list without picking still advances.
                        CustomExposedDropdown(
                            selectedValue = state.satuan2 ?: "",
                            onSelected = viewModel::onSatuanSelected,
                            options = satuanLabels,
                            values = satuanValues,
                            label = "Satuan",
                            modifier = Modifier.weight(0.4f),
                            focusRequester = satuanFocus,
                            onNext = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            onDismiss = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            placeholder = "Pilih satuan barang"
                        )
                        // A quantity of 0.0 is rendered as an empty field so the placeholder
                        // shows. As a result, typing 0 leaves the field looking blank.
                        CustomInput(
                            value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                            onValueChange = { qtyChanged(viewModel, it) },
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.3f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyPreviewKey),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { qtyImeAction(viewModel, this) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            placeholder = "Jumlah barang retur"
                        )
                        // A price of 0.0 is likewise shown empty. This field uses the Done action
                        // rather than Next, which ends the satuan → qty → harga focus chain.
                        CustomInput(
                            value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                            onValueChange = { hargaChanged(viewModel, it) },
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(0.5f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaPreviewKey),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { hargaImeDone(viewModel, this) }),
                            isPassword = false,
                            textAlign = TextAlign.End,
                            placeholder = "Harga retur per satuan"
                        )
                        // Height is applied before the padding, so the 56dp slot holds a 48dp
                        // button pushed 8dp down. For example, 56 − 8 = 48.
                        CustomButton(
                            text = "TAMBAH",
                            onClick = { viewModel.addItem() },
                            icon = Icons.Default.AddCircle,
                            placeholder = "Tambah item ke keranjang",
                            fullWidth = false,
                            modifier = Modifier
                                .height(56.dp)
                                .padding(top = 8.dp)
                        )
                    }
                } else {
                    // MOBILE (Phone): Kolom 1 (Satuan & Qty) & Kolom 2 (Harga)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The compact unit dropdown shares the satuanFocus requester and the same
                        // Qty focus moves as the wide layout.
                        CustomExposedDropdown(
                            selectedValue = state.satuan2 ?: "",
                            onSelected = viewModel::onSatuanSelected,
                            options = satuanLabels,
                            values = satuanValues,
                            label = "Satuan",
                            modifier = Modifier.weight(1f),
                            focusRequester = satuanFocus,
                            onNext = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            onDismiss = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            placeholder = "Pilih satuan barang"
                        )
                        // The compact quantity field routes input, keys and IME Next through the
                        // *Compact handlers. The 0.0 → empty display rule still applies.
                        CustomInput(
                            value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                            onValueChange = { qtyChangedCompact(viewModel, it) },
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.7f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyPreviewKeyCompact),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { qtyImeActionCompact(viewModel, this) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            placeholder = "Jumlah barang retur"
                        )
                    }

                    // Mobile Row: Harga Retur + Tombol Tambah (48dp)

                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    // On phones the price and add control go on their own second row. The add
                    // control is an icon-only 48dp button instead of the labelled wide-screen
                    // button.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The compact price field uses the same zero-as-empty display as the wide
                        // one. It ends the focus chain with Done, handled by hargaImeDoneCompact.
                        CustomInput(
                            value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                            onValueChange = { hargaChangedCompact(viewModel, it) },
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaPreviewKeyCompact),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { hargaImeDoneCompact(viewModel, this) }),
                            isPassword = false,
                            textAlign = TextAlign.End,
                            placeholder = "Harga retur per satuan"
                        )

                        // This button calls the same addItem as the wide TAMBAH button, so both
                        // layouts add items identically.
                        CustomIconButton(
                            onClick = { viewModel.addItem() },
                            icon = Icons.Default.AddCircle,
                            contentDescription = "Tambah",
                            tint = MaterialTheme.colorScheme.primary,
                            size = 48.dp,
                            placeholder = "Tambah item ke keranjang"
                        )
                    }
                }
            }
        }
    }
}
