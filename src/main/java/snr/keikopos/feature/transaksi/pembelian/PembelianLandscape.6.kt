package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

private fun onOcrAddBarang(viewModel: PembelianViewModel, index: Int) {
    showOcrAddBarangDialog(viewModel, index)
}

private fun onCartUpdateHarga(viewModel: PembelianViewModel, index: Int) {
    showCartUpdateHargaDialog(viewModel, index)
}

private fun onBatchOpen(viewModel: PembelianViewModel, index: Int) {
    openBatchDialog(viewModel, index)
}

/**
 * The checked value is not passed on; toggleSupplierInfo receives only the view model, so the new
 * state comes from the view model rather than from the switch.
 */
private fun onSupplierInfoToggle(viewModel: PembelianViewModel, checked: Boolean) {
    viewModel.toggleSupplierInfo()
}

private fun onNoTrxTextChange(viewModel: PembelianViewModel, text: String) {
    onNoTrxChange(viewModel, text)
}

private fun onNoTrxTextEmpty(text: String) {
    // The text is ignored.
}

@Composable
private fun CariSupplierButton(viewModel: PembelianViewModel) {
    // Opens the supplier search for this view model; the tooltip and content description carry the
    // same label.
    CustomIconButton(
        icon = Icons.Default.Search,
        onClick = { openFindSupplier(viewModel) },
        tooltip = "Cari Supplier",
        size = 48.dp,
        innerPadding = 12.dp,
        contentDescription = "Cari supplier"
    )
}
