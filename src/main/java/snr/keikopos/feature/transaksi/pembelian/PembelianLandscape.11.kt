package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber

// Form column of the landscape purchase screen: discount, cash, payment method,
// bank, BG, supplier down payment, due date, remaining debt and save button.
@Composable
private fun PembelianLandscapeFormContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
) {
    // A value of exactly 0.0 renders as an empty field rather than "0", so typing starts from
    // blank. A null discount or cash value still goes through formatInputNumber(0.0), so it does
    // not show as blank.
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
            // The summary box sits between the discount and cash inputs, so the totals it shows
            // are visible before cash is entered.
            DiscountSummaryContent(state)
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

        // A null metodeBayar is shown as "tunai". The keys "tunai", "non_tunai" and "bg" are what
        // setMetode receives, and the BG block below compares against "bg", so these strings must
        // stay in step.
        ModernTab(
            items = paymentMethods,
            selectedKey = state.metodeBayar ?: "tunai",
            onTabSelected = { viewModel.setMetode(it) },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            false,
            isPrimary = true
        )

        // Bank (EDC) for card payments
        if (state.isCardPayment) {
            // The EDC bank picker is shown only when state.isCardPayment is true. A null bank is
            // displayed as an empty string.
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
            // BG number and bank appear only for the "bg" method. weight(1f) on both inputs splits
            // the row evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                CustomInput(
                    value = state.noBG ?: "",
                    onValueChange = { viewModel.updateNoBG(it) },
                    label = "No. BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Nomor Bilyet Giro"
                )
                CustomInput(
                    value = state.bankBG ?: "",
                    onValueChange = { viewModel.updateBankBG(it) },
                    label = "Bank BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Nama bank penerbit BG"
                )
            }
            // The BG dates are free-text fields. The yyyy-MM-dd pattern is only stated in the
            // content description, and the input does not enforce it.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                CustomInput(
                    value = state.tglBG ?: "",
                    onValueChange = { viewModel.updateTglBG(it) },
                    label = "Tanggal BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Tanggal BG (yyyy-MM-dd)"
                )
                CustomInput(
                    value = state.jatuhTempoBG ?: "",
                    onValueChange = { viewModel.updateJatuhTempoBG(it) },
                    label = "Jatuh Tempo BG",
                    modifier = Modifier.weight(1f),
                    contentDescription = "Jatuh tempo BG (yyyy-MM-dd)"
                )
            }
        }

        // --- Uang Muka Supplier Integration ---
        if (state.sisa > 0 && state.availableUangMuka.isNotEmpty()) {
            // The down-payment list appears only while there is remaining debt and at least one
            // candidate exists. Once sisa reaches zero or below, the checkboxes disappear, even
            // for already selected entries.
            Text(
                text = "Link Uang Muka Supplier:",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp)
            )
            state.availableUangMuka.forEach { um ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
                ) {
                    // The checked state comes from membership of um.id in selectedUangMukaIds, so
                    // entries are matched by id, not by object. toggleUangMuka gets the whole
                    // record together with the new checked value.
                    Checkbox(
                        checked = state.selectedUangMukaIds.contains(um.id),
                        onCheckedChange = { viewModel.toggleUangMuka(um, it) }
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        // This shows the supplier code when namaSupplier is null, followed by the
                        // balance still left on that down payment.
                        Text(
                            text = "${um.namaSupplier ?: um.supplier} - ${formatCurrency(um.sisa)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The note is shown only when it is non-null and contains non-whitespace
                        // text. A null, empty or blank keterangan adds no line.
                        if (um.keterangan?.isNotBlank() == true) {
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
            // The due-date field is shown only while sisa > 0. A day count of 0 renders as empty,
            // and the raw text goes to updateJatuhTempoDays for parsing. The debt summary below
            // uses the error colour for sisa > 0 and green for zero or negative.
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
        
        // Saving is possible only with at least one cart item. isSaving switches the button to its
        // loading state while a save is running.
        CustomButton(
            "SIMPAN TRANSAKSI",
            onClick = { viewModel.saveTransaction() },
            enabled = state.cartItems.isNotEmpty(),
            isLoading = state.isSaving,
            contentDescription = "Simpan transaksi",
        )
    }
}
