package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

// Transaction number and customer fields of the info section; tapping the customer field opens the search.
@Composable
private fun ReturJualInfoContent(
    state: ReturJualState,
    onSearchCustomer: () -> Unit,
    onScanCustomer: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Edits are forwarded to onNoTrxChange, so the shown value changes only once
        // state.returHead.noTrx is updated.
        CustomInput(
            value = state.returHead.noTrx,
            onValueChane = { onNoTrxChange(it) },
            label = "No. Transaksi",
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            contentDescription = "Nomor transaksi retur jual",
        )
        // A missing customer code shows as "000" and a missing name as empty, so the field always
        // shows a code and a dash even before a customer is chosen.
        CustomInput(
            value = "${state.returHead.customer ?: "000"} — ${state.returHead.namaCustomer ?: ""}",
            onValueChane = { onCustomerChange(it) },
            label = "Customer (F5)",
            enabled = true,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSearchCustomer() },
            trailingIcon = { customerTrailingIcon(onScanCustomer, onSearchCustomer) },
            contentDescription = "Pilih atau cari customer",
        )
    }
}

/**
 * The Done action hands all work to the view model's checkBarang.
 */
private fun ReturJualInputSectionDone(viewModel: ReturJualViewModel, keyboardActions: KeyboardActionScope) {
    viewModel.checkBarang()
}
