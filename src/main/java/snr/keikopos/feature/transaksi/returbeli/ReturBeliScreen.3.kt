package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput

/**
 * Header fields of a purchase return; every value is read from state.
 */
@Composable
private fun ReturBeliInfoSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onSearchSupplier: () -> Unit,
    onScanSupplier: () -> Unit = {}
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // No. Transaksi
        CustomInput(
            value = state.returHead.noTrx,
            onValueChange = { },
            label = "No. Transaksi",
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            description = "Nomor transaksi retur beli"
        )

        // Supplier — click to search
        val supplierText = "${state.returHead.supplier ?: "000"} — ${state.returHead.namaSupplier ?: ""}"
        // With no supplier chosen this shows "000 — ". Typing is ignored; only the search
        // callbacks change the supplier.
        CustomInput(
            value = supplierText,
            onValueChange = { },
            label = "Supplier (F5)",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSearchSupplier() },
            enabled = true,
            description = "Pilih atau cari supplier",
            trailingIcon = {
                Row {
                    IconButton(
                        onClick = { onScanSupplier() },
                        modifier = Modifier.size(20.dp)
                    ) {
                        Icon(Icons.Filled.QrCodeScanner, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                    // Clicking the field itself and this icon both open the same supplier search.
                    IconButton(
                        onClick = { onSearchSupplier() },
                        modifier = Modifier.size(20.dp)
                    ) {
                        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
            }
        )

        // Tipe PPN — selection forwarded to viewModel
        run {
            val tipePpnDisplay = mapOf(
                "EXCLUDED" to "PPN Excl (harga + PPN)",
                "INCLUDED" to "PPN Incl (harga sudah termasuk PPN)",
                "NON_PPN" to "Non PPN"
            )
            // This order sets both the dropdown order and the index lookup used on selection.
            val tipePpnValues = listOf("EXCLUDED", "INCLUDED", "NON_PPN")
            // Labels are built from tipePpnValues in the same order, so a label's index maps back
            // to its value; a value missing from the map falls back to its own key as the label.
            val tipePpnLabels = tipePpnValues.map { tipePpnDisplay[it] ?: it }
            // An unknown or null inputTipePpn shows the Excluded label, though the state itself is
            // left unchanged.
            CustomExposedDropdown(
                value = tipePpnDisplay[state.inputTipePpn] ?: "PPN Excl (harga + PPN)",
                label = "Tipe PPN",
                items = tipePpnLabels,
                onItemSelected = { displayLabel ->
                    val idx = tipePpnLabels.indexOf(displayLabel)
                    val value = if (idx >= 0) tipePpnValues[idx] else displayLabel
                    viewModel.tipePpnChanged(value)
                },
                description = "Included = harga sudah termasuk PPN. Excluded = harga + PPN terpisah.",
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
