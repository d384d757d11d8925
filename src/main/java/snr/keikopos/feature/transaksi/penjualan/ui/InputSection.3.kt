package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.addItemToCart
import snr.keikopos.feature.transaksi.penjualan.addFromKodeInput
import snr.keikopos.feature.transaksi.penjualan.onHargaOptionSelected
import snr.keikopos.feature.transaksi.penjualan.onSatuanChange
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel: PenjualanViewModel,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tombol scan barcode
        CustomIconButton(
            onClick = onShowScanner,
            imageVector = Icons.Default.QrCode,
            contentDescription = "Scan barcode",
            accessibilityDescription = "Scan barcode barang"
        )

        // Tombol cari barang
        CustomIconButton(
            onClick = remember(viewModel) { viewModel::openSearch },
            imageVector = Icons.Default.Search,
            contentDescription = "Cari",
            accessibilityDescription = "Cari barang"
        )
    }
}

/**
 * Only gaining focus updates the target. Losing focus leaves the last target unchanged.
 */
private fun onKodeFocusChanged(viewModel: PenjualanViewModel, it: FocusState) {
    if (it.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
}

private fun onSatuanDone(
    state: PenjualanState,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope
) {
    // Order matters: an unchosen unit blocks everything else, then price entry when it is manual
    // or flexible with options, then discount unless it is automatic. Only when none apply does
    // Done add the item straight to the cart.
    if (state.availableSatuan.isNotEmpty() && state.selectedSatuan.isBlank()) {
        satuanFocusRequester.requestFocus()
    } else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
        hargaFocusRequester.requestFocus()
    } else if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        viewModel.addItemToCart()
    }
}

private fun onQtyFocusChanged(viewModel: PenjualanViewModel, it: FocusState) {
    if (it.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Qty)
}

private fun onSatuanSelected(viewModel: PenjualanViewModel, it: String) {
    // The unit is set before re-adding from the kode input, so that add uses the newly chosen
    // unit.
    viewModel.onSatuanChange(it)
    viewModel.addFromKodeInput()
}

private fun onHargaOptionPicked(state: PenjualanState, viewModel: PenjualanViewModel, selected: String) {
    // Finds the option by rebuilding its display label, so this format must match the dropdown
    // text exactly. If nothing matches, the selection is ignored, and duplicate labels resolve to
    // the first option.
    val matched = state.availableHargaOptions.firstOrNull { (kode, harga) ->
        "$kode — ${formatThousandSeparator(harga)}" == selected
    }
    if (matched != null) viewModel.onHargaOptionSelected(matched.first, matched.second)
}

private fun onHargaDone(
    state: PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel: PenjualanViewModel,
    keyboardActions: KeyboardActionScope
) {
    // Same tail as the unit Done chain: discount entry is skipped when discount is automatic.
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        viewModel.addItemToCart()
    }
}

private fun onHargaFocusChanged(viewModel: PenjualanViewModel, it: FocusState) {
    if (it.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Harga)
}

private fun onDiscDone(viewModel: PenjualanViewModel, keyboardActions: KeyboardActionScope) {
    viewModel.addItemToCart()
}

private fun onDiscFocusChanged(viewModel: PenjualanViewModel, it: FocusState) {
    if (it.isFocused) viewModel.updateFocusTarget(PenjualanState.FocusTarget.Disc)
}
