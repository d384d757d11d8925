package snr.keikopos.feature.transaksi.returbeli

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
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

private fun selectBarang(viewModel: ReturBeliViewModel, barang: v_BarangModel) {
    viewModel.onBarangSelected(barang)
}

private fun addBarangs(viewModel: ReturBeliViewModel, items: Map<*, *>) {
    viewModel.addMultipleBarangs(items)
}

private fun onScanBarcode(viewModel: ReturBeliViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    // The code is set before checkBarang runs, so the check works on the scanned code. The scanner
    // closes only after both calls.
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    setShowScanner(showScanner, false)
}

private fun onSupplierPicked(viewModel: ReturBeliViewModel, showCariSupplier: MutableState<Boolean>, supplier: SupplierModel) {
    viewModel.onSupplierChange(supplier.kode)
    setShowCariSupplier(showCariSupplier, false)
}

@Composable
private fun ColumnScope.CariSupplierSheet(viewModel: ReturBeliViewModel, showCariSupplier: MutableState<Boolean>) {
    CariSupplier(
        onDismiss = { setShowCariSupplier(showCariSupplier, false) },
        onSelect = { onSupplierPicked(viewModel, showCariSupplier, it) }
    )
}

/**
 * The scanned text goes in as the supplier code unchanged, while a picked supplier passes its kode
 * field.
 */
private fun onSupplierScanned(viewModel: ReturBeliViewModel, showSupplierScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onSupplierChange(barcode)
    setShowSupplierScanner(showSupplierScanner, false)
}

private fun selectVarian(viewModel: ReturBeliViewModel, it: BarangVarianEntity) {
    viewModel.selectVarian(it)
}

private fun selectUnit(viewModel: ReturBeliViewModel, it: BarangUnitEntity) {
    viewModel.selectUnit(it)
}

/**
 * The Boolean is not used; each call flips the current state.
 */
private fun toggleSupplierInfo(viewModel: ReturBeliViewModel, it: Boolean) {
    viewModel.toggleSupplierInfo()
}

// Input is ignored.
private fun acceptText(it: String) {
}

// Input is ignored.
private fun acceptOtherText(it: String) {
}

@Composable
private fun SupplierIconButtons(onScanSupplier: () -> Unit, onSearchSupplier: () -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onScanSupplier,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode supplier"
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onSearchSupplier,
            contentDescription = "Cari",
            tooltip = "Cari supplier"
        )
    }
}

/**
 * Labels and values are parallel lists: the label's index picks the value at the same index, and
 * the first match wins on duplicate labels. A label not in the list changes nothing.
 */
private fun selectTipePpn(tipePpnLabels: List<String>, viewModel: ReturBeliViewModel, tipePpnValues: List<String>, label: String) {
    val idx = tipePpnLabels.indexOf(label)
    if (idx >= 0) viewModel.onTipePpnChange(tipePpnValues[idx])
}
