package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import snr.keikopos.global.CustomIconButton

// Scan and search buttons plus the keyboard and text handlers for the
// barcode, quantity and price fields of the return-sale input section.
@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel: ReturJualViewModel
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The scanner button calls the caller's handler directly.
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            contentDescriptions =  "Scan barcode barang"
        )

        // Keyed on viewModel, so the same click lambda is reused across recompositions and rebuilt
        // only when a different view model is passed.
        val onOpenFindBarang = remember(viewModel) {
            {
                viewModel.openFindBarang()
            }
        }
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onOpenFindBarang,
            contentDescription = "Cari",
            contentColor = MaterialTheme.colorScheme.primary,
            contentDescriptions =  "Cari barang"
        )
    }
}

/**
 * Same buttons and handlers as ScanAndSearchRow.
 */
@Composable
private fun ScanAndSearchRowWide(
    onShowScanner: () -> Unit,
    viewModel: ReturJualViewModel
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            contentDescriptions =  "Scan barcode barang"
        )

        // Keyed on viewModel, so the click lambda survives recomposition.
        val onOpenFindBarang = remember(viewModel) {
            {
                viewModel.openFindBarang()
            }
        }
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onOpenFindBarang,
            contentDescription = "Cari",
            contentColor = MaterialTheme.colorScheme.primary,
            contentDescriptions =  "Cari barang"
        )
    }
}

// The barcode text is ignored on change; it is read when the keyboard action fires.
private val onBarcodeValueChange: (String) -> Unit = { }

/**
 * The item lookup runs only on the keyboard action, never per keystroke.
 */
private fun onBarcodeAction(viewModel: ReturJualViewModel): KeyboardActionScope.() -> Unit = {
    viewModel.checkBarang()
}

/**
 * The quantity field's action moves focus to the price field instead of adding the item.
 */
private fun onQtyAction(viewModel: ReturJualViewModel): KeyboardActionScope.() -> Unit = {
    viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga)
}

// Text that is not a number counts as 0.
private fun onQtyValueChange(viewModel: ReturJualViewModel): (String) -> Unit = {
    viewModel.onQtyChange(it.toDoubleOrNull() ?: 0.0)
}

/**
 * The price field's action is the last input step and adds the item.
 */
private fun onHargaAction(viewModel: ReturJualViewModel): KeyboardActionScope.() -> Unit = {
    viewModel.addItem()
}

// Text that is not a number counts as 0.
private fun onHargaValueChange(viewModel: ReturJualViewModel): (String) -> Unit = {
    viewModel.onHargaChange(it.toDoubleOrNull() ?: 0.0)
}
