package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.toDoubleLocale

// Keyboard action of the barcode field: look up the typed code.
private fun KeyboardActionScope.onBarcodeAction(viewModel: PembelianViewModel) {
    viewModel.checkBarang()
}

// ── Baris 1: Scan + Cari ──────────────────────
@Composable
private fun scannerAndSearchButtons(
    onShowScanner: () -> Unit,
    viewModel: PembelianViewModel
) {
    Row {
        CustomIconButton(
            Icons.Default.QrCode,
            onShowScanner,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )
        // The click lambda is wrapped in remember keyed on viewModel, so the same instance is
        // passed on every recomposition and is rebuilt only when the view model changes.
        CustomIconButton(
            Icons.Default.Search,
            remember(viewModel) { { viewModel.openFindBarang() } },
            contentDescription = "Cari Barang",
            tooltip = "Cari barang"
        )
    }
}

// The field is read-only, so edits are ignored.
private fun onReadOnlyValueChange(value: String) {
}

/**
 * For adding an item to the master list when the purchased item is not registered yet.
 */
@Composable
private fun addNewBarangButton(viewModel: PembelianViewModel) {
    // As with the search button, remember keeps one click lambda per view model across
    // recompositions.
    CustomIconButton(
        Icons.Default.AddCircleOutline,
        remember(viewModel) { { viewModel.openAddBarang() } },
        contentDescription = "Input Barang  Baru",
        tint = MaterialTheme.colorScheme.primary,
        tooltip = "Tambah Barang Baru Ke Master Barang Jika Barang yang dibeli belum terdaftar"
    )
}

// Move focus to the unit picker when the item has multiple prices, otherwise to the HPP field.
private fun KeyboardActionScope.onQtyAction(state: PembelianState, viewModel: PembelianViewModel) {
    // With an empty multi-price list, focus skips the unit picker.
    if (state.listMultiPrice.isNotEmpty()) {
        viewModel.updateFocusTarget(PembelianState.FocusTarget.Satuan)
    } else {
        viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
    }
}

private fun onQtyValueChange(viewModel: PembelianViewModel, value: String) {
    viewModel.onQtyChange(value.toDoubleLocale())
}
