/*
 * Builds the purchase entry screen in Compose for wide and narrow layouts; it reads a
 * PembelianState and sends each user action to PembelianViewModel. The wide layout puts the item
 * entry row and the cart on the left (weight 2), and the header, extra-info and payment cards on
 * the right (weight 1). The narrow layout stacks the header, the entry row and the cart. Enter and
 * IME actions pass focus along by calling updateFocusTarget: barcode, then qty, then unit (only
 * for multi-price items), then HPP, then add to cart; discount, then cash, then due days, then
 * back to barcode. Two overloads share the name PembelianLandscapeBody: the one taking focus
 * requesters draws the entry row, and the one taking only state and view model draws the header.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Box
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.models.BeliDetailModel
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.theme.KeikoTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.toDoubleLocale
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Functions
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatInputNumber
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.formatCurrency
import snr.keikopos.db.entities.ExpedisiEntity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import snr.keikopos.global.CustomButton
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem

// Action buttons row of the landscape purchase screen.

@Composable
fun PembelianLandscapeActions(state: PembelianState, viewModel: PembelianViewModel) {
    // The buttons are left-aligned and vertically centred. state.showList switches the row between
    // the entry form's tools and the single button that goes back to the form.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // While the entry form is shown, the row offers invoice OCR, Excel import, the unit
        // template export, unit import and the history list. Once the history list is shown, only
        // INPUT BARU remains. Both RIWAYAT and INPUT BARU call toggleView, so the same call flips
        // between the two views.
        if (!state.showList) {
            // Tombol OCR Faktur
            CustomOutlinedButton(
                "SCAN FAKTUR", { viewModel.startOcrFaktur() }, icon = Icons.Default.Scanner,
                color = KeikoTheme.extraColors.success
            )
            // The spacing after each button is CommonUiDimens.spacingSm, so the tool buttons sit
            // evenly apart.
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
            // Import Excel
            CustomOutlinedButton(
                "IMPORT EXCEL", { viewModel.startExcelImport() }, icon = Icons.Outlined.FileDownload,
                color = KeikoTheme.extraColors.orangeSoft
            )
            // This gap separates the import button from the template export button that follows.
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
            // TEMPLATE calls exportUnitTemplate, and the IMPORT button after it calls
            // startUnitImport.
            CustomOutlinedButton(
                "TEMPLATE", { viewModel.exportUnitTemplate() }, icon = Icons.Default.FileUpload,
                color = KeikoTheme.extraColors.orangeMaterial
            )
            // This gap comes before the unit import button, whose label is built at runtime.
            Spacer(Modifier.width(CommonUiDimens.spacingSm))

            // The label is computed on every recomposition from UnitLabelHelper.getUnitLabel()
            // followed by " IMPORT", so the button text follows whatever that helper returns.
            CustomOutlinedButton(
                "${UnitLabelHelper.getUnitLabel()} IMPORT", { viewModel.startUnitImport() }, icon = Icons.Default.TableChart,
                color = KeikoTheme.extraColors.errorSoft)

            // This gap separates the unit import button from RIWAYAT.
            Spacer(Modifier.width(CommonUiDimens.spacingSm))

            // RIWAYAT is the last tool button; pressing it sets the view to the history list, and
            // the next composition shows only INPUT BARU.
            CustomOutlinedButton(
                "RIWAYAT", { viewModel.toggleView() },
                icon = Icons.AutoMirrored.Filled.List, color = KeikoTheme.extraColors.success
            )
        } else {
            // This is the only button while the history list is shown; toggleView takes the user
            // back to the entry form.
            CustomOutlinedButton(
                "INPUT BARU", { viewModel.toggleView() }, icon = Icons.Default.AddCircle,
                color = KeikoTheme.extraColors.success
            )
        }
        // The trailing spacer is added after either branch, so the row always ends with one
        // spacingSm gap.
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
    }
}

/**
 * Entry point of the landscape layout. It receives the focus requesters from the caller so that
 * the view model's focus targets can move focus into fields owned here. It also renders the
 * new-expedition dialog whenever the state asks for it.
 */
@Composable
fun PembelianLandscapeContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hppFocus: FocusRequester,
    satuanFocus: FocusRequester,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
    onShowCalcHarga: () -> Unit,
    onShowCalcPPN: () -> Unit,
    onShowScanner: () -> Unit
) {
    // The Row fills the screen with spacingMd padding. Children are top-aligned so the two columns
    // grow downward independently.
    Row(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        verticalAlignment = Alignment.Top
    ) {
        // KOLOM KIRI: Input & Cart
        Column(modifier = Modifier.weight(2f)) {
            // The entry card spans the full width of the left column; its height follows its
            // content, and the cart below takes the rest.
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                // Because the focus requesters and callbacks are passed, this call resolves to the
                // entry-row overload of PembelianLandscapeBody (lokasi, barcode, name, qty, unit,
                // HPP), not the header overload.
                PembelianLandscapeBody(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    satuanFocus = satuanFocus,
                    hppFocus = hppFocus,
                    onShowScanner = onShowScanner,
                    onShowCalcHarga = onShowCalcHarga,
                    onShowCalcPPN = onShowCalcPPN
                )
            }

            // Gap between the entry card and the cart list.
            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

            // Each callback is wrapped in remember(viewModel), so the same lambda instance is
            // passed on every recomposition until the view model changes. Name, qty and HPP
            // changes from a cart row all route to openEditItem, so they open the same item
            // editor. The OCR add, price update and batch callbacks go through the small private
            // helpers below. weight(1f) lets the cart take the space left under the entry card.
            PembelianCartList(
                items = state.cartItems,
                ocrUnmatchedKodes = state.ocrUnmatchedKodes,
                onRemove = remember(viewModel) { { i: Int -> viewModel.removeItem(i) } },
                onEdit = remember(viewModel) { { i: Int -> viewModel.openEditItem(i) } },
                onNamaChange = remember(viewModel) { { i: Int -> viewModel.openEditItem(i) } },
                onQtyChange = remember(viewModel) { { i: Int -> viewModel.openEditItem(i) } },
                onHppChange = remember(viewModel) { { i: Int -> viewModel.openEditItem(i) } },
                onClickVarianTag = remember(viewModel) { { viewModel.showVarianForEdit() } },
                onClickUnitTag = remember(viewModel) { { viewModel.showUnitSheet() } },
                cartUnits = state.cartUnits,
                expandedCartIndex = state.expandedCartIndex,
                unitInputBarcode = state.unitInputBarcode,
                unitInputNama = state.unitInputNama,
                unitInputHargaJual = state.unitInputHargaJual,
                unitInputQty = state.unitInputQty,
                unitFocusBarcodeTrigger = state.unitFocusBarcodeTrigger,
                onUnitToggleExpand = remember(viewModel) { { i: Int -> viewModel.toggleUnitExpand(i) } },
                onUnitInputBarcodeChange = remember(viewModel) { { v: String -> viewModel.onUnitInputBarcodeChange(v) } },
                onUnitInputNamaChange = remember(viewModel) { { v: String -> viewModel.onUnitInputNamaChange(v) } },
                onUnitInputHargaJualChange = remember(viewModel) { { v: String -> viewModel.onUnitInputHargaJualChange(v) } },
                onUnitInputQtyChange = remember(viewModel) { { v: String -> viewModel.onUnitInputQtyChange(v) } },
                onSaveUnitToCart = remember(viewModel) { { i: Int -> viewModel.addUnitToCart(i) } },
                onRemoveUnitFromCart = remember(viewModel) { { i: Int, u: Int -> viewModel.removeUnitFromCart(i, u) } },
                onAddNew = remember(viewModel) { { i: Int -> onOcrAddBarang(viewModel, i) } },
                onUpdateHarga = remember(viewModel) { { i: Int -> onCartUpdateHarga(viewModel, i) } },
                onBatch = remember(viewModel) { { i: Int -> onBatchOpen(viewModel, i) } },
                modifier = Modifier.weight(1f)
            )
        }

        // KOLOM KANAN: Status Dokumen (Grouped)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            horizontalAlignment = Alignment.Start
        ) {
            // Header Dokumen & Supplier
            CommonExpandableCard(
                title = "Informasi Umum",
                isExpanded = state.isSupplierInfoExpanded,
                onExpandChange = { viewModel.setSupplierInfoExpanded(it) }
            ) {
                // Called without focus requesters, this resolves to the header overload:
                // transaction number, supplier and the supplier's debt balance. The call sits
                // inside a collapsible card whose expanded flag lives in state.
                PembelianLandscapeBody(state = state, viewModel = viewModel)
            }

            // Metadata Dokumen
            CommonExpandableCard(
                title = "Kode Produksi & Biaya Perolehan",
                isExpanded = state.isExtraInfoExpanded,
                onExpandChange = { viewModel.setExtraInfoExpanded(it) }
            ) {
                // Tax mode, delivery order number, production code, acquisition cost and
                // expedition choice; the card's open state comes from isExtraInfoExpanded.
                PembelianExtraInfoContent(state = state, viewModel = viewModel)
            }

            // Pembayaran & Grand Total (Bagian Bawah)
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                // The payment card gets weight(1f), so it takes whatever height the two expandable
                // cards above leave in the right column.
                PembelianLandscapeFormContent(
                    discFocus = discFocus,
                    bayarFocus = bayarFocus,
                    jatuhTempoFocus = jatuhTempoFocus,
                    state = state,
                    viewModel = viewModel
                )
            }
        }
    }

    // The dialog is composed after the Row, so it appears over both columns whenever
    // showInputExpedisiBaru is set.
    if (state.showInputExpedisiBaru) {
        // The confirm action checks the name first: with a blank or whitespace-only name, Simpan
        // calls nothing here, and saveExpedisiBaru only runs for a non-blank name. Batal calls
        // hideInputExpedisiBaru.
        CustomDialog(
            title = "Tambah Expedisi Baru",
            confirmText = "Simpan",
            dismissText = "Batal",
            buttonCount = 2,
            dialogType = DialogType.INFO,
            onConfirm = { if (state.inputNamaExpedisiBaru.isNotBlank()) viewModel.saveExpedisiBaru() },
            onDismiss = { viewModel.hideInputExpedisiBaru() }
        ) {
            // This dialog edits only the name. onNamaExpedisiBaruChange receives every keystroke,
            // and the field shows inputNamaExpedisiBaru back from state.
            OutlinedTextField(
                value = state.inputNamaExpedisiBaru,
                onValueChange = viewModel::onNamaExpedisiBaruChange,
                label = { Text("Nama Expedisi") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.medium
            )
        }
    }
}

// Keyboard action of the barcode field: look up the typed code.
private fun KeyboardActionScope.onBarcodeAction(viewModel: PembelianViewModel) {
    // Runs the same lookup as hardware Enter in onBarcodePreviewKey. Soft-keyboard Search and a
    // physical Enter therefore behave the same way.
    viewModel.checkBarang()
}

// ── Baris 1: Scan + Cari ──────────────────────
@Composable
private fun scannerAndSearchButtons(
    onShowScanner: () -> Unit,
    viewModel: PembelianViewModel
) {
    // The two buttons sit side by side as the trailing icon of the barcode field.
    Row {
        // onShowScanner is passed straight through; the screen that owns this layout decides how
        // the camera scanner is shown.
        CustomIconButton(
            Icons.Default.QrCode,
            onShowScanner,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )
        // The search lambda is remembered per view model, so recomposing the barcode field does
        // not create a new click handler.
        CustomIconButton(
            Icons.Default.Search,
            remember(viewModel) { { viewModel.openFindBarang() } },
            contentDescription = "Cari Barang",
            tooltip = "Cari barang"
        )
    }
}

// The field is read-only, so edits are ignored.
private fun onReadOnlyValueChange(value: String) {
}

/**
 * The trailing icon of the read-only name field. It lets the user register an item in the master
 * data when the scanned or typed code has no match.
 */
@Composable
private fun addNewBarangButton(viewModel: PembelianViewModel) {
    // The icon uses the primary colour. Its tooltip explains the intent: add the item to the
    // master list when the purchased goods are not registered yet.
    CustomIconButton(
        Icons.Default.AddCircleOutline,
        remember(viewModel) { { viewModel.openAddBarang() } },
        contentDescription = "Input Barang  Baru",
        tint = MaterialTheme.colorScheme.primary,
        tooltip = "Tambah Barang Baru Ke Master Barang Jika Barang yang dibeli belum terdaftar"
    )
}

// Move focus to the unit picker when the item has multiple prices, otherwise to the HPP field.
private fun KeyboardActionScope.onQtyAction(state: PembelianState, viewModel: PembelianViewModel) {
    // The choice depends only on listMultiPrice. For example, an item with two alternative unit
    // prices sends focus to the unit dropdown, and an item with none skips straight to HPP.
    // onQtyPreviewKey applies the same rule for hardware Enter.
    if (state.listMultiPrice.isNotEmpty()) {
        viewModel.updateFocusTarget(PembelianState.FocusTarget.Satuan)
    } else {
        viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
    }
}

private fun onQtyValueChange(viewModel: PembelianViewModel, value: String) {
    viewModel.onQtyChange(value.toDoubleLocale())
}

// This file shows part of the landscape purchase screen: the row of calculator and
// add-item buttons, the keyboard action that adds an item, and the value-change callbacks.

@Composable
private fun CalcAndAddButtons(onShowCalcHarga: () -> Unit, onShowCalcPPN: () -> Unit, viewModel: PembelianViewModel) {
    // The buttons form the trailing icon of the HPP field, in this order: price calculator, tax
    // calculator, add to cart.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The calculator callbacks come from the caller, which owns the calculator dialogs.
        CustomIconButton(
            icon = Icons.Default.Calculate,
            onClick = onShowCalcHarga,
            tooltip = "Calc Harga",
            tint = MaterialTheme.colorScheme.tertiary,
            contentDescription = "Kalkulator harga"
        )

        // Opens the PPN calculator through the caller-supplied callback, tinted with the secondary
        // colour.
        CustomIconButton(
            icon = Icons.Default.Functions,
            onClick = onShowCalcPPN,
            tooltip = "Calc PPN",
            tint = MaterialTheme.colorScheme.secondary,
            contentDescription = "Kalkulator PPN"
        )

        // addItem here is the same action as Done on the soft keyboard and Enter on a hardware
        // keyboard in the HPP field.
        CustomIconButton(
            icon = Icons.Default.AddCircle,
            onClick = { viewModel.addItem() },
            tooltip = "Submit",
            tint = MaterialTheme.colorScheme.primary,
            contentDescription = "Tambah Barang ke cart Pembelian"
        )
    }
}

/**
 * Keyboard-action form of the add-to-cart step; it calls the same addItem as the add button.
 */
private fun KeyboardActionScope.onDoneAddItem(viewModel: PembelianViewModel) {
    viewModel.addItem()
}

/**
 * Passes the chosen unit value unchanged to onSatuanChange.
 */
private fun satuanChanged(viewModel: PembelianViewModel, it: String) {
    viewModel.onSatuanChange(it)
}

/**
 * The trailing comma after the last parameter is valid Kotlin and does not change the signature.
 */
private fun hppChanged(
    viewModel: PembelianViewModel,
    it: String,
) {
    viewModel.onHPPChange(it.toDoubleLocale())
}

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
    // Entry-row overload. The qty, unit and HPP row exists only while an item is selected, so
    // their focus requesters are attached to fields only in that case.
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
                // Shown only when more than one location exists; with one location the dropdown is
                // left out and the row's weights are shared among the remaining fields. The
                // options are location codes, and the selection goes to onLokasiChange.
                CustomExposedDropdown(
                    value = state.selectedLokasi,
                    label = "Lok",
                    options = state.listLokasi.map { it.kode },
                    onValueChange = viewModel::onLokasiChange,
                    modifier = Modifier.weight(0.2f),
                    contentDescription = "Pilih lokasi gudang"
                )
            }

            // Row weights are lokasi 0.2, barcode 0.5 and name 1.5. For example, with the lokasi
            // dropdown shown the barcode field gets 0.5 / 2.2, about 23% of the width; without it,
            // 0.5 / 2.0 = 25%. onPreviewKeyEvent sees hardware Enter before the text field does,
            // and returning true consumes it.
            CustomInput(
                value = state.inputKodeBrg,
                onValueChange = viewModel::onKodeBrgChange,
                label = "Barcode / Nama (F5)",
                modifier = Modifier
                    .weight(0.5f)
                    .focusRequester(barcodeFocus)
                    .onPreviewKeyEvent { onBarcodePreviewKey(viewModel, it) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = { onBarcodeAction(viewModel) }
                ),
                trailingIcon = {
                    scannerAndSearchButtons(
                        onShowScanner = onShowScanner,
                        viewModel = viewModel
                    )
                },
                contentDescription = "Scan atau ketik barcode/nama barang",
            )
            // The name field is wrapped in its own Row with weight 1.5, so the add-item icon stays
            // inside the name column.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1.5f)
            ) {
                // Read-only: it shows the selected item's name, or an empty string when nothing is
                // selected, and typed changes go to a no-op handler.
                CustomInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = { onReadOnlyValueChange(it) },
                    label = "Nama Barang",
                    readOnly = true,
                    trailingIcon = {
                        addNewBarangButton(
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
            // Second row, shown only after a lookup has selected an item; it adds spacingSm above
            // itself.
            Column(
                modifier = Modifier.padding(top = CommonUiDimens.spacingSm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Qty and unit each take weight 0.5 and HPP takes 1, so HPP gets half of the row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A zero quantity shows as an empty field instead of "0", so the user can type
                    // without deleting a digit first. ThousandSeparatorTransformation changes only
                    // the display, not the text stored in state.
                    CustomInput(
                        value = if (state.inputQty == 0.0) "" else formatInputNumber(state.inputQty),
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
                            onNext = { onQtyAction(state, viewModel) }
                        ),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        contentDescription = "Jumlah quantity"
                    )

                    // selectedBarang cannot be null here because of the enclosing check. The
                    // helper returns parallel display labels and stored values, built from the
                    // item's primary unit plus its multi-price entries.
                    val (satuanLabels, satuanValues) =
                        buildSatuanDropdownOptions(
                            primary = state.selectedBarang.satuan,
                            multiPrices = state.listMultiPrice
                        )
                    // satuan2 falls back to an empty string when no unit is chosen. onDone moves
                    // focus to HPP, which finishes the qty, unit, HPP chain that starts in
                    // onQtyAction.
                    CustomExposedDropdown(
                        value = state.satuan2 ?: "",
                        label = "Satuan",
                        options = satuanLabels,
                        onValueChange = { satuanChanged(viewModel, it)},
                        modifier = Modifier.weight(0.5f),
                        contentDescription = "Pilih satuan barang",
                        optionValues = satuanValues,
                        focusRequester = satuanFocus,
                        onDone = { viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP) },
                    )

                    // The row takes the HPP field's weight of 1 and holds HPP together with its
                    // trailing calculator and add buttons.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.weight(1f)
                    ) {
                        // Like qty, a zero HPP shows as empty. Done on the soft keyboard and Enter
                        // on a hardware keyboard both call addItem, so finishing the price commits
                        // the line to the cart.
                        CustomInput(
                            value = if (state.inputHPP == 0.0) "" else formatInputNumber(state.inputHPP),
                            onValueChange = { viewModel.onHppChange(it) },
                            label = "HPP",
                            trailingIcon = {
                                CalcAndAddButtons(
                                    onShowCalcHarga = onShowCalcHarga,
                                    onShowCalcPPN = onShowCalcPPN,
                                    viewModel = viewModel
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
                                onDone = { onDoneAddItem(viewModel) }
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

/**
 * Used by the landscape cart for OCR lines whose code was not matched. It opens the add-item
 * dialog for the cart index given.
 */
private fun onOcrAddBarang(viewModel: PembelianViewModel, index: Int) {
    viewModel.showOcrAddBarangDialog(index)
}

/**
 * Opens the price update dialog for the given cart index.
 */
private fun onCartUpdateHarga(viewModel: PembelianViewModel, index: Int) {
    viewModel.showCartUpdateHargaDialog(index)
}

/**
 * Opens the batch dialog for the given cart index.
 */
private fun onBatchOpen(viewModel: PembelianViewModel, index: Int) {
    viewModel.openBatchDialog(index)
}

/**
 * The checked flag is not forwarded; toggleSupplierInfo flips the flag it keeps itself.
 */
private fun onSupplierInfoToggle(viewModel: PembelianViewModel, checked: Boolean) {
    viewModel.toggleSupplierInfo()
}

/**
 * Passes the new transaction number text unchanged to onNoTrxChange.
 */
private fun onNoTrxTextChange(viewModel: PembelianViewModel, text: String) {
    viewModel.onNoTrxChange(text)
}

/**
 * The handler takes the text and does nothing with it.
 */
private fun onNoTrxTextEmpty(text: String) {
    // The text is ignored.
}

/**
 * A fixed 48 dp button with 12 dp padding, used as the trailing icon of the supplier field. It
 * opens the supplier search.
 */
@Composable
private fun CariSupplierButton(viewModel: PembelianViewModel) {
    CustomIconButton(
        icon = Icons.Default.Search,
        onClick = { viewModel.openFindSupplier() },
        tooltip = "Cari Supplier",
        size = 48.dp,
        padding = 12.dp,
        contentDescription = "Cari supplier"
    )
}

// Header of the purchase form: transaction number and supplier fields and, when a supplier
// is set, that supplier's outstanding balance.
@Composable
private fun PembelianLandscapeBody(state: PembelianState, viewModel: PembelianViewModel) {
    // Header overload. A null transaction number or supplier name shows as an empty field. The
    // supplier can only be set through the search button, because the name field is read-only.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Row: No Trx | Supplier
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No Trx
             CustomInput(
                value = state.beliHead.noTrx ?: "",
                onValueChange = { viewModel.noTrxChanged(it) },
                label = "No. Nota / Trx",
                modifier = Modifier.weight(0.4f),
                placeholder = "Nomor nota transaksi",
            )
            
            // Supplier name, read-only
            CustomInput(
                value = state.beliHead.namaSupplier ?: "",
                onValueChange = { },
                label = "Pilih Supplier (F4)",
                modifier = Modifier.weight(0.6f),
                readOnly = true,
                trailingIcon = {
                    CariSupplierButton(viewModel)
                },
                placeholder = "Pilih supplier",
            )
        }
        
        // Saldo Hutang aligned baris bawah
        if (!state.beliHead.supplier.isNullOrBlank()) {
            // The debt row appears only when the supplier code is neither null nor blank, and the
            // Spacer adds 4 dp above it.
            Spacer(Modifier.height(4.dp))
            // SpaceBetween puts the label at the left edge and the amount at the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Left side: Label
                Text("Saldo Hutang", style = MaterialTheme.typography.labelMedium)
                
                // Right side: Value
                val selectedSupplier = state.listSupplier.find { it.kode == state.beliHead.supplier }
                // The supplier is matched by kode in listSupplier. If no supplier matches, or its
                // saldo is null, the text is "-". The error colour is used only when saldo > 0.
                // For example, 250000 owed shows in the error colour, while 0, a missing supplier
                // or a null saldo shows in the primary colour.
                Text(
                    selectedSupplier?.saldo?.let { formatCurrency(it) } ?: "-",
                    color = if ((selectedSupplier?.saldo ?: 0.0) > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// Callback handlers for the landscape purchase screen; each forwards user input
// to the matching purchase action.
private fun onToggleExtraInfo(viewModel: PembelianViewModel, checked: Boolean) {
    // As with the supplier toggle, the checked value is dropped and toggleExtraInfo flips the flag
    // it keeps itself.
    viewModel.toggleExtraInfo()
}

private fun onTipePpnLabelSelected(
    tipePpnLabels: List<String>,
    viewModel: PembelianViewModel,
    tipePpnValues: List<String>,
    selectedLabel: String
) {
    // Labels and values are matched by position, so the two lists must keep the same order. For
    // example, "Include PPN" is at index 1 and maps to "INCLUDED". A label that is not in the list
    // gives -1 and changes nothing.
    val idx = tipePpnLabels.indexOf(selectedLabel)
    if (idx >= 0) viewModel.onTipePpnChange(tipePpnValues[idx])
}

/**
 * Passes the delivery order text unchanged to onNoDoChange.
 */
private fun onNoDoTextChanged(viewModel: PembelianViewModel, text: String) {
    viewModel.onNoDoChange(text)
}

/**
 * Passes the production code text unchanged to onKodeProduksiChange.
 */
private fun onKodeProduksiTextChanged(viewModel: PembelianViewModel, text: String) {
    viewModel.onKodeProduksiChange(text)
}

private fun onBiayaPerolehanTextChanged(viewModel: PembelianViewModel, text: String) {
    val value = text.replace(Regex("[^0-9.,]"), "").toDoubleOrNull() ?: 0.0
    viewModel.onBiayaPerolehanChange(value)
}

private fun onTipeBiayaPerolehanLabelSelected(
    tipeBiayaLabels: List<String>,
    viewModel: PembelianViewModel,
    tipeBiayaOptions: List<String>,
    selectedLabel: String
) {
    // Same positional mapping as the tax type: "Hutang" is at index 1 and maps to "HUTANG". An
    // unknown label is ignored.
    val idx = tipeBiayaLabels.indexOf(selectedLabel)
    if (idx >= 0) viewModel.onTipeBiayaPerolehanChange(tipeBiayaOptions[idx])
}

private fun onBiayaPerolehanHutangTextChanged(viewModel: PembelianViewModel, text: String) {
    // Same cleaning and fallback to 0.0 as the acquisition cost field, sent to the credit-side
    // setter instead.
    val value = text.replace(Regex("[^0-9.,]"), "").toDoubleOrNull() ?: 0.0
    viewModel.onBiayaPerolehanHutangChange(value)
}

private fun onExpedisiNameSelected(state: PembelianState, viewModel: PembelianViewModel, name: String) {
    // The first expedition with an exactly matching name wins, so of two entries with the same
    // name only the earlier one can be selected. A name with no match leaves the selection
    // unchanged.
    val exp: ExpedisiEntity? = state.listExpedisi.firstOrNull { it.nama == name }
    if (exp != null) viewModel.onExpedisiSelected(exp.id)
}

// Summary figures on the left, the payable total and its breakdown on the right.
@Composable
private fun PembelianTotalRow(state: PembelianState) {
    // The left summary column takes 0.3 of the width and the payable total takes 0.7.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The summary figures stack here, left-aligned.
        Column(
            modifier = Modifier
                .padding(CommonUiDimens.spacingSm)
                .weight(0.3f),
            horizontalAlignment = Alignment.Start
        ) {
            // Subtotal is only worth showing when it differs from the grand total
            if (state.subtotalAll != state.grandTotal) {
                // For example, a subtotal of 100000 with a grand total of 95000 shows this line;
                // equal values hide it.
                SummaryRow("Subtotal", formatCurrency(state.subtotalAll))
            }
            // The total discount row appears only when discountAll is positive. It is shown with a
            // leading minus in the error colour.
            if (state.discountAll > 0.0) {
                SummaryRow(
                    "Total Potongan",
                    "-" + formatCurrency(state.discountAll),
                    MaterialTheme.colorScheme.error
                )
            }
        }
        // The right column is end-aligned so the large total lines up with the card's right edge.
        Column(
            modifier = Modifier
                .padding(CommonUiDimens.spacingSm)
                .weight(0.7f),
            horizontalAlignment = Alignment.End
        ) {
            // When tax applies (ppnAmount > 0), the headline is totalBayar; otherwise it is
            // grandTotal.
            Text(
                text = if (state.ppnAmount > 0.0) formatCurrency(state.totalBayar)
                else formatCurrency(state.grandTotal),
                color = KeikoTheme.extraColors.textDefault,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall
            )
            // The tax breakdown is used only when both the amount and the rate are positive. The
            // rate is cut to an integer for the label, so 11.0 shows as "PPN 11%".
            val infoText = if (state.ppnAmount > 0.0 && state.ppnRate > 0.0) {
                // The DPP is grandTotal minus the final discount, or 0.0 when discAkhir is null.
                // For example, 1000000 minus 50000 shows "DPP: 950000" in currency format.
                val dpp = state.beliHead.discAkhir?.let { state.grandTotal - it } ?: 0.0
                "DPP: " + formatCurrency(dpp) + " + PPN " + state.ppnRate.toInt() + "%: " +
                    formatCurrency(state.ppnAmount)
            } else {
                // Line discounts plus the final discount, or 0.0 when discAkhir is null. For
                // example, discountAll 20000 plus discAkhir 5000 shows a discount of 25000.
                val totalDiscount = state.beliHead.discAkhir?.let { state.discountAll + it } ?: 0.0
                "Subtotal: " + formatCurrency(state.subtotalAll) + " - Discount " + formatCurrency(totalDiscount)
            }
            // The breakdown uses the secondary text colour at label size, under the headline.
            Text(
                text = infoText,
                color = KeikoTheme.extraColors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Form column of the landscape purchase screen: discount, cash, payment method,
// bank, BG, supplier down payment, due date, remaining debt and save button.
@Composable
internal fun PembelianLandscapeFormContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
) {
    // Fields appear in entry order: discount, the total box, cash, payment method, method-specific
    // fields, down payments, due days, remaining debt and save. Most of the optional fields depend
    // on metodeBayar or on sisa.
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        // Discount Input
        CustomInput(
            value = if (state.beliHead.discAkhir == 0.0) "" else formatInputNumber(state.beliHead.discAkhir ?: 0.0),
            onValueChange = { viewModel.setDiscount(it) },
            label = "Potongan Akhir",
            modifier = Modifier.fillMaxWidth()
                .focusRequester(discFocus)
                .onPreviewKeyEvent(discountKeyHandler(viewModel)),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onNext = { viewModel.focusNextField() }),
            visualTransformation = ThousandSeparatorTransformation(),
            textAlign = TextAlign.End,
            contentDescription = "Diskon akhir transaksi",
        )

        // Money Summary Box
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm)
        ) {
            // The totals sit on a primary-coloured surface at 80% opacity with small rounded
            // corners.
            PembelianTotalRow(state)
        }

        // Payment Input
        CustomInput(
            value = if (state.beliHead.tunai == 0.0) "" else formatInputNumber(state.beliHead.tunai ?: 0.0),
            onValueChange = { viewModel.setPayment(it) },
            label = "TUNAI",
            modifier = Modifier.fillMaxWidth()
                .focusRequester(bayarFocus)
                .onPreviewKeyEvent(bayarKeyHandler(viewModel)),
            fontWeight = FontWeight.Bold,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { viewModel.focusNextField() }),
            visualTransformation = ThousandSeparatorTransformation(),
            textAlign = TextAlign.End,
            contentDescription = "Jumlah bayar tunai",
        )

        // Payment Method Tabs
        val paymentMethods = listOf(
            ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
            ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard),
            ModernTabItem("bg", "BG", Icons.Default.Receipt)
        )

        // The tab ids "tunai", "non_tunai" and "bg" are the strings setMetode receives. A null
        // metodeBayar highlights the cash tab.
        ModernTab(
            items = paymentMethods,
            selectedId = state.metodeBayar ?: "tunai",
            onTabSelected = { viewModel.setMetode(it) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            false,
        )

        // Bank (EDC) for card payments
        if (state.isCardPayment) {
            // Shown only when state.isCardPayment is true. The bank list comes from
            // viewModel.availableBanks, and the dropdown can be searched.
            CustomExposedDropdown(
                value = state.beliHead.bank ?: "",
                label = "Bank (EDC)",
                options = viewModel.availableBanks,
                onValueChange = { viewModel.setBank(it) },
                contentDescription = "Pilih bank EDC",
                searchable = true,
            )
        }

        // Additional fields for BG
        if (state.metodeBayar == "bg") {
            // These fields appear only when metodeBayar equals "bg", the same id the BG tab sends.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A null cheque number or issuing bank shows as empty, and each keystroke goes to
                // its own setter.
                CustomInput(
                    value = state.noBG ?: "",
                    onValueChange = { viewModel.onNoBGChange(it) },
                    label = "No. BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Nomor Bilyet Giro"
                )
                CustomInput(
                    value = state.bankBG ?: "",
                    onValueChange = { viewModel.onBankBGChange(it) },
                    label = "Bank BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Nama bank penerbit BG"
                )
            }
            // The dates are plain text fields; the expected yyyy-MM-dd form is only noted in the
            // accessibility description and is not parsed here.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The date text is sent unchanged to onTglBGChange.
                CustomInput(
                    value = state.tglBG ?: "",
                    onValueChange = { viewModel.onTglBGChange(it) },
                    label = "Tanggal BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Tanggal BG (yyyy-MM-dd)"
                )
                // The due date text is sent unchanged to onJatuhTempoBGChange.
                CustomInput(
                    value = state.jatuhTempoBG ?: "",
                    onValueChange = { viewModel.onJatuhTempoBGChange(it) },
                    label = "Jatuh Tempo BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Jatuh tempo BG (yyyy-MM-dd)"
                )
            }
        }

        // --- Uang Muka Supplier Integration ---
        if (state.sisa > 0 && state.availableUangMuka.isNotEmpty()) {
            // The down payment list appears only when debt remains (sisa > 0) and the supplier has
            // at least one down payment available.
            Text(
                text = "Link Uang Muka Supplier:",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp)
            )
            // The list is drawn with forEach, not a lazy list, so every down payment row is
            // composed each time.
            state.availableUangMuka.forEach { um ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
                ) {
                    // The checkbox state comes from selectedUangMukaIds. Clicking it asks
                    // toggleUangMuka to add or remove that id, whatever the new checked value is.
                    Checkbox(
                        checked = state.selectedUangMukaIds.contains(um.id),
                        onCheckedChange = { viewModel.toggleUangMuka(um.id) }
                    )
                    // The text column takes the rest of the row beside the checkbox.
                    Column(modifier = Modifier.weight(1f)) {
                        // When namaSupplier is null, the supplier code is shown instead, followed
                        // by the remaining amount of that down payment.
                        Text(
                            text = "${um.namaSupplier ?: um.supplier} - ${formatCurrency(um.sisa)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The note line is shown only when keterangan is non-null and not blank.
                        if (um.keterangan?.isNotBlank() == true) {
                            // The note uses the onSurfaceVariant colour at label size.
                            Text(
                                text = um.keterangan,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }

        // Jatuh Tempo (Debt Days)
        if (state.sisa > 0) {
            // The due-day field appears only while debt remains. Zero days shows as empty, and the
            // text goes to updateJatuhTempoDays unparsed.
            CustomInput(
                value = if (state.inputJatuhTempoDays == 0) "" else state.inputJatuhTempoDays.toString(),
                onValueChange = { viewModel.updateJatuhTempoDays(it) },
                label = "Jatuh Tempo (Hari)",
                modifier = Modifier.fillMaxWidth()
                    .focusRequester(jatuhTempoFocus)
                    .onPreviewKeyEvent(jatuhTempoKeyHandler(viewModel)),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { viewModel.focusNextField() }),
                textAlign = TextAlign.End,
                contentDescription = "Jatuh tempo pembayaran",
            )
        }

        // Remaining Debt Summary
        SummaryRow(
            "Sisa / Hutang", 
            formatCurrency(state.sisa), 
            if (state.sisa > 0) MaterialTheme.colorScheme.error else Color(0xFF4CAF50)
        )
        
        // Saving is enabled only when the cart has at least one line. The button shows its loading
        // state while isSaving is set.
        CustomButton(
            "SIMPAN TRANSAKSI",
            onClick = { viewModel.saveTransaction() },
            enabled = state.cartItems.isNotEmpty(),
            isLoading = state.isSaving,
            contentDescription = "Simpan transaksi",
        )
    }
}

// Input fields for adding a new expedisi (name, address, phone).
@Composable
private fun PembelianLandscapeFields(
    state: PembelianState,
    viewModel: PembelianViewModel,
) {
    // The name, address and phone fields are stacked with 8 dp between them. Each change handler
    // is remembered per view model.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The asterisk in the label marks the name as the required field.
        CustomInput(
            value = state.inputNamaExpedisiBaru,
            onValueChange = remember(viewModel) {
                { v -> viewModel.onNamaExpedisiBaruChange(v) }
            },
            label = "Nama Expedisi*",
            placeholder = "Nama perusahaan expedisi",
            modifier = Modifier.fillMaxWidth(),
        )
        // Address text goes unchanged to onAlamatExpedisiBaruChange.
        CustomInput(
            value = state.inputAlamatExpedisiBaru,
            onValueChange = remember(viewModel) {
                { v -> viewModel.onAlamatExpedisiBaruChange(v) }
            },
            label = "Alamat",
            placeholder = "Alamat expedisi",
            modifier = Modifier.fillMaxWidth(),
        )
        // Phone text goes unchanged to onTeleponExpedisiBaruChange.
        CustomInput(
            value = state.inputTeleponExpedisiBaru,
            onValueChange = remember(viewModel) {
                { v -> viewModel.onTeleponExpedisiBaruChange(v) }
            },
            label = "Telepon",
            placeholder = "Nomor telepon expedisi",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// Enter on the payment fields moves on: discount -> cash -> due days (when a debt is left).
private fun discountKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean = { e ->
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // Only key-down of Enter or numpad Enter is handled, and it is consumed by returning true,
        // so the field does not also handle the key. Every other key returns false and reaches the
        // field.
        viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai); true
    } else false
}

/**
 * Returns a fresh handler on each call; its Enter branch is the only part that acts.
 */
private fun bayarKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean = { e ->
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // The cash field is marked as the current target before advancing.
        viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai)
        // This matches the field's ImeAction.Done, which also calls focusNextField, so the soft
        // and hardware keys end in the same place.
        viewModel.focusNextField(); true
    } else false
}

/**
 * Used only by the due-day field, which exists only while debt remains.
 */
private fun jatuhTempoKeyHandler(viewModel: PembelianViewModel): (KeyEvent) -> Boolean = { e ->
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // After the due days are entered, focus returns to the barcode field so the next item can
        // be scanned straight away.
        viewModel.updateFocusTarget(PembelianState.FocusTarget.Barcode); true
    } else false
}

// Enter on the entry row: code -> look it up; qty -> unit or price; price -> add to cart.
private fun onBarcodePreviewKey(viewModel: PembelianViewModel, e: KeyEvent): Boolean =
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // The event is consumed so that Enter does not also reach the field's own IME handling.
        viewModel.checkBarang(); true
    } else false

/**
 * The target is chosen by the same multi-price rule as onQtyAction.
 */
private fun onQtyPreviewKey(state: PembelianState, viewModel: PembelianViewModel, e: KeyEvent): Boolean =
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // With multi-price entries, focus goes to the unit dropdown; otherwise it goes to HPP.
        viewModel.updateFocusTarget(if (state.listMultiPrice.isNotEmpty()) PembelianState.FocusTarget.Satuan else PembelianState.FocusTarget.HPP)
        // Returning true consumes the Enter, so the qty field's Next action does not also fire.
        true
    } else false

/**
 * Hardware Enter in the HPP field commits the line, the same as the soft keyboard's Done.
 */
private fun onHppPreviewKey(viewModel: PembelianViewModel, e: KeyEvent): Boolean =
    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
        // addItem is the same call as the add button in CalcAndAddButtons.
        viewModel.addItem(); true
    } else false

/** The cart: one row per line, newest first, with its actions and serial units. */
@Composable
private fun PembelianCartList(
    items: List<BeliDetailModel>,
    ocrUnmatchedKodes: Set<String>,
    onRemove: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onNamaChange: (Int) -> Unit,
    onQtyChange: (Int) -> Unit,
    onHppChange: (Int) -> Unit,
    onClickVarianTag: () -> Unit,
    onClickUnitTag: () -> Unit,
    cartUnits: Map<Int, List<BarangUnitEntity>>,
    expandedCartIndex: Int,
    unitInputBarcode: String,
    unitInputNama: String,
    unitInputHargaJual: String,
    unitInputQty: String,
    unitFocusBarcodeTrigger: Int,
    onUnitToggleExpand: (Int) -> Unit,
    onUnitInputBarcodeChange: (String) -> Unit,
    onUnitInputNamaChange: (String) -> Unit,
    onUnitInputHargaJualChange: (String) -> Unit,
    onUnitInputQtyChange: (String) -> Unit,
    onSaveUnitToCart: (Int) -> Unit,
    onRemoveUnitFromCart: (Int, Int) -> Unit,
    onAddNew: (Int) -> Unit = {},
    onUpdateHarga: (Int) -> Unit = {},
    onBatch: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // withIndex keeps each line's position in cartItems, and reversed puts the newest line first.
    // For example, with three items the rows show cart indexes 2, 1, 0, so position 0 holds index
    // 2.
    val indexed = items.withIndex().reversed()
    // An empty cart draws a centred "Keranjang kosong" message and returns early, so the
    // LazyColumn is never composed.
    if (indexed.isEmpty()) {
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text("Keranjang kosong", style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    // The list takes the modifier passed in from the caller, including its weight.
    LazyColumn(modifier = modifier.fillMaxWidth()) {
        // The key is the original cart index, not the display position. After a fourth item is
        // added, it gets key 3 at the top while the older rows keep keys 2, 1 and 0.
        items(indexed.size, key = { indexed[it].index }) { position ->
            PembelianCartItem(
                items = indexed,
                position = position,
                ocrUnmatchedKodes = ocrUnmatchedKodes,
                expandedCartIndex = expandedCartIndex,
                onAddUnit = onSaveUnitToCart,
                cartUnits = cartUnits,
                unitFocusBarcodeTrigger = unitFocusBarcodeTrigger,
                onEdit = onEdit,
                onRemove = onRemove,
                onAddNew = onAddNew,
                onUpdateHarga = onUpdateHarga,
                onBatch = onBatch,
                onToggleUnitExpand = onUnitToggleExpand,
                onRemoveUnit = onRemoveUnitFromCart,
                unitInputBarcode = unitInputBarcode,
                onUnitInputBarcodeChange = onUnitInputBarcodeChange,
                unitInputNama = unitInputNama,
                onUnitInputNamaChange = onUnitInputNamaChange,
                unitInputHargaJual = unitInputHargaJual,
                onUnitInputHargaJualChange = onUnitInputHargaJualChange,
                unitInputQty = unitInputQty,
                onUnitInputQtyChange = onUnitInputQtyChange
            )
            // A divider follows every row, including the last one.
            HorizontalDivider()
        }
    }
}

/** Production code, acquisition cost, tax mode and expedition of the purchase. */
@Composable
private fun PembelianExtraInfoContent(state: PembelianState, viewModel: PembelianViewModel) {
    // The two tax lists are parallel: labels are shown, and values are what the state stores.
    val tipePpnLabels = listOf("Exclude PPN", "Include PPN", "Non PPN")
    // The stored tax values match the labels by position, which is how onTipePpnLabelSelected maps
    // a choice back.
    val tipePpnValues = listOf("EXCLUDED", "INCLUDED", "NON_PPN")
    // The two acquisition cost payment lists are also parallel: "Tunai" maps to "CASH" and
    // "Hutang" to "HUTANG".
    val tipeBiayaLabels = listOf("Tunai", "Hutang")
    // "HUTANG" is also the value that shows the credit amount field further down.
    val tipeBiayaOptions = listOf("CASH", "HUTANG")
    // The fields are stacked with spacingSm between them inside spacingMd padding.
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        // The label is found from the stored value. A value that is not in the list, null
        // included, gives index -1 and falls back to "Exclude PPN".
        CustomExposedDropdown(
            value = tipePpnLabels.getOrElse(tipePpnValues.indexOf(state.inputTipePpn)) { tipePpnLabels[0] },
            label = "Tipe PPN",
            options = tipePpnLabels,
            onValueChange = { onTipePpnLabelSelected(tipePpnLabels, viewModel, tipePpnValues, it) },
        )
        // Delivery order number, sent as typed to the view model through onNoDoTextChanged.
        CustomInput(value = state.inputNoDo, onValueChange = { onNoDoTextChanged(viewModel, it) }, label = "No. DO", modifier = Modifier.fillMaxWidth())
        // Production code, sent as typed through onKodeProduksiTextChanged.
        CustomInput(value = state.inputKodeProduksi, onValueChange = { onKodeProduksiTextChanged(viewModel, it) }, label = "Kode Produksi", modifier = Modifier.fillMaxWidth())
        // Zero shows as empty. Input is cleaned and parsed by onBiayaPerolehanTextChanged, with no
        // thousand-separator transformation on this field.
        CustomInput(
            value = if (state.inputBiayaPerolehan == 0.0) "" else formatInputNumber(state.inputBiayaPerolehan),
            onValueChange = { onBiayaPerolehanTextChanged(viewModel, it) },
            label = "Biaya Perolehan", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        // A stored value that is not in the list falls back to the "Tunai" label.
        CustomExposedDropdown(
            value = tipeBiayaLabels.getOrElse(tipeBiayaOptions.indexOf(state.inputTipeBiayaPerolehan)) { tipeBiayaLabels[0] },
            label = "Pembayaran Biaya",
            options = tipeBiayaLabels,
            onValueChange = { onTipeBiayaPerolehanLabelSelected(tipeBiayaLabels, viewModel, tipeBiayaOptions, it) },
        )
        // The credit amount field appears only when the payment type is exactly "HUTANG".
        if (state.inputTipeBiayaPerolehan == "HUTANG") {
            // Zero shows as empty, and input goes through the same cleaning as the cash amount.
            CustomInput(
                value = if (state.inputBiayaPerolehanHutang == 0.0) "" else formatInputNumber(state.inputBiayaPerolehanHutang),
                onValueChange = { onBiayaPerolehanHutangTextChanged(viewModel, it) },
                label = "Biaya Perolehan (Hutang)", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        // The dropdown takes the rest of the row beside the add button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The selected expedition is found by id; no selection or an unknown id shows an empty
            // value. The options are names, so onExpedisiNameSelected maps them back to an id.
            CustomExposedDropdown(
                value = state.listExpedisi.firstOrNull { it.id == state.selectedExpedisiId }?.nama ?: "",
                label = "Expedisi",
                options = state.listExpedisi.map { it.nama },
                onValueChange = { onExpedisiNameSelected(state, viewModel, it) },
                modifier = Modifier.weight(1f)
            )
            // Sets the flag that PembelianLandscapeContent reads to open the new-expedition
            // dialog.
            CustomIconButton(Icons.Default.Add, { viewModel.showInputExpedisiBaru() }, contentDescription = "Tambah expedisi", tooltip = "Tambah expedisi")
        }
    }
}

/** Narrow-screen form: header, entry row and cart; payment is in the payment sheet. */
@Composable
internal fun PembelianPortraitContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hppFocus: FocusRequester,
    satuanFocus: FocusRequester,
    onShowCalcHarga: () -> Unit,
    onShowCalcPPN: () -> Unit,
    onShowScanner: () -> Unit
) {
    // The columns are stacked in the full screen with the smaller spacingSm padding.
    Column(modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm)) {
        // Uses the same expandable header card and the same expanded flag as the landscape layout.
        CommonExpandableCard(
            title = "Informasi Umum",
            isExpanded = state.isSupplierInfoExpanded,
            onExpandChange = { viewModel.setSupplierInfoExpanded(it) }
        ) {
            // Header overload: transaction number, supplier and debt balance.
            PembelianLandscapeBody(state = state, viewModel = viewModel)
        }
        // The entry card spans the full width; the cart below it takes the remaining height.
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            // The entry-row overload gets the same focus requesters as in landscape. There are no
            // discount, cash or due-date focus requesters here, because this layout has no payment
            // form.
            PembelianLandscapeBody(
                state = state, viewModel = viewModel, barcodeFocus = barcodeFocus, qtyFocus = qtyFocus,
                satuanFocus = satuanFocus, hppFocus = hppFocus, onShowScanner = onShowScanner,
                onShowCalcHarga = onShowCalcHarga, onShowCalcPPN = onShowCalcPPN
            )
        }
        // Gap between the entry card and the cart list.
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        // The same cart list as in landscape, but the lambdas are created inline on every
        // recomposition. The unit input handlers are method references, and the OCR add, price and
        // batch actions call the view model directly instead of through the private helpers.
        PembelianCartList(
            items = state.cartItems,
            ocrUnmatchedKodes = state.ocrUnmatchedKodes,
            onRemove = { i: Int -> viewModel.removeItem(i) },
            onEdit = { i: Int -> viewModel.openEditItem(i) },
            onNamaChange = { i: Int -> viewModel.openEditItem(i) },
            onQtyChange = { i: Int -> viewModel.openEditItem(i) },
            onHppChange = { i: Int -> viewModel.openEditItem(i) },
            onClickVarianTag = { viewModel.showVarianForEdit() },
            onClickUnitTag = { viewModel.showUnitSheet() },
            cartUnits = state.cartUnits,
            expandedCartIndex = state.expandedCartIndex,
            unitInputBarcode = state.unitInputBarcode,
            unitInputNama = state.unitInputNama,
            unitInputHargaJual = state.unitInputHargaJual,
            unitInputQty = state.unitInputQty,
            unitFocusBarcodeTrigger = state.unitFocusBarcodeTrigger,
            onUnitToggleExpand = { i: Int -> viewModel.toggleUnitExpand(i) },
            onUnitInputBarcodeChange = viewModel::onUnitInputBarcodeChange,
            onUnitInputNamaChange = viewModel::onUnitInputNamaChange,
            onUnitInputHargaJualChange = viewModel::onUnitInputHargaJualChange,
            onUnitInputQtyChange = viewModel::onUnitInputQtyChange,
            onSaveUnitToCart = { i: Int -> viewModel.addUnitToCart(i) },
            onRemoveUnitFromCart = { i: Int, u: Int -> viewModel.removeUnitFromCart(i, u) },
            onAddNew = { i: Int -> viewModel.showOcrAddBarangDialog(i) },
            onUpdateHarga = { i: Int -> viewModel.showCartUpdateHargaDialog(i) },
            onBatch = { i: Int -> viewModel.openBatchDialog(i) },
            modifier = Modifier.weight(1f)
        )
    }
}
