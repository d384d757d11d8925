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
import snr.keikopos.feature.transaksi.penjualan.addFromKodeInput
import snr.keikopos.feature.transaksi.penjualan.addItemToCart
import snr.keikopos.feature.transaksi.penjualan.onHargaOptionSelected
import snr.keikopos.feature.transaksi.penjualan.onSatuanChange
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator

// Keyboard and focus handlers for the sales input fields, and the row with the scan and search buttons.

@Composable
internal fun scan_and_search_buttons(onShowScanner: () -> Unit, viewModel: PenjualanViewModel) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            contentDescriptionLabel = "Scan barcode barang"
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = remember(viewModel) { viewModel::showSearchDialog },
            contentDescription = "Cari",
            contentDescriptionLabel = "Cari barang"
        )
    }
}

/**
 * Enter on the code field adds the typed code, or moves to cash once the code is empty and the
 * cart has items.
 */
private class KodeImeActionKeyboardAction(
    private val state: PenjualanState,
    private val cashFocusRequester: FocusRequester,
    private val viewModel: PenjualanViewModel
) {
    fun KeyboardActionScope.handle() {
        // An empty code with items in the cart moves on to the cash field
        if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
            cashFocusRequester.requestFocus()
        } else {
            addFromKodeInput(viewModel)
        }
    }
}

/**
 * Only gaining focus updates the target; losing focus leaves the last focused field recorded.
 */
private fun onKodeFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Kode)
    }
}

private class QtyImeActionKeyboardAction(
    private val state: PenjualanState,
    private val satuanFocusRequester: FocusRequester,
    private val hargaFocusRequester: FocusRequester,
    private val discFocusRequester: FocusRequester,
    private val viewModel: PenjualanViewModel
) {
    /**
     * Enter on qty walks to the first field still needing input: the unit if units exist and none
     * is picked, then the price if it is manual or has flexible options, then the discount unless
     * it is automatic; with nothing left, the item goes into the cart.
     */
    fun KeyboardActionScope.handle() {
        if (state.availableSatuan.isNotEmpty() && state.selectedSatuan.isBlank()) {
            satuanFocusRequester.requestFocus()
        } else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
            hargaFocusRequester.requestFocus()
        } else if (!state.autoDisc) {
            discFocusRequester.requestFocus()
        } else {
            addItemToCart(viewModel)
        }
    }
}

private fun onQtyFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Qty)
    }
}

/**
 * Picking a unit retries the add from the code input, so the pending item completes without
 * another Enter.
 */
private fun onSatuanSelected(viewModel: PenjualanViewModel, satuan: String) {
    onSatuanChange(viewModel, satuan)
    addFromKodeInput(viewModel)
}

/**
 * The chosen label must match this format exactly, or no option is found and the selection is
 * ignored.
 */
private fun onHargaOptionChosen(state: PenjualanState, viewModel: PenjualanViewModel, selected: String) {
    // The dropdown shows each option as "<name> — <formatted price>"
    val matched = state.availableHargaOptions.firstOrNull {
        "${it.first} \u2014 ${formatThousandSeparator(it.second)}" == selected
    }
    if (matched != null) {
        onHargaOptionSelected(viewModel, matched.first, matched.second.toDouble())
    }
}

/**
 * Enter on price skips the discount field when the discount is automatic.
 */
private class HargaImeActionKeyboardAction(
    private val state: PenjualanState,
    private val discFocusRequester: FocusRequester,
    private val viewModel: PenjualanViewModel
) {
    fun KeyboardActionScope.handle() {
        if (!state.autoDisc) {
            discFocusRequester.requestFocus()
        } else {
            addItemToCart(viewModel)
        }
    }
}

private fun onHargaFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
    }
}

/**
 * Discount is the last field, so Enter always adds the item.
 */
private class DiscImeActionKeyboardAction(private val viewModel: PenjualanViewModel) {
    fun KeyboardActionScope.handle() {
        addItemToCart(viewModel)
    }
}

private fun onDiscFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Disc)
    }
}
