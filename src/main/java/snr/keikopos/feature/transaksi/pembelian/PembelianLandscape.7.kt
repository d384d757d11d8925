package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.CustomInput

// Header of the purchase form: transaction number and supplier fields and, when a supplier
// is set, that supplier's outstanding balance.
@Composable
private fun PembelianLandscapeBody(state: PembelianState, viewModel: PembelianViewModel) {
    // Typing never changes the supplier field: it is readOnly and its onValueChange does nothing.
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
                    supplierPickerIcon(viewModel)
                },
                placeholder = "Pilih supplier",
            )
        }
        
        // Saldo Hutang aligned baris bawah
        if (!state.beliHead.supplier.isNullOrBlank()) {
            // Shown only when the supplier code is non-blank; a name without a code does not show
            // it. This 4dp gap adds to the 8dp bottom padding of the row above.
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Left side: Label
                Text("Saldo Hutang", style = MaterialTheme.typography.labelMedium)
                
                // Right side: Value
                val selectedSupplier = state.listSupplier.find { it.kode == state.beliHead.supplier }
                // Looks up the supplier by code in listSupplier. With no match or a null saldo it
                // shows "-" and, counting the balance as 0.0, uses the primary color. Only a
                // positive saldo (e.g. 150000.0) gets the error color; zero or negative stays
                // primary.
                Text(
                    selectedSupplier?.saldo?.formatCurrency() ?: "-",
                    color = if ((selectedSupplier?.saldo ?: 0.0) > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
