package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency

// Summary section: totals card, optional DPP/PPN breakdown, payment tabs,
// BG or EDC bank fields, and the save button.
@Composable
fun ReturJualSummarySection(
    state: ReturJualState,
    viewModel: ReturJualViewModel
) {
    Surface {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(CommonUiDimens.cornerSm)
            ) {
                ReturJualSummaryCardContent(state)
            }

            // Tampilkan breakdown PPN jika rate > 0
            if (state.ppnRate > 0) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    Text("DPP (Dasar Pengenaan Pajak)", style = MaterialTheme.typography.labelMedium)
                    Text(formatCurrency(state.dpp), style = MaterialTheme.typography.bodySmall)
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    // The rate is truncated, not rounded, so 11.5 shows as "PPN (11%)".
                    Text(
                        "PPN (${state.ppnRate.toInt()}%)",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        formatCurrency(state.ppnAmount),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            val methodOptions = listOf(
                ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
                ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
            )
            ModernTab(
                items = methodOptions,
                selectedKey = if (state.isCardPayment) "non_tunai" else "tunai",
                onItemSelected = remember(viewModel) { { key -> onPaymentTabSelected(viewModel, key) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                invertColorsOnSelected = false,
                true
            )

            // BG fields depend on metodeBayar alone, not on the cash or card tab. Unset values
            // show as empty text.
            if (state.metodeBayar == "bg") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        value = state?.noBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgNumberChanged(viewModel, v) } },
                        label = "No. BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Nomor Bilyet Giro"
                    )
                    CustomInput(
                        value = state?.bankBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgBankChanged(viewModel, v) } },
                        label = "Bank BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Nama bank penerbit BG"
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        value = state?.tglBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgDateChanged(viewModel, v) } },
                        label = "Tanggal BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Tanggal BG (yyyy-MM-dd)"
                    )
                    CustomInput(
                        value = state?.jatuhTempoBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgDueDateChanged(viewModel, v) } },
                        label = "Jatuh Tempo BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Jatuh tempo BG (yyyy-MM-dd)"
                    )
                }
            }

            // The EDC bank choice appears only for card payment. A null bank shows as empty.
            if (state.isCardPayment) {
                CustomExposedDropdown(
                    value = state.returHead.bank ?: "",
                    onValueChange = remember(viewModel) { { v -> onEdcBankSelected(viewModel, v) } },
                    label = "Bank (EDC)",
                    options = viewModel.getAvailableBanks(),
                    placeholder = "Pilih bank untuk pembayaran non-tunai",
                    isRequired = true
                )
            }

            // Saving is possible only with at least one cart item. isLoading reflects isSaving.
            CustomButton(
                text = "SIMPAN TRANSAKSI",
                onClick = remember(viewModel) { { viewModel.saveTransaction() } },
                modifier = Modifier.fillMaxWidth(),
                isLoading = state.isSaving,
                enabled = state.cartItems.isNotEmpty()
            )
        }
    }
}

/**
 * Card text inside the primary-coloured surface, drawn in onPrimary for contrast.
 */
@Composable
private fun ReturJualSummaryCardContent(state: ReturJualState) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Total Item", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
            Text("Sumber Retur", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${state.cartItems.size} item", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            // A null or blank supervisor shows the placeholder rather than an empty cell.
            Text(state.returHead.bySupervisor?.takeIf { it.isNotBlank() } ?: "Belum ditentukan", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        }

        // Analisis Status Retur
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Status Item", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
            Text("Cara Pengembalian", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Groups items by status, ignoring case, with null grouped as "unknown", then sums
            // jumlah per group in order of first appearance. For example, "Rusak" 2, "rusak" 3 and
            // null 1 give "Rusak: 5, Unknown: 1".
            val statusSummary = state.cartItems.groupBy { it.status?.lowercase() ?: "unknown" }
                .entries.joinToString(", ") { (status, list) ->
                    "${status.replaceFirstChar { it.uppercase() }}: ${list.sumOf { it.jumlah }}"
                }
            Text(text = statusSummary, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)

            // Underscores become spaces before uppercasing, so "a_b" shows as "A B". A null value
            // shows the placeholder.
            Text(text = state.returHead.caraPengembalian?.replace("_", " ")?.uppercase() ?: "Belum ditentukan", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = CommonUiDimens.spacingXs), color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.3f))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Total Retur", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            // The headline figure is totals.grandTotal as given, not a sum built here from DPP and
            // PPN.
            Text(formatCurrency(state.totals.grandTotal), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * Changes the view model only when the tapped tab differs from the current mode, because
 * toggleCardPayment flips the flag and tapping the already selected tab would flip it back. It
 * reads pembelianState.value at tap time, since the remembered callback outlives the state it was
 * built with.
 */
private fun onPaymentTabSelected(viewModel: ReturJualViewModel, key: String) {
    val isNonTunai = key == "non_tunai"
    if (isNonTunai != viewModel.pembelianState.value.isCardPayment) {
        viewModel.toggleCardPayment()
    }
}

/**
 * Each field handler copies returHead with exactly one field replaced, leaving the rest as they
 * are.
 */
private fun onBgNumberChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(noBG = value) }
}

private fun onBgBankChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(bankBG = value) }
}

private fun onBgDateChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(tglBG = value) }
}

private fun onBgDueDateChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(jatuhTempoBG = value) }
}

private fun onEdcBankSelected(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(bank = value) }
}
