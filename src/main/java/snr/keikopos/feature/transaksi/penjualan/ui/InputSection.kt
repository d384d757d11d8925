/*
 * Renders the sales entry fields for one PenjualanState and sends every edit, focus change and
 * keyboard action to PenjualanViewModel extension functions. Wide screens get one weighted Row.
 * Narrow screens get a Column with a search row, a quantity and satuan row, a harga and discount
 * row, and a full-width add button. Focus moves forward from code to qty, satuan, harga and
 * discount, and ends in addItemToCart. Steps are skipped according to availableSatuan,
 * manualPrice, flexiblePrice, availableHargaOptions and autoDisc. The caller creates the
 * FocusRequesters, and each one must be attached to a composed field before requestFocus is called
 * on it. The private helpers below express the same keyboard and focus decisions as standalone
 * functions and classes, with some differences noted at each one.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.feature.transaksi.penjualan.openFindBarang
import snr.keikopos.feature.transaksi.penjualan.onDiscFocusChanged
import snr.keikopos.feature.transaksi.penjualan.onHargaFocusChanged
import snr.keikopos.feature.transaksi.penjualan.onQtyFocusChanged
import snr.keikopos.feature.transaksi.penjualan.onKodeFocusChanged
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.addFromKodeInput
import snr.keikopos.feature.transaksi.penjualan.addItemToCart
import snr.keikopos.feature.transaksi.penjualan.onHargaInputChange
import snr.keikopos.feature.transaksi.penjualan.onItemDiscInputChange
import snr.keikopos.feature.transaksi.penjualan.onKodeInputChange
import snr.keikopos.feature.transaksi.penjualan.onLokasiChange
import snr.keikopos.feature.transaksi.penjualan.onQtyInputChange
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatThousandSeparator
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusState
import snr.keikopos.feature.transaksi.penjualan.onHargaOptionSelected
import snr.keikopos.feature.transaksi.penjualan.onSatuanChange
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget

/**
 * Stateless composable: every shown value comes from state and every change goes through
 * viewModel. The keyboard and dropdown lambdas capture the state of the composition that built
 * them. They therefore read the flags as of the last recomposition, not any update made by a call
 * inside the same lambda.
 */
@Composable
fun PenjualanInputSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isWideScreen: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    onShowScanner: () -> Unit
) {
    // Both layouts attach the same focus requesters to the same fields, so the focus chain is the
    // same and only placement and weights change. In the wide Row, the weights (0.30, 1.2, 0.4,
    // 0.6, 0.6, 0.5) split the width after spacing, and the add icon button takes its fixed 56 dp.
    if (isWideScreen) {
        // Layout Horizontal
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The location dropdown appears only when there are at least two locations. With zero
            // or one there is nothing to choose, and selectedLokasi is not touched here.
            if (state.availableLokasi.size > 1) {
                CustomExposedDropdown(
                    value = state.selectedLokasi,
                    label = "Lok",
                    options = state.availableLokasi,
                    onValueChange = { viewModel.onLokasiChange(it) },
                    modifier = Modifier.weight(0.30f),
                    fontSize = 14
                )
            }

            // Field dibuat ulang setiap kali kodeInputRefresh berubah
            key(state.kodeInputRefresh) {
                // Because this field sits inside key(state.kodeInputRefresh), any change to that
                // value disposes the field and composes a new one, dropping whatever CustomInput
                // remembers internally. kodeFocusRequester is then attached to the new instance.
                // In Done, an empty code with items in the cart moves to the cash field; otherwise
                // the code is looked up. For example, kodeInput "" with 3 cart items focuses cash,
                // while kodeInput "" with an empty cart still calls addFromKodeInput.
                CustomInput(
                    value = state.kodeInput,
                    onValueChange = { viewModel.onKodeInputChange(it) },
                    label = "Scan Barcode / Cari (F5)",
                    modifier = Modifier.weight(1.2f).focusRequester(kodeFocusRequester),
                    fontSize = 16,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                                // cashFocusRequester belongs to a field outside this section,
                                // which must be composed for this request to land.
                                cashFocusRequester.requestFocus()
                            } else {
                                viewModel.addFromKodeInput()
                            }
                        }
                    ),
                    trailingIcon = {
                        Row {
                            // The search icon always runs the lookup. Unlike the Done key, it
                            // never checks for an empty code and never jumps to cash.
                            CustomIconButton(
                                icon = Icons.Outlined.Search,
                                onClick = { viewModel.addFromKodeInput() },
                                contentDescription = "Cari"
                            )
                            // The scanner callback is passed through unchanged, so the caller
                            // decides what opens.
                            CustomIconButton(
                                icon = Icons.Outlined.QrCodeScanner,
                                onClick = onShowScanner,
                                contentDescription = "Scan Barcode"
                            )
                        }
                    },
                    onFocusChanged = { viewModel.onKodeFocusChanged(it.isFocused) }
                )
            }

            // Next picks the first applicable target. It goes to satuan if any satuan exist; else
            // to harga if the price is manual or a flexible option list exists; else to the
            // discount field if autoDisc is off; else it adds the item at once. Example: no
            // satuan, manualPrice false, flexiblePrice true with two options leads to harga. The
            // same flags with no options and autoDisc true add directly.
            // ThousandSeparatorTransformation only changes what is displayed; qtyInput keeps the
            // raw typed text.
            CustomInput(
                value = state.qtyInput,
                onValueChange = { viewModel.onQtyInputChange(it) },
                label = "Jumlah",
                modifier = Modifier.weight(0.4f).focusRequester(qtyFocusRequester),
                fontSize = 16,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = {
                    if (state.availableSatuan.isNotEmpty()) satuanFocusRequester.requestFocus()
                    else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) hargaFocusRequester.requestFocus()
                    else if (!state.autoDisc) discFocusRequester.requestFocus()
                    else viewModel.addItemToCart()
                }),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                onFocusChanged = { viewModel.onQtyFocusChanged(it.isFocused) },
                contentDescription = " Input Kuantiti"
            )

            // The pair is built from the active barang's satuan (null when no barang is active)
            // and availableSatuan. It is passed as parallel lists: labels to show and optionValues
            // beside them, so both lists must keep the same order and length.
            val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(state.activeBarang?.satuan, state.availableSatuan)
            // On Done, the code-field rule comes first: an empty code with a non-empty cart jumps
            // to cash. Otherwise the code is looked up again, and then autoQty adds at once. A
            // fixed price (not manual, and no flexible options) goes to discount or adds,
            // depending on autoDisc. Any other case goes to harga. The harga condition is the
            // exact negation of the fixed-price test, matching the qty field's rule for focusing
            // harga.
            CustomExposedDropdown(
                value = state.selectedSatuan,
                label = "Satuan",
                options = satuanLabels,
                onValueChange = { viewModel.onSatuanChange(it) },
                modifier = Modifier.weight(0.6f),
                focusRequester = satuanFocusRequester,
                onDone = {
                    if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                        cashFocusRequester.requestFocus()
                    } else {
                        viewModel.addFromKodeInput()
                        if (state.autoQty) {
                            viewModel.addItemToCart()
                        } else if (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) {
                            if (!state.autoDisc) {
                                discFocusRequester.requestFocus()
                            } else {
                                viewModel.addItemToCart()
                            }
                        } else {
                            hargaFocusRequester.requestFocus()
                        }
                    }
                },
                optionValues = satuanValues
            )

            // The dropdown is used only for a flexible, non-manual price that has options.
            // manualPrice takes precedence over flexiblePrice, so a manual price always gets the
            // editable text field below.
            val showMod = state.flexiblePrice && !state.manualPrice && state.availableHargaOptions.isNotEmpty()
            if (showMod) {
                // The shown value is selectedHargaLabel when it is not blank. Otherwise hargaInput
                // is parsed and formatted, and an empty or non-numeric hargaInput is shown as the
                // format of 0.0. Example: a blank label with hargaInput "15000" shows the
                // formatted 15000.
                val hargaDropdownSelected = state.selectedHargaLabel
                    .ifBlank { formatThousandSeparator(state.hargaInput.toDoubleOrNull() ?: 0.0) }
                // Each option reads "label — formatted price". The selection handler rebuilds the
                // same string to find the chosen index, so both places must use an identical
                // format. Two options with the same label and price give equal strings, and
                // indexOfFirst resolves them to the first one.
                val hargaDropdownOpts = state.availableHargaOptions.map { (label, price) ->
                    "$label — ${formatThousandSeparator(price)}"
                }

                CustomExposedDropdown(
                    value = hargaDropdownSelected,
                    label = "Harga",
                    options = hargaDropdownOpts,
                    onValueChange = { selectedStr ->
                        val idx = state.availableHargaOptions.indexOfFirst { (label, price) ->
                            "$label — ${formatThousandSeparator(price)}" == selectedStr
                        }
                        if (idx >= 0) {
                            // Only a string that matches an option is forwarded as its label and
                            // price pair; any other string is ignored.
                            val (label, price) = state.availableHargaOptions[idx]
                            viewModel.onHargaOptionSelected(label, price)
                        }
                    },
                    modifier = Modifier.weight(0.6f).focusRequester(hargaFocusRequester),
                    fontSize = 16,
                    focusRequester = hargaFocusRequester,
                    onDone = {
                        if (!state.autoDisc) {
                            discFocusRequester.requestFocus()
                        } else {
                            viewModel.addItemToCart()
                        }
                    },
                    contentDescription = "Harga Jual"
                )
            } else {
                // This text field is editable only when manualPrice is on, and it gets a faint
                // grey background otherwise. In both cases it shows state.hargaInput and reports
                // focus to the view model.
                CustomInput(
                    value = state.hargaInput,
                    onValueChange = { viewModel.onHargaInputChange(it) },
                    label = "Harga",
                    modifier = Modifier.weight(0.6f).focusRequester(hargaFocusRequester),
                    fontSize = 16,
                    readOnly = !state.manualPrice,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        // Hanya berpindah ke diskon manual jika autoDisc mati.
                        // Jika autoDisc nyala, field diskon tidak ditampilkan, maka item langsung ditambahkan ke keranjang.
                        if (!state.autoDisc) {
                            discFocusRequester.requestFocus()
                        } else {
                            viewModel.addItemToCart()
                        }
                    }),
                    selectAllOnFocus = false,
                    textAlign = TextAlign.End,
                    backgroundColor = if (!state.manualPrice) Color.LightGray.copy(alpha = 0.2f) else Color.Transparent,
                    onFocusChanged = { viewModel.onHargaFocusChanged(it.isFocused) },
                    contentDescription = "Harga Jual"
                )
            }

            // The discount field is composed only while autoDisc is off. That is why every
            // discFocusRequester.requestFocus in this file sits behind a !state.autoDisc check.
            if (!state.autoDisc) {
                CustomInput(
                    value = state.itemDiscInput,
                    onValueChange = { viewModel.onItemDiscInputChange(it) },
                    label = "Potongan",
                    modifier = Modifier.weight(0.5f).focusRequester(discFocusRequester),
                    fontSize = 16,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { viewModel.addItemToCart() }),
                    selectAllOnFocus = false,
                    textAlign = TextAlign.End,
                    onFocusChanged = { viewModel.onDiscFocusChanged(it.isFocused) },
                    contentDescription = "Potongan / Diskon Penjualan"
                )
            }

            // The add button calls the same addItemToCart that ends the keyboard chain, whichever
            // field currently holds focus.
            CustomIconButton(
                icon = Icons.Outlined.AddCircle,
                onClick = { viewModel.addItemToCart() },
                modifier = Modifier.padding(top = 8.dp),
                contentDescription = "Tambah Ke Keranjang",
                size = 56.dp,
                tooltip = "Tambah Item ke keranjang"
            )
        }
    } else {
        // Layout Vertikal
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Baris 1: Pencarian
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same rule as the wide layout applies: the location choice appears only with
                // two or more locations. Here it shares the first row with the code field at
                // weights 0.35 to 1.0.
                if (state.availableLokasi.size > 1) {
                    CustomExposedDropdown(
                        value = state.selectedLokasi,
                        label = "Lok",
                        options = state.availableLokasi,
                        onValueChange = { viewModel.onLokasiChange(it) },
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14
                    )
                }
                // Field dibuat ulang setiap kali kodeInputRefresh berubah
                key(state.kodeInputRefresh) {
                    // This is recreated on each kodeInputRefresh change and uses the same Done
                    // rule as the wide code field: empty code with items in the cart goes to cash,
                    // otherwise the code is looked up.
                    CustomInput(
                        value = state.kodeInput,
                        onValueChange = { viewModel.onKodeInputChange(it) },
                        label = "Scan Barcode / Cari (F5)",
                        modifier = Modifier.weight(1.0f).focusRequester(kodeFocusRequester),
                        fontSize = 16,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                                    cashFocusRequester.requestFocus()
                                } else {
                                    viewModel.addFromKodeInput()
                                }
                            }
                        ),
                        trailingIcon = {
                            Row {
                                CustomIconButton(
                                    icon = Icons.Outlined.Search,
                                    onClick = { viewModel.addFromKodeInput() },
                                    contentDescription = "Cari"
                                )
                                CustomIconButton(
                                    icon = Icons.Outlined.QrCodeScanner,
                                    onClick = onShowScanner,
                                    contentDescription = "Scan Barcode"
                                )
                            }
                        },
                        onFocusChanged = { viewModel.onKodeFocusChanged(it.isFocused) }
                    )
                }
            }

            // Baris 2: Jumlah dan Satuan
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Jumlah
                CustomInput(
                    value = state.qtyInput,
                    onValueChange = { viewModel.onQtyInputChange(it) },
                    label = "Jumlah",
                    modifier = Modifier.weight(1.0f).focusRequester(qtyFocusRequester),
                    fontSize = 16,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        if (state.availableSatuan.isNotEmpty()) satuanFocusRequester.requestFocus()
                        else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) hargaFocusRequester.requestFocus()
                        else if (!state.autoDisc) discFocusRequester.requestFocus()
                        else viewModel.addItemToCart()
                    }),
                    visualTransformation = ThousandSeparatorTransformation(),
                    textAlign = TextAlign.End,
                    onFocusChanged = { viewModel.onQtyFocusChanged(it.isFocused) }
                )

                // Satuan
                val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(state.activeBarang?.satuan, state.availableSatuan)
                // This uses the same Done sequence as the wide satuan dropdown: the cash check, a
                // fresh lookup, then autoQty, fixed-price, or harga focus.
                CustomExposedDropdown(
                    value = state.selectedSatuan,
                    label = "Satuan",
                    options = satuanLabels,
                    onValueChange = { viewModel.onSatuanChange(it) },
                    modifier = Modifier.weight(1.0f),
                    fontSize = 16,
                    focusRequester = satuanFocusRequester,
                    onDone = {
                        if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                            cashFocusRequester.requestFocus()
                        } else {
                            viewModel.addFromKodeInput()
                            if (state.autoQty) {
                                viewModel.addItemToCart()
                            } else if (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) {
                                if (!state.autoDisc) {
                                    discFocusRequester.requestFocus()
                                } else {
                                    viewModel.addItemToCart()
                                }
                            } else {
                                hargaFocusRequester.requestFocus()
                            }
                        }
                    },
                    optionValues = satuanValues
                )
            }

            // Baris 3: Harga dan Diskon
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Harga
                val showMod = state.flexiblePrice && !state.manualPrice && state.availableHargaOptions.isNotEmpty()
                // This uses the same showMod test as the wide layout, so a manual price always
                // gets the text field, even when options exist.
                if (showMod) {
                    val hargaDropdownSelected = state.selectedHargaLabel
                        .ifBlank { formatThousandSeparator(state.hargaInput.toDoubleOrNull() ?: 0.0) }
                    val hargaDropdownOpts = state.availableHargaOptions.map { (label, price) ->
                        "$label — ${formatThousandSeparator(price)}"
                    }

                    CustomExposedDropdown(
                        value = hargaDropdownSelected,
                        label = "Harga",
                        options = hargaDropdownOpts,
                        onValueChange = { selectedStr ->
                            val idx = state.availableHargaOptions.indexOfFirst { (label, price) ->
                                "$label — ${formatThousandSeparator(price)}" == selectedStr
                            }
                            if (idx >= 0) {
                                val (label, price) = state.availableHargaOptions[idx]
                                viewModel.onHargaOptionSelected(label, price)
                            }
                        },
                        modifier = Modifier.weight(1.0f).focusRequester(hargaFocusRequester),
                        fontSize = 16,
                        focusRequester = hargaFocusRequester,
                        onDone = {
                            if (!state.autoDisc) {
                                discFocusRequester.requestFocus()
                            } else {
                                viewModel.addItemToCart()
                            }
                        }
                    )
                } else {
                    // This is read-only unless manualPrice is on. Its Done key adds directly when
                    // autoDisc is on, because there is then no discount field to move to.
                    CustomInput(
                        value = state.hargaInput,
                        onValueChange = { viewModel.onHargaInputChange(it) },
                        label = "Harga",
                        modifier = Modifier.weight(1.0f).focusRequester(hargaFocusRequester),
                        fontSize = 16,
                        readOnly = !state.manualPrice,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            // Hanya berpindah ke diskon manual jika autoDisc mati.
                            if (!state.autoDisc) {
                                discFocusRequester.requestFocus()
                            } else {
                                viewModel.addItemToCart()
                            }
                        }),
                        selectAllOnFocus = false,
                        textAlign = TextAlign.End,
                        backgroundColor = if (!state.manualPrice) Color.LightGray.copy(alpha = 0.2f) else Color.Transparent,
                        onFocusChanged = { viewModel.onHargaFocusChanged(it.isFocused) }
                    )
                }

                // Diskon
                // Diskon tidak ditampilkan jika state.autoDisc aktif
                if (!state.autoDisc) {
                    // Quantity, satuan, harga and discount all use weight 1.0 here, so the visible
                    // fields in each row share the width equally.
                    CustomInput(
                        value = state.itemDiscInput,
                        onValueChange = { viewModel.onItemDiscInputChange(it) },
                        label = "Potongan",
                        modifier = Modifier.weight(1.0f).focusRequester(discFocusRequester),
                        fontSize = 16,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItemToCart() }),
                        selectAllOnFocus = false,
                        textAlign = TextAlign.End,
                        onFocusChanged = { viewModel.onDiscFocusChanged(it.isFocused) }
                    )
                }
            }

            // The full-width button replaces the wide layout's icon button and performs the same
            // add.
            CustomButton(
                text = "TAMBAH ITEM",
                onClick = { viewModel.addItemToCart() },
                modifier = Modifier.fillMaxWidth().height(48.dp)
            )
        }
    }
}

// Keyboard and focus handlers for the sales input fields, and the row with the scan and search buttons.

@Composable
internal fun scan_and_search_buttons(onShowScanner: () -> Unit, viewModel: PenjualanViewModel) {
    // This builds a scan and search row. Unlike the icons inside the code field, its search button
    // calls openFindBarang instead of looking up the typed code.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )
        // remember(viewModel) keeps the same function reference across recompositions, so onClick
        // stays stable until a different viewModel is passed.
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = remember(viewModel) { viewModel::openFindBarang },
            contentDescription = "Cari",
            tooltip = "Cari barang"
        )
    }
}

/**
 * Holds the code field's Done rule as an object. handle is a member extension on
 * KeyboardActionScope, so it can only be called with both this instance and a scope as receivers,
 * for example inside with(action). The state is fixed at construction, so a fresh instance is
 * needed to see newer state.
 */
private class KodeImeActionKeyboardAction(
    private val state: PenjualanState,
    private val cashFocusRequester: FocusRequester,
    private val viewModel: PenjualanViewModel
) {
    fun KeyboardActionScope.handle() {
        // An empty code with items in the cart moves on to the cash field
        if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
            cashFocusRequester.requestFocus()
        } else {
            viewModel.addFromKodeInput()
        }
    }
}

/**
 * Reports only gaining focus. Losing focus does nothing, so the focus target stays at the last
 * field that was focused.
 */
private fun onKodeFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
    }
}

/**
 * Similar to the qty Next rule above, with one difference. Satuan gets focus only when options
 * exist and none is selected yet. Example: if availableSatuan is non-empty and selectedSatuan is
 * already set, it skips to harga, discount or add by the usual flags.
 */
private class QtyImeActionKeyboardAction(
    private val state: PenjualanState,
    private val satuanFocusRequester: FocusRequester,
    private val hargaFocusRequester: FocusRequester,
    private val discFocusRequester: FocusRequester,
    private val viewModel: PenjualanViewModel
) {
    fun KeyboardActionScope.handle() {
        if (state.availableSatuan.isNotEmpty() && state.selectedSatuan.isBlank()) {
            satuanFocusRequester.requestFocus()
        } else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
            hargaFocusRequester.requestFocus()
        } else if (!state.autoDisc) {
            discFocusRequester.requestFocus()
        } else {
            viewModel.addItemToCart()
        }
    }
}

/**
 * This follows the same focus-gain-only rule as the code field, recording Qty as the target.
 */
private fun onQtyFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        viewModel.updateFocusTarget(PenjualanState.FocusTarget.Qty)
    }
}

/**
 * Sends the new satuan first and then reruns the code lookup, so the lookup is called after the
 * satuan change has been passed to the view model.
 */
private fun onSatuanSelected(viewModel: PenjualanViewModel, satuan: String) {
    viewModel.onSatuanChange(satuan)
    viewModel.addFromKodeInput()
}

private fun onHargaOptionChosen(state: PenjualanState, viewModel: PenjualanViewModel, selected: String) {
    // The dropdown shows each option as "<name> — <formatted price>"
    val matched = state.availableHargaOptions.firstOrNull {
        "${it.first} \u2014 ${formatThousandSeparator(it.second)}" == selected
    }
    if (matched != null) {
        viewModel.onHargaOptionSelected(matched.first, matched.second.toDouble())
    }
}

/**
 * This is the harga Done rule as an object: go to discount when autoDisc is off, otherwise add to
 * the cart.
 */
private class HargaImeActionKeyboardAction(
    private val state: PenjualanState,
    private val discFocusRequester: FocusRequester,
    private val viewModel: PenjualanViewModel
) {
    fun KeyboardActionScope.handle() {
        if (!state.autoDisc) {
            discFocusRequester.requestFocus()
        } else {
            viewModel.addItemToCart()
        }
    }
}

/**
 * Records Harga as the target on focus gain only.
 */
private fun onHargaFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        viewModel.updateFocusTarget(PenjualanState.FocusTarget.Harga)
    }
}

/**
 * Done in the discount field always ends the chain by adding the item.
 */
private class DiscImeActionKeyboardAction(private val viewModel: PenjualanViewModel) {
    fun KeyboardActionScope.handle() {
        viewModel.addItemToCart()
    }
}

/**
 * Records Disc as the target on focus gain only.
 */
private fun onDiscFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        viewModel.updateFocusTarget(PenjualanState.FocusTarget.Disc)
    }
}

/**
 * Builds the same two buttons, icons, tooltips and stable openFindBarang reference as
 * scan_and_search_buttons, but private to this file.
 */
@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel: PenjualanViewModel,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tombol scan barcode
        CustomIconButton(
            onClick = onShowScanner,
            icon = Icons.Default.QrCode,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )

        // Tombol cari barang
        CustomIconButton(
            onClick = remember(viewModel) { viewModel::openFindBarang },
            icon = Icons.Default.Search,
            contentDescription = "Cari",
            tooltip = "Cari barang"
        )
    }
}


/**
 * Despite its name, this applies the qty Next rule with the selected-satuan check, like
 * QtyImeActionKeyboardAction. It does not apply the satuan dropdown's inline Done, which also
 * reruns the lookup and checks autoQty. With options present and none chosen, it focuses satuan
 * again.
 */
private fun onSatuanDone(
    state: PenjualanState,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope
) {
    if (state.availableSatuan.isNotEmpty() && state.selectedSatuan.isBlank()) {
        satuanFocusRequester.requestFocus()
    } else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
        hargaFocusRequester.requestFocus()
    } else if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        viewModel.addItemToCart()
    }
}


/**
 * Works like onHargaOptionChosen, destructuring each pair as (kode, harga). It passes the matched
 * price on without conversion, and the first of any duplicate strings wins.
 */
private fun onHargaOptionPicked(state: PenjualanState, viewModel: PenjualanViewModel, selected: String) {
    val matched = state.availableHargaOptions.firstOrNull { (kode, harga) ->
        "$kode — ${formatThousandSeparator(harga)}" == selected
    }
    if (matched != null) viewModel.onHargaOptionSelected(matched.first, matched.second)
}

/**
 * This is the harga Done rule as a function: go to discount only when autoDisc is off, since only
 * then is that field composed.
 */
private fun onHargaDone(
    state: PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope
) {
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        viewModel.addItemToCart()
    }
}


/**
 * Discount Done always adds the current item to the cart.
 */
private fun onDiscDone(viewModel: PenjualanViewModel, keyboardActions: KeyboardActionScope) {
    viewModel.addItemToCart()
}
