package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency

// Summary of the return-purchase: total, tax rows, payment method, giro/bank inputs and the save button.
@Composable
fun ReturBeliSummarySection(state: ReturBeliState, viewModel: ReturBeliViewModel) {
    Surface {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CommonUiDimens.cornerSm),
                color = MaterialTheme.colorScheme.primary
            ) {
                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                    Text(
                        "TOTAL RETUR",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        formatCurrency(state.grandTotal),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }

            // Tax breakdown is only shown when PPN applies
            if (state.ppnRate > 0.0) {
                // DPP is shown next to PPN so the tax base and the tax amount can be compared.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("DPP (Dasar Pengenaan Pajak)", style = MaterialTheme.typography.labelMedium)
                    Text(formatCurrency(state.dpp), style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // toInt() truncates the rate for the label, so 11.5 is shown as "11%". The
                    // amount beside it still uses the unrounded ppnAmount.
                    Text(
                        "PPN (${state.ppnRate.toInt()}%)",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        formatCurrency(state.ppnAmount),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // The selected tab is derived from isCardPayment rather than stored, so the two tab
            // keys must match the strings checked here. Any key other than "non_tunai" is sent to
            // the view model as a cash payment.
            ModernTab(
                listOf(
                    ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
                    ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
                ),
                if (state.isCardPayment) "non_tunai" else "tunai",
                { key -> viewModel.setCardPayment(key == "non_tunai") },
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                false,
                true
            )

            // Bilyet giro details
            if (state.metodeBayar == "bg") {
                // This section depends on metodeBayar, not on the tab, so it can appear alongside
                // either tab. Null fields are shown as empty text. The dates are free text; the
                // yyyy-MM-dd format appears only as a placeholder and is not checked here.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        state.noBG ?: "",
                        { viewModel.updateNoBG(it) },
                        "No. BG",
                        Modifier.weight(1f),
                        placeholder = "Nomor Bilyet Giro"
                    )
                    CustomInput(
                        state.bankBG ?: "",
                        { viewModel.updateBankBG(it) },
                        "Bank BG",
                        Modifier.weight(1f),
                        placeholder = "Nama bank penerbit BG"
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        state.tglBG ?: "",
                        { viewModel.updateTglBG(it) },
                        "Tanggal BG",
                        Modifier.weight(1f),
                        placeholder = "Tanggal BG (yyyy-MM-dd)"
                    )
                    CustomInput(
                        state.jatuhTempoBG ?: "",
                        { viewModel.updateJatuhTempoBG(it) },
                        "Jatuh Tempo BG",
                        Modifier.weight(1f),
                        placeholder = "Jatuh tempo BG (yyyy-MM-dd)"
                    )
                }
            }

            // The bank picker exists only for non-cash payment. A null bank on returHead is shown
            // as an empty selection.
            if (state.isCardPayment) {
                CustomExposedDropdown(
                    state.returHead.bank ?: "",
                    "Bank (EDC)",
                    viewModel.availableBanks,
                    { viewModel.updateBank(it) },
                    placeholder = "Pilih bank untuk pembayaran non-tunai",
                    searchable = true
                )
            }

            // Saving is allowed only when the cart has at least one item. isSaving drives the
            // button's loading state while a save runs.
            CustomButton(
                "SIMPAN TRANSAKSI",
                { viewModel.saveTransaction() },
                Modifier.fillMaxWidth(),
                isLoading = state.isSaving,
                enabled = state.cartItems.isNotEmpty()
            )
        }
    }
}
