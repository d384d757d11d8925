package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import snr.keikopos.global.CustomIconButton

@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel: ReturBeliViewModel
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            Icons.Default.QrCode,
            onShowScanner,
            contentDescription = "Scan barcode",
            testTag = "Scan barcode barang"
        )
        CustomIconButton(
            Icons.Default.Search,
            { viewModel.openFindBarang() },
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            testTag = "Cari barang"
        )
    }
}

/**
 * Uses the same test tags as ScanAndSearchRow, so a test cannot tell the rows apart. Search here
 * keeps the default tint and reads "Cari Barang".
 */
@Composable
private fun ScanAndSearchRowLabeled(
    onShowScanner: () -> Unit,
    viewModel: ReturBeliViewModel
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            Icons.Default.QrCode,
            onShowScanner,
            contentDescription = "Scan barcode",
            testTag = "Scan barcode barang"
        )
        CustomIconButton(
            Icons.Default.Search,
            { viewModel.openFindBarang() },
            contentDescription = "Cari Barang",
            testTag = "Cari barang"
        )
    }
}

// Text changes on this field are ignored.
private fun KeypadClick_ignoreText(it: kotlin.String) {
}

private fun KeyboardActions_checkBarangOnDone(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    // Done on this field runs the item lookup; the item is added only later, from the qty or harga
    // field.
    viewModel.checkBarang()
}

private fun KeyboardActions_moveFocusToHargaFromScanField(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    // Focus jumps straight to Harga, not to a qty field.
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun KeypadClick_qtyFromText(viewModel: ReturBeliViewModel, text: kotlin.String) {
    viewModel.onQtyChange(text.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActions_addItemOnDone(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.addItem()
}

private fun KeypadClick_hargaFromText(viewModel: ReturBeliViewModel, text: kotlin.String) {
    // Unparseable or empty text resets harga to 0.0, the same as qty.
    viewModel.onHargaChange(text.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActions_moveFocusToHargaFromQty(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun KeypadClick_qtyFromTextInQtyField(viewModel: ReturBeliViewModel, text: kotlin.String) {
    viewModel.onQtyChange(text.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActions_addItemFromQtyField(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.addItem()
}

private fun KeypadClick_hargaFromTextInHargaField(viewModel: ReturBeliViewModel, text: kotlin.String) {
    viewModel.onHargaChange(text.toDoubleOrNull() ?: 0.0)
}
