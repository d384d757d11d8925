/*
 * Computes a per-unit cost price (HPP) from a quantity, an optional unit, a subtotal and two
 * chained percentage discounts, and shows the result live. Every input is held as remembered text,
 * and each recomposition parses it again into numbers, so the result always reflects the current
 * fields. When satuans is not empty, the chosen unit supplies a conversion factor, and a second
 * line shows the price per smallest unit. Pressing OK sends the unit and its factor through
 * onSatuanSelected first, then the result and quantity through onConfirm. The system back action,
 * Escape and BATAL all call onBack. Two private modifiers move focus when Enter is pressed, so a
 * hardware keyboard can step through the fields.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.BackHandler

// ===================================================================================
// COMPONENTS / SHARED UI
// ===================================================================================

/**
 * Simple HPP Calculator Component / Screen
 * Format: subtotalHpp - (disc1% * subtotalHpp) - (disc2% * (subtotalHpp - disc1%)), then / totalQty
 *
 * Jika [satuans] tidak kosong, tampilkan dropdown satuan + konversi qty otomatis.
 * Parameter [initialQty] untuk pre-fill quantity dari data barang.
 */
@Composable
fun CalculatorHargaScreen(
    initialQty: String = "1",
    satuans: List<BarangMultiPriceModel> = emptyList(),
    initialSatuan: String? = null,
    onSatuanSelected: ((String, Double) -> Unit)? = null,
    onBack: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    // remember has no key, so initialQty is read only on first composition; a later change to the
    // parameter does not reset the field.
    var qty by remember { mutableStateOf(initialQty) }
    // Satuan dipertahankan dari parameter, default = satuan pertama (atau "")
    var selectedSatuan by remember { mutableStateOf(initialSatuan ?: satuans.firstOrNull()?.satuan ?: "") }
    // Subtotal and both discounts start empty; the parsing below treats empty as 0, so the result
    // starts at 0.
    var subtotalHpp by remember { mutableStateOf("") }
    var disc1 by remember { mutableStateOf("") }
    var disc2 by remember { mutableStateOf("") }

    // Konversi qty otomatis berdasarkan satuan terpilih.
    // Cocokkan dengan field `satuan`.
    val selectedMulti = satuans.firstOrNull { it.satuan == selectedSatuan }
    // The factor is the qty of the entry whose satuan equals the selected unit. It falls back to
    // 1.0 when nothing matches (satuans empty or the selection blank) or when that qty is null.
    // Example: selecting an entry with qty 12 gives konversi 12.
    val konversi = selectedMulti?.qty ?: 1.0
    // A blank selection still yields a readable result label, which then reads "HPP per satuan:".
    val satuanLabel = selectedSatuan.ifBlank { "satuan" }

    // Satuan terkecil sebagai referensi "per unit" (qty konversi terendah)
    val baseSatuan = satuans.minByOrNull { it.qty ?: 1.0 }?.satuan ?: "pcs"

    // Auto-focus saat hardware keyboard tersedia
    val focusRequesterQty = remember { FocusRequester() }
    // This requester is attached only when the dropdown is composed. For that reason, every
    // requestFocus on it is guarded by satuans.isNotEmpty().
    val satuanFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Keyed on Unit, so it runs once when the screen enters composition. The qty field is
    // auto-focused only when a hardware keyboard is present.
    LaunchedEffect(Unit) {
        if (AppState.isHardwareKeyboardAvailable()) focusRequesterQty.requestFocus()
    }

    // Every character other than digits and '.' is dropped before parsing, so "12,500" becomes
    // 12500. Text with two dots, or with no digits, fails to parse and counts as 0.
    val hppVal = subtotalHpp.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
    // The discounts are parsed unfiltered; any text that does not parse, including empty, counts
    // as 0%.
    val d1Val = disc1.toDoubleOrNull() ?: 0.0
    val d2Val = disc2.toDoubleOrNull() ?: 0.0
    // Qty falls back to 1.0 rather than 0 when it does not parse, so an empty qty field divides by
    // 1.
    val qtyVal = qty.toDoubleOrNull() ?: 1.0

    // The discounts are chained: disc2 applies to what remains after disc1, not to the original
    // subtotal. Example: hpp 100000 with disc1 10 gives d1Amount 10000.
    val d1Amount = (d1Val / 100.0) * hppVal
    // Continuing the example, disc2 5 applies to 90000 and gives 4500.
    val d2Amount = (d2Val / 100.0) * (hppVal - d1Amount)
    // Continuing the example, hppOk = 100000 - 10000 - 4500 = 85500.
    val hppOk = hppVal - d1Amount - d2Amount
    // A qty typed as "0" parses to 0.0, which this check catches so the result is 0 instead of
    // Infinity or NaN. Example: 85500 with qty 10 gives 8550.
    val result = if (qtyVal == 0.0) 0.0 else hppOk / qtyVal

    // The system back action leaves the screen the same way the header and BATAL do.
    BackHandler { onBack() }

    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .onKeyEvent {
                // onKeyEvent on the outer Column sees only key events the focused child did not
                // consume. Escape or Back on key-down calls onBack and returns true; every other
                // key passes through.
                if (it.type == KeyEventType.KeyDown) {
                    if (it.key == Key.Escape || it.key == Key.Back) {
                        onBack()
                        true
                    } else false
                } else false
            }
    ) {
        // The header gets the same onBack, so its back control matches the other exits.
        LocalHeaderSection(
            "Kalkulator Harga",
            "Hitung HPP per satuan",
            onBack
        )
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Row Qty + Satuan (dropdown jika ada)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Enter is handled twice with the same target. onQtyEnterNext catches hardware
                // Enter, and the IME Next action covers the soft keyboard.
                CustomInput(
                    value = qty,
                    onValueChange = { qty = it },
                    label = "Total Qty",
                    modifier = Modifier
                        .focusRequester(focusRequesterQty)
                        .onQtyEnterNext(satuans, satuanFocus, focusManager)
                        .weight(1f),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            if (satuans.isNotEmpty()) satuanFocus.requestFocus()
                            else focusManager.moveFocus(FocusDirection.Next)
                        }
                    ),
                    textAlign = TextAlign.End,
                    contentDescription = "Jumlah quantity barang"
                )
                if (satuans.isNotEmpty()) {
                    // The helper returns a pair of display labels and stored values. The stored
                    // value becomes selectedSatuan, and it must equal an entry's satuan for
                    // konversi above to find a factor.
                    val (calcSatuanLabels, calcSatuanValues) = buildSatuanDropdownOptions(baseSatuan, satuans)
                    // Confirming a choice or pressing done moves focus on to the subtotal field,
                    // continuing the keyboard flow from qty.
                    CustomExposedDropdown(
                        value = selectedSatuan,
                        onValueChange = { selectedSatuan = it },
                        label = "Satuan",
                        options = calcSatuanLabels,
                        optionValues = calcSatuanValues,
                        modifier = Modifier
                            .focusRequester(satuanFocus)
                            .weight(1f),
                        contentDescription = "Satuan perhitungan — konversi dipakai otomatis",
                        onSelectionConfirmed = { focusManager.moveFocus(FocusDirection.Next) },
                        onDone = { focusManager.moveFocus(FocusDirection.Next) }
                    )
                }
            }

            // ThousandSeparatorTransformation changes only what is displayed. The stored text
            // stays raw, and hppVal filters it anyway.
            CustomInput(
                value = subtotalHpp,
                onValueChange = { subtotalHpp = it },
                label = "Subtotal HPP",
                modifier = Modifier.onEnterNext(focusManager),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Next) }
                ),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                contentDescription = "Subtotal harga pokok penjualan"
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Stepping forward from disc1 leads to disc2 through both hardware Enter and the
                // IME Next action.
                CustomInput(
                    value = disc1,
                    onValueChange = { disc1 = it },
                    label = "Disc 1 (%)",
                    modifier = Modifier.weight(1f).onEnterNext(focusManager),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = { focusManager.moveFocus(FocusDirection.Next) }
                    ),
                    textAlign = TextAlign.End,
                    contentDescription = "Diskon pertama dalam persen"
                )
                // This is the last input. The IME Done action clears focus, while hardware Enter,
                // caught by onEnterNext, still moves focus to the next focusable element.
                CustomInput(
                    value = disc2,
                    onValueChange = { disc2 = it },
                    label = "Disc 2 (%)",
                    modifier = Modifier.weight(1f).onEnterNext(focusManager),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { focusManager.clearFocus() }
                    ),
                    textAlign = TextAlign.End,
                    contentDescription = "Diskon kedua dalam persen"
                )
            }

            HorizontalDivider()

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The label names the selected unit, because result is the price for one of that
                // unit.
                Text("HPP per $satuanLabel:")
                Text(
                    formatThousandSeparator(result),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
            // The row appears only for units bigger than the base. It divides by the factor: 8550
            // per unit with konversi 12 shows 712.5 per base unit.
            if (konversi > 1.0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // baseSatuan is the entry with the lowest qty, where a null qty counts as 1.0.
                    // When satuans is empty it is "pcs", but this row stays hidden then because
                    // konversi is 1.0.
                    Text("per $baseSatuan:")
                    Text(
                        formatThousandSeparator(result / konversi),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onSatuanSelected runs before onConfirm, so the caller gets the unit and factor
                // first. The qty sent is the parsed value, which is 1.0 for unparseable text.
                CustomButton(
                    text = "OK",
                    onClick = {
                        // Selalu kirim satuan yang dipilih + konversi qty-nya
                        // Callback tetap dipanggil walau satuans kosong (mode kalkulasi murni)
                        onSatuanSelected?.invoke(selectedSatuan, konversi)
                        onConfirm(result, qtyVal)
                    },
                    modifier = Modifier.weight(1f),
                    contentDescription = "Konfirmasi hasil kalkulasi harga"
                )
                // Cancel passes onBack directly, so it behaves the same as the header back
                // control, Escape and the system back action.
                CustomButton(
                    text = "BATAL",
                    onClick = onBack,
                    modifier = Modifier.weight(1f),
                    containerColor = MaterialTheme.colorScheme.error,
                    contentDescription = "Batalkan kalkulasi harga"
                )
            }
        }
    }
}

/** Enter-to-Next lokal untuk field Qty di CalculatorHargaScreen */
private fun Modifier.onQtyEnterNext(
    satuans: List<BarangMultiPriceModel>,
    satuanFocus: FocusRequester,
    focusManager: FocusManager
): Modifier = this.onPreviewKeyEvent { event ->
    if (event.type == KeyEventType.KeyDown &&
        (event.key == Key.Enter || event.key == Key.NumPadEnter)
    ) {
        // When the dropdown exists, focus jumps straight to it through its requester instead of
        // relying on traversal order.
        if (satuans.isNotEmpty()) satuanFocus.requestFocus()
        else focusManager.moveFocus(FocusDirection.Next)
        // Returning true consumes Enter, so the text field never receives it as input.
        true
    } else false
}

/**
 * Modifier helper untuk Enter-to-Next.
 * Menangkap Enter lewat onPreviewKeyEvent lalu pindah fokus ke field berikutnya.
 */
private fun Modifier.onEnterNext(focusManager: FocusManager): Modifier =
    this.onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            // moveFocus(Next) follows Compose's default traversal order, which here runs through
            // the fields in layout order.
            focusManager.moveFocus(FocusDirection.Next)
            // The consumed Enter does not reach the text field, and it does not reach the Column's
            // onKeyEvent either.
            true
        } else false
    }
