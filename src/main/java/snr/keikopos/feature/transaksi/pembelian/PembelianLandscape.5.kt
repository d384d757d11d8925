package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatInputNumber

// Lays out the lokasi, barcode, name, quantity, unit, and price inputs.
@Composable
private fun PembelianLandscapeBody(
    state: PembelianState,
    viewModel: PembelianViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    satuanFocus: FocusRequester,
    hppFocus: FocusRequester,
    onShowScanner: () -> Unit,
    onShowCalcHarga: () -> Unit,
    onShowCalcPPN: () -> Unit
) {
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Masukan barcode (lebih lebar) & Nama (proporsi letak) ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dropdown lokasi (hanya jika multi-lokasi)
            if (state.listLokasi.size > 1) {
                // The location picker appears only when more than one location exists. With zero
                // or one there is nothing to choose, and the row weights become 0.5 to 1.5 (1:3)
                // instead of 0.2, 0.5 and 1.5.
                CustomExposedDropdown(
                    value = state.selectedLokasi,
                    label = "Lok",
                    options = state.listLokasi.map { it.kode },
                    onValueChange = viewModel::onLokasiChange,
                    modifier = Modifier.weight(0.2f),
                    contentDescription = "Pilih lokasi gudang"
                )
            }

            // onPreviewKeyEvent gives the view model each key before the text field handles it.
            // The soft keyboard's Search action goes through onBarcodeKeyAction instead.
            CustomInput(
                value = state.inputKodeBrg,
                onValueChange = viewModel::onKodeBrgChange,
                label = "Barcode / Nama (F5)",
                modifier = Modifier
                    .weight(0.5f)
                    .focusRequester(barcodeFocus)
                    .onPreviewKeyEvent(viewModel::onBarcodePreviewKey),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = { onBarcodeKeyAction(viewModel, this) }
                ),
                trailingIcon = {
                    BarcodeTrailingIcon(
                        onShowScanner = onShowScanner,
                        viewModel = viewModel
                    )
                },
                contentDescription = "Scan atau ketik barcode/nama barang",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1.5f)
            ) {
                // The name is display-only and empty until an item is selected. readOnly keeps
                // typing from reaching onNamaBarangChange.
                CustomInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = { onNamaBarangChange(it) },
                    label = "Nama Barang",
                    readOnly = true,
                    trailingIcon = {
                        NamaBarangTrailingIcon(
                            viewModel = viewModel
                        )
                    },
                    modifier = Modifier.weight(1f),
                    contentDescription = "Nama barang terpilih"
                )
            }
        }

        // ── Row 2: Qty + Satuan + HPP ──
        if (state.selectedBarang != null) {
            // The quantity, unit and price row exists only once an item is selected. Hiding it
            // also removes the qty, satuan and HPP focus targets until then.
            Column(
                modifier = Modifier.padding(top = CommonUiDimens.spacingSm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A quantity of 0.0 is shown as an empty field rather than "0", so a typed
                    // zero also displays as blank. ThousandSeparatorTransformation only changes
                    // what is drawn, not the text passed to onQtyChange.
                    CustomInput(
                        value = if (state.inputQty == 0.0) "" else state.inputQty.formatInputNumber(),
                        onValueChange = { viewModel.onQtyChange(it) },
                        label = "Qty",
                        modifier = Modifier
                            .weight(0.5f)
                            .focusRequester(qtyFocus)
                            .onPreviewKeyEvent { onQtyPreviewKey(state, viewModel, it) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { onQtyKeyAction(state, viewModel, this) }
                        ),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        contentDescription = "Jumlah quantity"
                    )

                    // Labels and values come back as a matched pair, and the dropdown below takes
                    // them as options and options2, so the two lists must keep the same order and
                    // length. Reading selectedBarang.satuan directly relies on the non-null check
                    // around this block.
                    val (satuanLabels, satuanValues) =
                        buildSatuanDropdownOptions(
                            primary = state.selectedBarang.satuan,
                            multiPrices = state.listMultiPrice
                        )
                    // A null satuan2 shows as an empty selection. Both Next and Done send focus to
                    // HPP, so leaving the unit picker always leads to the price field.
                    CustomExposedDropdown(
                        value = state.satuan2 ?: "",
                        label = "Satuan",
                        options = satuanLabels,
                        onValueChange = { onSatuanChange(viewModel, it)},
                        modifier = Modifier.weight(0.5f),
                        contentDescription = "Pilih satuan barang",
                        options2 = satuanValues,
                        focusRequester = satuanFocus,
                        onNextKeyAction = { viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP) },
                        onDoneKeyAction = { viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP) },
                    )

                    // The weights 0.5, 0.5 and 1 give Qty and Satuan a quarter of the row each and
                    // HPP, with its icons, half.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.weight(1f)
                    ) {
                        // As with Qty, an HPP of 0.0 is shown empty. ImeAction.Done makes this the
                        // last field in the entry sequence, and its action goes through
                        // onHppKeyAction.
                        CustomInput(
                            value = if (state.inputHPP == 0.0) "" else state.inputHPP.formatInputNumber(),
                            onValueChange = { viewModel.onHppChange(it) },
                            label = "HPP",
                            trailingIcon = {
                                HppTrailingIcon(
                                    onShowCalcHarga = onShowCalcHarga,
                                    onShowCalcPPN = onShowCalcPPN,
                                    disMargin = viewModel.disMargin,
                                    disPPN = viewModel.disPPN
                                )
                            },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(hppFocus)
                                .onPreviewKeyEvent { onHppPreviewKey(viewModel, it) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = { onHppKeyAction(viewModel, this) }
                            ),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            contentDescription = "Harga Pokok Penjualan"
                        )
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(top = 8.dp)
                        ) {
                        }
                    }
                }
            }
        }
    }
}
