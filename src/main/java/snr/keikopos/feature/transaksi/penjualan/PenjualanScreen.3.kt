package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.ui.MobilePaymentSection
import snr.keikopos.feature.transaksi.penjualan.ui.PpobContent

// Callback boolean tanpa aksi
private fun onBooleanChanged(value: Boolean) { }
/**
 * These helpers only get or set the value. A read during composition subscribes the calling scope
 * to that state.
 */
private fun readShowPpobSheet(state: MutableState<Boolean>) = state.value
private fun writeShowPpobSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowPaymentSheet(state: MutableState<Boolean>) = state.value
private fun writeShowPaymentSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowResepSheet(state: MutableState<Boolean>) = state.value
private fun writeShowResepSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowScanner(state: MutableState<Boolean>) = state.value
private fun writeShowScanner(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Helper untuk baca isWideScreen dari State
private fun readIsWideScreen(state: State<Boolean>) = state.value
private fun readShowCustomerScanner(state: MutableState<Boolean>) = state.value
private fun writeShowCustomerScanner(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readServiceTfv(state: MutableState<TextFieldValue>) = state.value
private fun writeServiceTfv(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

/**
 * The ColumnScope receiver means this can only be called from column content, such as a sheet
 * body.
 */
@Composable
private fun ColumnScope.PpobSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>
) {
    // This Box uses the same modifiers as the payment sheet, so both sheets fill the space and
    // keep 32dp clear at the bottom.
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Reading the state here makes this Box recompose when the service text changes, and
        // PpobContent gets a plain value rather than the state.
        val currentServiceTFV = readServiceTfv(serviceTFV)
        // Setiap perubahan teks layanan langsung memicu pemilihan layanan
        val onServiceChange = remember(viewModel) {
            { v: TextFieldValue ->
                serviceTFV.value = v
                // This runs on every value change, including cursor or selection moves that leave
                // the text the same, so onServiceSelect can get the same text repeatedly.
                viewModel.onServiceSelect(v.text)
            }
        }
        PpobContent(
            state = state,
            viewModel = viewModel,
            serviceTFV = currentServiceTFV,
            onServiceChange = onServiceChange,
            noHpFocusRequester = noHpFocusRequester
        )
    }
}

@Composable
private fun ColumnScope.PaymentSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The focus requesters are passed through unchanged, so whatever is wired to them here
        // sets the field focus order.
        MobilePaymentSection(
            state = state,
            viewModel = viewModel,
            isDesktop = isDesktop,
            discAkhirFocusRequester = discAkhirFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            cardFocusRequester = cardFocusRequester,
            cashFocusRequester = cashFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester
        )
    }
}
