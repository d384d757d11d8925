package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.v_BarangModel

// ============== Barang Handlers ==============
private fun barangSelected(viewModel: ReturJualViewModel, barang: v_BarangModel) {
    viewModel.onBarangSelected(barang)
}

private fun multipleBarangsAdded(viewModel: ReturJualViewModel, items: Map<Any, Any>) {
    viewModel.addMultipleBarangs(items)
}

/**
 * addBarang reads nothing from its caller, so the scanned barcode goes through the same input
 * field as a typed code before checkBarang runs. The scanner closes afterwards.
 */
private fun kodeScanned(viewModel: ReturJualViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    showScanner.value = false
}

// ============== Customer Handlers ==============
private fun customerSelected(viewModel: ReturJualViewModel, showCariCustomer: MutableState<Boolean>, customer: CustomerModel) {
    viewModel.onCustomerChange(customer.kode)
    showCariCustomer.value = false
}

/**
 * Both dismissing and selecting hide the sheet, so it never stays open after a choice.
 */
@Composable
private fun ColumnScope.CariCustomerSheet(viewModel: ReturJualViewModel, showCariCustomer: MutableState<Boolean>) {
    // Customer Search Bottom Sheet
    CariCustomer(
        onDismiss = { showCariCustomer.value = false },
        onCustomerSelected = { customer -> customerSelected(viewModel, showCariCustomer, customer) }
    )
}

/**
 * The raw scanned barcode is used directly as the customer code, the same value that picking from
 * search passes as customer.kode.
 */
private fun customerScanned(viewModel: ReturJualViewModel, showCustomerScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onCustomerChange(barcode)
    showCustomerScanner.value = false
}

// ============== Popup Handlers ==============
private fun varianSelected(viewModel: ReturJualViewModel, it: BarangVarianEntity) {
    viewModel.selectVarian(it)
}

private fun unitSelected(viewModel: ReturJualViewModel, it: BarangUnitEntity) {
    viewModel.selectUnit(it)
}
/**
 * The passed flag is ignored, and each call flips the current state instead of setting it.
 */
private fun customerInfoToggled(viewModel: ReturJualViewModel, it: Boolean) {
    viewModel.toggleCustomerInfo()
}

private fun infoFieldChanged(it: String) {
}

private fun infoFieldChanged2(it: String) {
}

/** Tombol scan dan cari pelanggan untuk Retur Jual. */
@Composable
private fun ReturJualInfoButtons(
    onScanCustomer: () -> Unit,
    onSearchCustomer: () -> Unit
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onScanCustomer,
            tooltip = "Scan barcode",
            accessibilityDescription = "Scan barcode pelanggan"
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onSearchCustomer,
            tooltip = "Cari",
            accessibilityDescription = "Cari pelanggan"
        )
    }
}
