package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CustomInput

// Supervisor authorization input shown before a large void.
@Composable
private fun VoidAuthorizationSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor.")
        // The error line appears only while an error message is set.
        state.supervisorPinError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        CustomInput(
            value = state.supervisorPinInput,
            onValueChange = remember(viewModel) { viewModel::onSupervisorPinChange },
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Username supervisor untuk otorisasi void"
        )
    }
}

private fun onBarcodeScanned(
    viewModel: PenjualanViewModel,
    showScanner: MutableState<Boolean>,
    barcode: String,
) {
    // The scanned code goes through the kode input and is then added the same way as typed entry;
    // the scanner closes after this one scan.
    viewModel.onKodeInputChange(barcode)
    viewModel.addFromKodeInput()
    showScanner.value = false
}

private fun onCustomerBarcodeScanned(
    viewModel: PenjualanViewModel,
    showCustomerScanner: MutableState<Boolean>,
    barcode: String,
) {
    // Same order as product scans: fill the customer kode first, add, then close.
    viewModel.onCustomerKodeChange(barcode)
    viewModel.addCustomerFromKodeInput()
    showCustomerScanner.value = false
}

private fun onVarianSelected(viewModel: PenjualanViewModel, it: BarangVarianEntity) {
    viewModel.selectVarian(it)
}

private fun onUnitSelected(viewModel: PenjualanViewModel, it: BarangUnitEntity) {
    viewModel.selectUnit(it)
}

private fun onMultipleUnitsSelected(
    viewModel: PenjualanViewModel,
    units: List<BarangUnitEntity>,
) {
    viewModel.selectMultipleUnits(units)
}
