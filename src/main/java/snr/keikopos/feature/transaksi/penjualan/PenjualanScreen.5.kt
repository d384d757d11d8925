package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanLandscapeContent
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanPortraitContent

/**
 * Flags such as requestClose, showResepSheet and the scanner switches arrive as MutableState owned
 * by the caller. Writing them here changes the caller's state directly.
 */
@Composable
private fun PenjualanScreenContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    currentTipeUsaha: String,
    navigator: Navigator,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    isWideScreen: State<Boolean>,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // onPreviewKeyEvent runs before the focused child gets the key, so shortcuts here win over
    // text fields. A key that returns true never reaches the field.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .onPreviewKeyEvent(
                remember(state, viewModel, currentTipeUsaha, navigator, requestClose, onBack) {
                    // The handler is remembered only on state, viewModel, currentTipeUsaha,
                    // navigator, requestClose and onBack. A new focus requester or showResepSheet
                    // passed in on its own does not rebuild it; the earlier instances stay in use
                    // until one of those keys changes.
                    previewKeyHandler(
                        state = state,
                        viewModel = viewModel,
                        noHpFocusRequester = noHpFocusRequester,
                        currentTipeUsaha = currentTipeUsaha,
                        customerFocusRequester = customerFocusRequester,
                        navigator = navigator,
                        discAkhirFocusRequester = discAkhirFocusRequester,
                        cashFocusRequester = cashFocusRequester,
                        simpanFocusRequester = simpanFocusRequester,
                        cetakFocusRequester = cetakFocusRequester,
                        pendingFocusRequester = pendingFocusRequester,
                        satuanFocusRequester = satuanFocusRequester,
                        hargaFocusRequester = hargaFocusRequester,
                        discFocusRequester = discFocusRequester,
                        requestClose = requestClose,
                        onBack = onBack,
                        showResepSheet = showResepSheet
                    )
                }
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // LOGIC ORIENTASI (Lebar vs Tinggi)
        if (readWideScreen(isWideScreen)) { // LANDSCAPE (Layar Lebar)
            // The history list exists only in the wide layout. Portrait ignores state.showHistory
            // and always shows the entry content.
            if (state.showHistory) {
                // Each callback is remembered on viewModel alone, so the lambda stays the same
                // object across state updates. Only a new viewModel replaces it.
                PenjualanHistoryList(
                    list = state.historyList,
                    onSelectTanggal = remember(viewModel) { { tgl -> viewModel.onEvent(PenjualanEvent.OnPilihTanggal(tgl)) } },
                    onCheckboxChange = remember(viewModel) {
                        { id ->
                            viewModel.onEvent(PenjualanEvent.OnToggleHistoryLoad(id))
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(historyFocusRequester)
                        .focusable(),
                    onSelectAll = remember(viewModel) { { viewModel.onEvent(PenjualanEvent.OnToggleSelectAllHistory(it)) } },
                    onSimpan = remember(viewModel) { { item -> viewModel.onEvent(PenjualanEvent.OnSaveHistoryToDraft(item)) } },
                    onBatal = remember(viewModel) { { item -> viewModel.onEvent(PenjualanEvent.ToggleHistory(item)) } },
                    onHapusLokal = remember(viewModel) { { viewModel.onEvent(PenjualanEvent.OnHapusRiwayatLokal) } },
                    isFromServer = state.historySourceIsServer,
                    selectedDate = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onDateChange = remember(viewModel) { { date -> viewModel.onEvent(PenjualanEvent.OnHistoryDateChange(date)) } },
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateChange = remember(viewModel) { { date -> viewModel.onEvent(PenjualanEvent.OnHistoryStartDateChange(date)) } },
                    onEndDateChange = remember(viewModel) { { date -> viewModel.onEvent(PenjualanEvent.OnHistoryEndDateChange(date)) } },
                    onSearch = remember(viewModel) { { query, category -> viewModel.onEvent(PenjualanEvent.OnHistorySearch(query, category)) } },
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = remember(viewModel) {
                        { query -> viewModel.onEvent(PenjualanEvent.OnHistorySearchQueryChange(query)) }
                    },
                    searchCategory = state.historySearchCategory,
                    onSearchCategoryChange = remember(viewModel) {
                        { category -> viewModel.onEvent(PenjualanEvent.OnHistorySearchCategoryChange(category)) }
                    },
                    searchCategories = state.historySearchCategories,
                    historyDetailsMap = state.historyDetails,
                    onLoadDetails = remember(viewModel) {
                        { id -> viewModel.onEvent(PenjualanEvent.OnLoadTransactionDetails(id)) }
                    }
                )
            } else {
            // serviceTFV is read here and handed down as a plain value. Edits go back through
            // onServiceTfvChange, which receives the same MutableState.
            PenjualanLandscapeContent(
                state = state, viewModel = viewModel, isDesktop = isDesktop, showPpobPanel = showPpobPanel,
                serviceTFV = readServiceTfv(serviceTFV),
                onServiceTfvChange = remember(viewModel) { { viewModel.onServiceTfvChange(serviceTFV, it) } },
                kodeFocusRequester = kodeFocusRequester, qtyFocusRequester = qtyFocusRequester,
                hargaFocusRequester = hargaFocusRequester, discFocusRequester = discFocusRequester,
                satuanFocusRequester = satuanFocusRequester,
                customerFocusRequester = customerFocusRequester, discAkhirFocusRequester = discAkhirFocusRequester,
                noHpFocusRequester = noHpFocusRequester, cardFocusRequester = cardFocusRequester,
                bankFocusRequester = bankFocusRequester, noKartuFocusRequester = noKartuFocusRequester,
                cashFocusRequester = cashFocusRequester, simpanFocusRequester = simpanFocusRequester,
                cetakFocusRequester = cetakFocusRequester, pendingFocusRequester = pendingFocusRequester,
                onScan = remember { { setShowScanner(showScanner, true) } },
                onCustomerScan = remember { { setShowCustomerScanner(showCustomerScanner, true) } }
            )
            }
        } else { // PORTRAIT (Layar Tinggi)
            // The tall layout receives only kode, qty, harga, disc, satuan, customer and cash
            // requesters. It takes no service field, PPOB panel or desktop flag, so keys aimed at
            // the other requesters have nothing there to focus.
            PenjualanPortraitContent(
                state = state, viewModel = viewModel, kodeFocusRequester = kodeFocusRequester,
                qtyFocusRequester = qtyFocusRequester, hargaFocusRequester = hargaFocusRequester,
                discFocusRequester = discFocusRequester, satuanFocusRequester = satuanFocusRequester,
                customerFocusRequester = customerFocusRequester,
                cashFocusRequester = cashFocusRequester,
                onScan = remember { { setShowScanner(showScanner, true) } },
                onCustomerScan = remember { { setShowCustomerScanner(showCustomerScanner, true) } }
            )
        }
    }
}
