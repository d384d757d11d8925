/*
 * Computes a purchase cost per unit including PPN from a subtotal, a tax rate and a quantity. The
 * result is recalculated on every recomposition from the four text states. Optional satuan entries
 * supply a conversion factor, and the chosen satuan's qty divides the per-satuan result to show a
 * cost per base satuan. Enter keys and IME actions move focus from qty to satuan to subtotal to
 * PPN. Escape, Back and the back handler leave through onBack, and OK reports the satuan first,
 * then the result and quantity.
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

/**
 * HPP calculator with PPN: (subtotal before PPN + PPN%) / total qty.
 * Same parameters as [CalculatorHargaScreen]; [onConfirm] gets (HPP per satuan incl. PPN, qty).
 */
@Composable
fun CalculatorPPNScreen(
    initialQty: String = "1",
    satuans: List<BarangMultiPriceModel> = emptyList(),
    initialSatuan: String? = null,
    onSatuanSelected: ((String, Double) -> Unit)? = null,
    onBack: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    // remember has no keys, so initialQty and initialSatuan are read only on first composition,
    // and later changes from the caller are ignored.
    var qty by remember { mutableStateOf(initialQty) }
    // Without initialSatuan the first entry is used, or an empty string when there are no satuans.
    var selectedSatuan by remember { mutableStateOf(initialSatuan ?: satuans.firstOrNull()?.satuan ?: "") }
    var subtotal by remember { mutableStateOf("") }
    // Tarif PPN umum 11%
    var ppnPersen by remember { mutableStateOf("11") }

    val selectedMulti = satuans.firstOrNull { it.satuan == selectedSatuan }
    // konversi is 1 when selectedSatuan is not among the satuans or its qty is null.
    val konversi = selectedMulti?.qty ?: 1.0
    val satuanLabel = selectedSatuan.ifBlank { "satuan" }
    // The base satuan is the entry with the smallest qty, a null qty counting as 1, or "pcs" when
    // there are no entries.
    val baseSatuan = satuans.minByOrNull { it.qty ?: 1.0 }?.satuan ?: "pcs"

    val focusRequesterQty = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    LaunchedEffect(Unit) {
        // Qty gets focus at start only when a hardware keyboard is present, so touch-only devices
        // start with nothing focused.
        if (AppState.isHardwareKeyboardAvailable()) focusRequesterQty.requestFocus()
    }

    // The thousand separator is only visual, so the text is filtered to digits and '.'
    val subtotalVal = subtotal.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
    // A PPN value that does not parse counts as 0%, so the total then equals the subtotal.
    val ppnVal = ppnPersen.toDoubleOrNull() ?: 0.0
    // A qty that does not parse, including empty text, counts as 1. A typed 0 is handled below.
    val qtyVal = qty.toDoubleOrNull() ?: 1.0

    // Example: subtotal 100000, PPN 11 -> PPN 11000, total 111000; qty 12 -> 9250 per satuan
    val ppnAmount = subtotalVal * ppnVal / 100.0
    val totalPpn = subtotalVal + ppnAmount
    // A qty of 0 gives 0 instead of dividing by zero.
    val result = if (qtyVal == 0.0) 0.0 else totalPpn / qtyVal

    // System back and the Escape or Back key handler below both end in onBack.
    BackHandler { onBack() }

    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .onKeyEvent {
                // The column's onKeyEvent receives key events the focused field did not consume.
                // Returning true stops them there.
                if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Back)) {
                    onBack()
                    true
                } else false
            }
    ) {
        LocalHeaderSection(
            "Kalkulator PPN",
            "Hitung HPP per satuan termasuk PPN",
            onBack
        )
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Hardware Enter is handled by onQtyEnterNext, and the soft keyboard's Next by
                // keyboardActions. Both take the same route.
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
                    placeholder = "Jumlah quantity barang"
                )
                // The dropdown, and with it the only attachment of satuanFocus, exists only when
                // there are satuans. That is why every jump to satuanFocus checks satuans first.
                if (satuans.isNotEmpty()) {
                    val (calcSatuanLabels, calcSatuanValues) = buildSatuanDropdownOptions(baseSatuan, satuans)
                    CustomExposedDropdown(
                        value = selectedSatuan,
                        onValueChange = { selectedSatuan = it },
                        label = "Satuan",
                        options = calcSatuanLabels,
                        optionValues = calcSatuanValues,
                        modifier = Modifier
                            .focusRequester(satuanFocus)
                            .weight(1f),
                        placeholder = "Satuan perhitungan — konversi dipakai otomatis",
                        onSelectionConfirmed = { focusManager.moveFocus(FocusDirection.Next) },
                        onDone = { focusManager.moveFocus(FocusDirection.Next) }
                    )
                }
            }

            // The field keeps the raw text. ThousandSeparatorTransformation only changes what is
            // shown, and parsing above filters the text.
            CustomInput(
                value = subtotal,
                onValueChange = { subtotal = it },
                label = "Subtotal (sebelum PPN)",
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
                placeholder = "Subtotal harga pembelian sebelum PPN"
            )
            // Hardware Enter moves focus to the next field, while the soft keyboard's Done clears
            // focus.
            CustomInput(
                value = ppnPersen,
                onValueChange = { ppnPersen = it },
                label = "PPN (%)",
                modifier = Modifier.onEnterNext(focusManager),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = { focusManager.clearFocus() }
                ),
                textAlign = TextAlign.End,
                placeholder = "Tarif PPN dalam persen"
            )

            HorizontalDivider()

            // These three rows use the values computed above on every recomposition, so they
            // follow each keystroke.
            PpnResultRow("PPN:", ppnAmount)
            PpnResultRow("Total + PPN:", totalPpn)
            PpnResultRow("HPP per $satuanLabel:", result)
            // This row shows only when the chosen satuan holds more than one base unit. For
            // example, 9250 per box of 12 gives about 770.83 per base satuan.
            if (konversi > 1.0) {
                PpnResultRow("per $baseSatuan:", result / konversi)
            }

            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onSatuanSelected runs before onConfirm, so a caller that closes the screen in
                // onConfirm has already received the satuan and its conversion.
                CustomButton(
                    text = "OK",
                    onClick = {
                        onSatuanSelected?.invoke(selectedSatuan, konversi)
                        onConfirm(result, qtyVal)
                    },
                    modifier = Modifier.weight(1f),
                    contentDescription = "Konfirmasi hasil kalkulasi PPN"
                )
                CustomButton(
                    text = "BATAL",
                    onClick = onBack,
                    modifier = Modifier.weight(1f),
                    containerColor = MaterialTheme.colorScheme.error,
                    contentDescription = "Batalkan kalkulasi PPN"
                )
            }
        }
    }
}

/**
 * Shows the label on the left and the value on the right, in bold primary color and formatted by
 * formatThousandSeparator.
 */
@Composable
private fun PpnResultRow(label: String, value: Double) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label)
        Text(
            formatThousandSeparator(value),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Enter on Qty: to the satuan dropdown when present, else the next field */
private fun Modifier.onQtyEnterNext(
    satuans: List<BarangMultiPriceModel>,
    satuanFocus: FocusRequester,
    focusManager: FocusManager
): Modifier = this.onPreviewKeyEvent { event ->
    if (event.type == KeyEventType.KeyDown &&
        (event.key == Key.Enter || event.key == Key.NumPadEnter)
    ) {
        // Focus goes to the satuan dropdown only when it exists; otherwise it moves to the next
        // field in order.
        if (satuans.isNotEmpty()) satuanFocus.requestFocus()
        else focusManager.moveFocus(FocusDirection.Next)
        // Returning true consumes Enter in the preview pass, before the text field receives it.
        true
    } else false
}

/** Enter-to-Next */
private fun Modifier.onEnterNext(focusManager: FocusManager): Modifier =
    this.onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            focusManager.moveFocus(FocusDirection.Next)
            // Consuming Enter keeps it from reaching the field as input after focus has moved.
            true
        } else false
    }
