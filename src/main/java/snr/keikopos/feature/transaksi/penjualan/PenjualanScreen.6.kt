package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.VoidPreviewData

// Main sales scaffold: top bar, payment bottom bar, snackbar host and the transparent body.
@Composable
private fun PenjualanScreenScaffold(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    currentTipeUsaha: String,
    customerFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
) {
    // The transparent container lets whatever is drawn behind the screen show through. The body
    // receives innerPadding so its content is not drawn under the top and bottom bars.
    Scaffold(
        topBar = {
            PenjualanScreenTopBar(
                state,
                viewModel,
                requestClose,
                onBack,
                discAkhirFocusRequester,
                cashFocusRequester,
                noHpFocusRequester,
                navigator,
                showPpobPanel,
                isWideScreen,
                showPpobSheet,
            )
        },
        bottomBar = { PenjualanScreenBottomBar(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { PenjualanScreenSnackbar(snackbarHostState, state) },
        containerColor = Color.Transparent,
    ) { innerPadding: PaddingValues ->
        PenjualanScreenBody(
            state,
            viewModel,
            currentTipeUsaha,
            navigator,
            requestClose,
            onBack,
            noHpFocusRequester,
            customerFocusRequester,
            discAkhirFocusRequester,
            cashFocusRequester,
            simpanFocusRequester,
            cetakFocusRequester,
            pendingFocusRequester,
            satuanFocusRequester,
            hargaFocusRequester,
            discFocusRequester,
            showResepSheet,
            historyFocusRequester,
            isDesktop,
            showPpobPanel,
            kodeFocusRequester,
            qtyFocusRequester,
            cardFocusRequester,
            bankFocusRequester,
            noKartuFocusRequester,
            isWideScreen,
            serviceTFV,
            showScanner,
            showCustomerScanner,
            innerPadding,
        )
    }
}

/**
 * Hands the whole map to the view model in one call rather than adding entries one by one.
 */
private fun PenjualanScreenAddItems(viewModel: PenjualanViewModel, items: Map<String, Int>) {
    viewModel.addMultipleBarangs(items)
}

@Composable
private fun PenjualanScreenCustomerSheet(
    viewModel: PenjualanViewModel,
    commonResponsiveSheet: ColumnScope,
) {
    // Runs CustomerScreen inside the sheet's ColumnScope receiver.
    with(commonResponsiveSheet) {
        // Closing the customer screen only hides this sheet through the view model; it does not
        // navigate.
        CustomerScreen(onBack = { viewModel.showCustomerSheet(false) }, isEmbedded = false)
    }
}

/**
 * Confirmation content for voiding: the preview summary followed by the reason input bound to
 * state.voidReason.
 */
@Composable
private fun PenjualanScreenVoidSheet(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    voidReasonFocusRequester: FocusRequester,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only a voidType of exactly "VOID" is labelled as a transaction; any other value is shown
        // as a draft.
        Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        // A null or blank customer name leaves the customer line out entirely.
        if (!preview.namaCustomer.isNullOrBlank()) {
            Text("Customer: ${preview.namaCustomer}")
        }
        HorizontalDivider()
        CustomInput(
            value = state.voidReason,
            onValueChange = viewModel::setVoidReason,
            label = "Alasan* (min 3 karakter)",
            placeholder = "Alasan pembatalan transaksi (minimal 3 karakter)",
            modifier = Modifier.fillMaxWidth().focusRequester(voidReasonFocusRequester)
                .onPreviewKeyEvent { event ->
                    // Escape closes the void sheet
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        // Both the preview and the sheet flag are reset; hiding the sheet alone
                        // would leave the preview data set.
                        viewModel.clearVoidPreview()
                        viewModel.showVoidSheet(false)
                        // Returning true consumes Escape so it goes no further, to the text field
                        // or to any outer key handler.
                        true
                    } else {
                        // Every other key passes through unchanged, so typing in the reason field
                        // still works.
                        false
                    }
                },
        )
    }
}
