/*
 * Supplies the modal sheets of the purchase screen: an item editor, a supplier picker, an item
 * picker and a new-item form, plus a label and value summary row. Each of the four public modals
 * draws nothing when hidden. Otherwise it wraps a private content composable in
 * CommonResponsiveSheet, with a width fraction chosen from AppState's wide-screen flag. The item
 * editor keeps no field values of its own: quantity, HPP, discount, unit and location arrive as
 * strings, and every edit goes back through the caller's callbacks. Five FocusRequesters created
 * in EditPembelianItemModal chain the fields from quantity towards saving, and two local flags
 * swap the form for a price or PPN calculator whose result returns through the same callbacks.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.models.v_BarangModel
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import snr.keikopos.global.formatInputNumber
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonSurfaceCard

/**
 * Shows the edit form for one purchase line and passes a width fraction of 0.3 whatever the screen
 * size. Nothing is drawn when hidden or when item is null, and a null multiSatuans is treated as
 * an empty list before it reaches the form.
 */
@Composable
fun EditPembelianItemModal(
    visible: Boolean,
    item: BeliDetailModel?,
    qtyValue: String,
    hppValue: String,
    discountValue: String,
    satuanValue: String,
    lokasiValue: String,
    availableSatuans: List<String>,
    availableLokasis: List<String>,
    multiSatuans: List<BarangMultiPriceModel>? = emptyList(),
    onQtyChange: (String) -> Unit,
    onHPPChange: (String) -> Unit,
    onDiscountChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    // Returning before any remember call means the sheet state and focus requesters are dropped
    // while hidden, so each opening starts with fresh ones.
    if (!visible || item == null) return

    val isWideScreen by AppState.isWideScreenState()
    val itemSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus handling
    val satuanEditFocus = remember { FocusRequester() }
    val qtyEditFocus = remember { FocusRequester() }

    val hppEditFocus = remember { FocusRequester() }
    val discEditFocus = remember { FocusRequester() }
    val lokasiEditFocus = remember { FocusRequester() }

    // Give the sheet time to open before focusing the quantity field
    LaunchedEffect(visible) {
        if (visible) {
            delay(300.milliseconds)
            qtyEditFocus.requestFocus()
        }
    }

    // Dismissing the sheet itself calls onClose, the same callback the Batal button uses, so both
    // ways out behave alike.
    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = itemSheetState,
        isWideScreen = isWideScreen,
        widthFraction = 0.3f
    ) {
        editPembelianItemModalContent(
            qtyValue = qtyValue, hppValue = hppValue, discountValue = discountValue,
            currentSatuan = satuanValue, currentLokasi = lokasiValue, multiSatuans = multiSatuans ?: emptyList(),
            availableSatuanList = availableSatuans, availableLokasiList = availableLokasis, item = item,
            onQtyValueChange = onQtyChange, onHppValueChange = onHPPChange, onDiscountValueChange = onDiscountChange,
            onSatuanChange = onSatuanChange, onLokasiChange = onLokasiChange, onSave = onSave, onClose = onClose,
            qtyEditFocus = qtyEditFocus, satuanEditFocus = satuanEditFocus, hppEditFocus = hppEditFocus,
            discEditFocus = discEditFocus, lokasiEditFocus = lokasiEditFocus
        )
    }
}

/**
 * Supplier picker at 0.6 of the width on wide screens and full width otherwise; choosing a
 * supplier goes through findSupplierModalLambda2, which selects and then closes.
 */
@Composable
fun FindSupplierModal(
    visible: Boolean,
    onClose: () -> Unit,
    onSelect: (SupplierModel) -> Unit
) {
    if (!visible) return
    val isWideScreen by AppState.isWideScreenState()
    val dialogWidth = if (isWideScreen) 0.6f else 1.0f
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = dialogWidth
    ) {
        findSupplierModalLambda2(onClose, onSelect)
    }
}

// ──────────────────────────────────────────────────────────────
// FIND BARANG MODAL
// ──────────────────────────────────────────────────────────────
@Composable
fun FindBarangModal(
    visible          : Boolean,
    currentLokasi    : String?      = "",
    initialSearch    : String?      = "",
    onClose          : () -> Unit,
    onSelect         : (v_BarangModel) -> Unit,
    multiSelect      : Boolean                                         = false,
    onMultiSelect    : ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null,
    excludeTipeProduk: List<String>?                                   = emptyList(),
) {
    // Null location, search text and exclusion list are turned into "" or an empty list before
    // being handed on. The sheet gets visible = true because this point is reached only when
    // visible.
    if (!visible) return
    val isWideScreen by AppState.isWideScreenState()
    val widthFactor = if (isWideScreen) 0.6f else 1f
    val sheetState   = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = widthFactor
    ) {
        findBarangModalLambda2(currentLokasi ?: "", excludeTipeProduk ?: emptyList(), initialSearch ?: "", onClose, onSelect, multiSelect, onMultiSelect)
    }
}

// ──────────────────────────────────────────────────────────────
// ADD BARANG MODAL
// ──────────────────────────────────────────────────────────────
@Composable
fun AddBarangModal(
    visible    : Boolean,
    onClose    : () -> Unit,
    onResult   : (v_BarangModel?) -> Unit,
    initialKode: String? = null,
    initialNama: String? = null,
) {
    // New-item form at 0.8 of the width on wide screens; null initial code and name become "".
    // onResult is wrapped in a lambda before it goes to the content, which hands back a non-null
    // item.
    if (!visible) return
    val isWideScreen by AppState.isWideScreenState()
    val widthFactor = if (isWideScreen) 0.8f else 1f
    val sheetState   = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = widthFactor
    ) {
        addBarangModalLambda2(AppState.isWideScreenState(), onClose, { onResult(it) }, initialKode ?: "", initialNama ?: "")
    }
}

// ──────────────────────────────────────────────────────────────
// SUMMARY ROW (reusable)
// ──────────────────────────────────────────────────────────────
@Composable
fun SummaryRow(
    label: String,
    value: String,
    color: Color = Color.Unspecified,
) {
    // SpaceBetween pushes the bold value to the right edge and the label to the left. Top
    // alignment keeps their first lines level when either text wraps. The default
    // Color.Unspecified leaves the value's colour to the surrounding text style.
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * The action scope is taken only to fit the KeyboardActions onNext shape; the call just moves
 * focus to the unit dropdown.
 */
private fun focusSatuanOnDone(
    satuanEditFocus: FocusRequester,
    scope: KeyboardActionScope
) { satuanEditFocus.requestFocus() }

private fun focusDiscOnDone(
    discEditFocus: FocusRequester,
    scope: KeyboardActionScope
) { discEditFocus.requestFocus() }

/**
 * With more than one location, focus moves to the location dropdown; with one or none, the line is
 * saved at once. This must use the same size > 1 test that decides whether the dropdown is
 * composed, so focus is only requested on a requester that has a field attached.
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

/**
 * All field values are hoisted to the caller. The only state held here is the pair of calculator
 * flags, which live as long as this content stays in composition.
 */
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
    val showCalcHarga = remember { mutableStateOf(false) }
    val showCalcPPN = remember { mutableStateOf(false) }

    // The price flag is checked first, so if both flags are set the price calculator wins. While
    // either calculator shows, the form and its focusable fields leave composition. A blank
    // quantity starts the calculator at "1".
    if (isCalcHargaShown(showCalcHarga)) {
        // Keyed on onSatuanChange so a new callback from the caller replaces the captured one;
        // only the unit name is passed on, not the conversion value the calculator supplies.
        val onCalcSatuanChange = remember(onSatuanChange) { { satuan: String, d: Double ->
            calcHargaSatuanChanged(onSatuanChange, satuan, d)
        } }
        val onCalcClose = remember { { setCalcHargaShown(showCalcHarga, false) } }
        // On confirm, the calculator's HPP and quantity are written into the form, and then the
        // flag is cleared so the form comes back.
        val onCalcHppChange = remember(onHppValueChange, onQtyValueChange) { { hpp: Double, qty: Double ->
            calcHargaHppQtyChanged(onHppValueChange, onQtyValueChange, showCalcHarga, hpp, qty)
        } }

        CalculatorHargaScreen(
            initialQty = if (qtyValue.isBlank()) "1" else qtyValue,
            satuans = multiSatuans,
            initialSatuan = currentSatuan,
            onSatuanSelected = onCalcSatuanChange,
            onBack = onCalcClose,
            onConfirm = onCalcHppChange
        )
    } else if (isCalcPPNShown(showCalcPPN)) {
        // The PPN branch mirrors the price branch: the same initial quantity rule, the same unit
        // forwarding, and a confirm helper that delegates to the price one.
        val onCalcSatuanChange = remember(onSatuanChange) { { satuan: String, d: Double ->
            calcPpnSatuanChanged(onSatuanChange, satuan, d)
        } }
        val onCalcClose = remember { { setCalcPPNShown(showCalcPPN, false) } }
        val onCalcHppChange = remember(onHppValueChange, onQtyValueChange) { { hpp: Double, qty: Double ->
            calcPpnHppQtyChanged(onHppValueChange, onQtyValueChange, showCalcPPN, hpp, qty)
        } }

        CalculatorPPNScreen(
            initialQty = if (qtyValue.isBlank()) "1" else qtyValue,
            satuans = multiSatuans,
            initialSatuan = currentSatuan,
            onSatuanSelected = onCalcSatuanChange,
            onBack = onCalcClose,
            onConfirm = onCalcHppChange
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
        Text(
            item.namaBarang ?: "", style = MaterialTheme.typography.bodyMedium
        )
        // Hardware Enter moves focus on to the satuan field
        val qtyPreview = remember {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                    // Returning true consumes the Enter so the field does not also act on it. Only
                    // KeyDown is matched, so the following KeyUp returns false and passes through.
                    satuanEditFocus.requestFocus()
                    true
                } else {
                    false
                }
            }
        }

        // The on-screen keyboard's Next key does the same as a hardware Enter and moves to the
        // unit dropdown.
        val onQtyImeNext = remember { { scope: KeyboardActionScope -> focusSatuanOnDone(satuanEditFocus,scope) } }
        CustomInput(
            value = qtyValue,
            onValueChange = onQtyValueChange,
            label = "Qty",
            modifier = Modifier.fillMaxWidth().focusRequester(qtyEditFocus).onPreviewKeyEvent(qtyPreview),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = onQtyImeNext),
            textAlign = TextAlign.End,
            contentDescription = "Jumlah item pembelian"
        )

        // Label shows the unit's conversion qty when it is more than one
        val satuanPairs = availableSatuanList.distinct().map { s ->
            val multiSatuan = multiSatuans.find { it.satuan == s }
            // A unit with no entry in multiSatuans counts as 1. For example, BOX with qty 12.0
            // gives the label "BOX (12)", qty 2.5 gives "BOX (2.5)", and qty 1.0 or a missing
            // entry gives plain "PCS".
            val subQty = multiSatuan?.qty ?: 1.0
            // A whole number survives the Long round trip unchanged, so it prints without ".0"
            // (12.0 becomes "12"); a fraction fails the test and keeps its decimal form.
            val subQtyStr = if (subQty == subQty.toLong().toDouble()) subQty.toLong().toString() else subQty.toString()
            val label = if (subQty > 1.0) "$s ($subQtyStr)" else s
            label to s
        }.distinct()

        // Both confirming a choice and the done action on the unit dropdown move focus to the HPP
        // field.
        val onSatuanImeNext = remember<() -> Unit> { { hppEditFocus.requestFocus() } }
        val onSatuanSelected = remember<() -> Unit> { { hppEditFocus.requestFocus() } }
        // options and optionValues come from the same pair list, so entry i of each describes the
        // same unit: the label for display and the bare unit name.
        CustomExposedDropdown(
            value = currentSatuan,
            label = "Satuan",
            options = satuanPairs.map { it.first },
            onValueChange = onSatuanChange,
            focusRequester = satuanEditFocus,
            onSelectionConfirmed = onSatuanImeNext,
            onDone = onSatuanSelected,
            contentDescription = "Satuan ukur item",
            optionValues = satuanPairs.map { it.second }
        )

        // HPP takes weight 1f, so the two calculator buttons keep their natural width and the
        // field fills the rest of the row.
        Row(modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Hardware Enter moves focus on to the discount field
            val hppPreview = remember {
                { event: KeyEvent ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // Enter in HPP moves to the discount field and is consumed the same way as
                        // in the quantity field.
                        discEditFocus.requestFocus()
                        true
                    } else {
                        false
                    }
                }
            }

            // The keyboard's Next key in HPP matches the hardware Enter and focuses the discount
            // field.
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
                contentDescription = "Harga pokok per satuan"
            )

            // The buttons only raise a flag; the next recomposition replaces the whole form with
            // the matching calculator.
            val onHargaClick = remember { { setCalcHargaShown(showCalcHarga, true) } }
            CustomOutlinedButton(
                text = "Hrg",
                onClick = onHargaClick,
                contentDescription = "Kalkulator harga",
                modifier = Modifier.padding(top = 8.dp)
            )

            val onPpnClick = remember { { setCalcPPNShown(showCalcPPN, true) } }
            CustomOutlinedButton(
                text = "PPN",
                onClick = onPpnClick,
                contentDescription = "Kalkulator PPN",
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Hardware Enter goes on to the lokasi field when there is a choice, otherwise saves
        val discPreview = remember(availableLokasiList, onSave) {
            { event: KeyEvent ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                    // The preview is keyed on the location list and onSave, so Enter always sees
                    // the current list and callback. It uses the same size > 1 rule as the
                    // location dropdown below.
                    if (availableLokasiList.size > 1) {
                        lokasiEditFocus.requestFocus()
                    } else {
                        onSave()
                    }
                    true
                } else {
                    false
                }
            }
        }

        // The keyboard's Next key in the discount field delegates to focusLokasiOrSaveOnDone,
        // making the same focus-or-save choice as the hardware Enter.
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
            contentDescription = "Potongan harga per item"
        )

        // The location dropdown is composed only when there is a real choice; with one or no
        // location, lokasiEditFocus stays unattached and the current location is left as passed
        // in.
        if (availableLokasiList.size > 1) {
            // Confirming a location saves the line straight away; it is keyed on onSave so the
            // newest callback is used.
            val onLokasiImeDone = remember(onSave) { { onSave() } }
            CustomExposedDropdown(
                value = currentLokasi,
                label = "Lokasi",
                options = availableLokasiList,
                onValueChange = onLokasiChange,
                focusRequester = lokasiEditFocus,
                onSelectionConfirmed = onLokasiImeDone,
                contentDescription = "Lokasi penyimpanan",
            )
        }
        // Batal calls onClose and Simpan calls onSave; neither button resets the field values
        // itself, since those belong to the caller.
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CustomOutlinedButton(
                text = "Batal",
                onClick = onClose,
                contentDescription = "Batalkan edit",
                modifier = Modifier.padding(end = 8.dp)
            )
            CustomButton(
                text = "Simpan",
                onClick = onSave,
                modifier = Modifier,
                contentDescription = "Simpan perubahan"
            )
        }
    }
}

// Calculator flags of the edit-item form and what the calculators hand back.
private fun isCalcHargaShown(flag: MutableState<Boolean>): Boolean = flag.value
private fun isCalcPPNShown(flag: MutableState<Boolean>): Boolean = flag.value
private fun setCalcHargaShown(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun setCalcPPNShown(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
/**
 * Unit changes from either calculator forward only the unit name to onSatuanChange.
 */
private fun calcHargaSatuanChanged(onSatuanChange: (String) -> Unit, satuan: String, konversi: Double) = onSatuanChange(satuan)
private fun calcPpnSatuanChanged(onSatuanChange: (String) -> Unit, satuan: String, konversi: Double) = onSatuanChange(satuan)

/** The calculator's price per unit and quantity go into the form, then the calculator closes. */
private fun calcHargaHppQtyChanged(
    onHppValueChange: (String) -> Unit, onQtyValueChange: (String) -> Unit,
    flag: MutableState<Boolean>, hpp: Double, qty: Double
) {
    // formatInputNumber turns the doubles back into input strings. Both values are set before the
    // flag is cleared, so the form reappears already holding them.
    onHppValueChange(formatInputNumber(hpp))
    onQtyValueChange(formatInputNumber(qty))
    flag.value = false
}

/**
 * The PPN confirm reuses the price confirm; only the flag it clears differs.
 */
private fun calcPpnHppQtyChanged(
    onHppValueChange: (String) -> Unit, onQtyValueChange: (String) -> Unit,
    flag: MutableState<Boolean>, hpp: Double, qty: Double
) = calcHargaHppQtyChanged(onHppValueChange, onQtyValueChange, flag, hpp, qty)

/**
 * Reads the wide-screen state's current value, which picks the height fraction of the new-item
 * box.
 */
private fun addBarangModalLambda1(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

// This file holds part of the file-level functions of the pembelian modals: the content
// of the edit item, find supplier, find barang and add barang modals, and the cart list builder.
// Members used here but declared in other parts:
// private fun addBarangModalLambda1(isWideScreen: State<Boolean>): Boolean
// @Composable private fun editPembelianItemModalLambda8Content(qtyValue: String, multiSatuans: List<String>, satuanValue: String, onSatuanChange: (String) -> Unit, onHPPChange: (String) -> Unit, onQtyChange: (String) -> Unit, item: BeliDetailModel, qtyEditFocus: FocusRequester, availableSatuans: List<String>, satuanEditFocus: FocusRequester, discEditFocus: FocusRequester, availableLokasis: List<String>, onSave: () -> Unit, discountValue: String, onDiscountChange: (String) -> Unit, lokasiValue: String, onLokasiChange: (String) -> Unit, lokasiEditFocus: FocusRequester, hppEditFocus: FocusRequester, hppValue: String, onClose: () -> Unit)


@Composable
private fun ColumnScope.addBarangModalLambda2(
    isWideScreen: State<Boolean>,
    onClose: () -> Unit, onResult: (v_BarangModel) -> Unit,
    initialKode: String, initialNama: String
) {
    // On wide screens the box takes 0.8 of the available height, otherwise all of it. BarangScreen
    // receives the close and result callbacks and the initial code and name positionally.
    Box(modifier = Modifier.fillMaxHeight(if(addBarangModalLambda1(isWideScreen)) 0.8f else 1.0f)) {
        BarangScreen(onClose, onResult, initialKode, initialNama)
    }
}

@Composable
private fun ColumnScope.findBarangModalLambda2(
    currentLokasi: String, excludeTipeProduk: List<String>, initialSearch: String, onClose: () -> Unit, onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean, onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)?
) {
    // A single pick sends the item to onSelect and then closes the sheet. The lambda is keyed on
    // both callbacks, while the multi-select callback is passed through unchanged.
    CariBarang(
        currentLokasi = currentLokasi,
        excludeTipeProduk = excludeTipeProduk,
        initialSearch = initialSearch,
        onClose = onClose,
        onItemClick = remember(onSelect, onClose) { { item -> onSelect(item); onClose() } },
        multiSelect = multiSelect,
        onMultiSelect = onMultiSelect
    )
}

@Composable
private fun ColumnScope.findSupplierModalLambda2(
    onClose: () -> Unit,
    onSelect: (SupplierModel) -> Unit
) {
    // Picking a supplier calls onSelect first and onClose second, so the caller gets the choice
    // before the sheet goes away.
    CariSupplier(
        onClose = onClose,
        onItemClick = remember(onSelect, onClose) { { item -> onSelect(item); onClose() } }
    )
}

/**
 * Places the same edit form inside CommonSurfaceCard instead of a sheet. It takes its focus
 * requesters from the caller, makes no visibility check, and expects a non-null unit list.
 */
@Composable
private fun ColumnScope.editPembelianItemModalLambda8(
    qtyValue: String, onQtyChange: (String) -> Unit,
    discountValue: String, onDiscountChange: (String) -> Unit,
    hppValue: String, onHPPChange: (String) -> Unit,
    satuanValue: String, onSatuanChange: (String) -> Unit, availableSatuans: List<String>,
    lokasiValue: String, onLokasiChange: (String) -> Unit, availableLokasis: List<String>,
    item: BeliDetailModel, multiSatuans: List<BarangMultiPriceModel>,
    qtyEditFocus: FocusRequester, discEditFocus: FocusRequester, hppEditFocus: FocusRequester,
    satuanEditFocus: FocusRequester, lokasiEditFocus: FocusRequester, onSave: () -> Unit, onClose: () -> Unit
) {
    CommonSurfaceCard(content = {
        editPembelianItemModalContent(
            qtyValue = qtyValue, hppValue = hppValue, discountValue = discountValue,
            currentSatuan = satuanValue, currentLokasi = lokasiValue, multiSatuans = multiSatuans,
            availableSatuanList = availableSatuans, availableLokasiList = availableLokasis, item = item,
            onQtyValueChange = onQtyChange, onHppValueChange = onHPPChange, onDiscountValueChange = onDiscountChange,
            onSatuanChange = onSatuanChange, onLokasiChange = onLokasiChange, onSave = onSave, onClose = onClose,
            qtyEditFocus = qtyEditFocus, satuanEditFocus = satuanEditFocus, hppEditFocus = hppEditFocus,
            discEditFocus = discEditFocus, lokasiEditFocus = lokasiEditFocus
        )
    })
}


