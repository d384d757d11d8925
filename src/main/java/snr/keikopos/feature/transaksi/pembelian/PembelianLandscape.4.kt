package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.toDoubleLocale

// This file shows part of the landscape purchase screen: the row of calculator and
// add-item buttons, the keyboard action that adds an item, and the value-change callbacks.

@Composable
private fun CalcAndAddButtons(onShowCalcHarga: () -> Unit, onShowCalcPPN: () -> Unit, viewModel: PembelianViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The calculator buttons only run callbacks from the caller. Only Submit calls the view
        // model directly.
        CustomIconButton(
            icon = Icons.Default.Calculate,
            onClick = onShowCalcHarga,
            label = "Calc Harga",
            iconColor = MaterialTheme.colorScheme.tertiary,
            contentDescription = "Kalkulator harga"
        )

        CustomIconButton(
            icon = Icons.Default.Functions,
            onClick = onShowCalcPPN,
            label = "Calc PPN",
            iconColor = MaterialTheme.colorScheme.secondary,
            contentDescription = "Kalkulator PPN"
        )

        CustomIconButton(
            icon = Icons.Default.AddCircle,
            onClick = { viewModel.addItem() },
            label = "Submit",
            iconColor = MaterialTheme.colorScheme.primary,
            contentDescription = "Tambah Barang ke cart Pembelian"
        )
    }
}

/**
 * The keyboard Done action and the Submit button both call addItem, so either path adds the item
 * the same way.
 */
private fun KeyboardActionScope.onDoneAddItem(viewModel: PembelianViewModel) {
    viewModel.addItem()
}

/**
 * The unit text is passed to the view model as typed, with no parsing, unlike HPP.
 */
private fun satuanChanged(viewModel: PembelianViewModel, it: String) {
    viewModel.onSatuanChange(it)
}

private fun hppChanged(
    viewModel: PembelianViewModel,
    it: String,
) {
    viewModel.onHPPChange(it.toDoubleLocale())
}
