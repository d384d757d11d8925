package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.BeliHeadModel

// Content of the purchase screen: the history list or the landscape/portrait form,
// with the loading and OCR overlays drawn on top.
@Composable
private fun PembelianScreenContent(mainFocus: FocusRequester, handleKeyEvent: (KeyEvent) -> Boolean, state: PembelianState, viewModel: PembelianViewModel, scope: kotlinx.coroutines.CoroutineScope, barcodeFocus: FocusRequester, qtyFocus: FocusRequester, hppFocus: FocusRequester, satuanFocus: FocusRequester, discFocus: FocusRequester, bayarFocus: FocusRequester, jatuhTempoFocus: FocusRequester, isWideScreenState: androidx.compose.runtime.State<Boolean>, showCalcHargaState: androidx.compose.runtime.MutableState<Boolean>, showCalcPPNState: androidx.compose.runtime.MutableState<Boolean>, showScannerState: androidx.compose.runtime.MutableState<Boolean>, padding: androidx.compose.foundation.layout.PaddingValues) {
    val isWideScreen by isWideScreenState
    // The focus requester comes before focusable so it attaches to this Box. The Box can then take
    // focus, and onPreviewKeyEvent sees key events before the focused child does. Returning true
    // from handleKeyEvent stops the child from getting the key.
    val modifier = androidx.compose.ui.Modifier
        .padding(padding)
        .fillMaxSize()
        .focusRequester(mainFocus)
        .onPreviewKeyEvent(handleKeyEvent)
        .focusable()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The history list is only reachable in wide layouts, so a narrow screen always shows the
        // portrait form.
        if (isWideScreen) {
            if (state.showList) {
                // If there is no history result yet, an empty list is shown instead of null.
                val filteredHistory = state.historyResult?.items ?: emptyList()
                // This shadows the outer modifier. The list only fills and pads, while key
                // handling and focus stay on the enclosing Box.
                val modifier = androidx.compose.ui.Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd)
                // Keyed on viewModel, these lambdas keep the same identity across recompositions
                // and are rebuilt only when the view model instance changes.
                val onHistoryItemSelected = remember(viewModel) { { item: BeliHeadModel -> historyItemClick(viewModel, item) } }
                val onHistoryItemAction = remember(viewModel) { { item: BeliHeadModel -> historyItemAction(viewModel, item) } }
                val onHistoryItemSecondaryAction = remember(viewModel) { { item: BeliHeadModel -> historyItemSecondaryAction(viewModel, item) } }
                // refreshHistory runs in a coroutine on the passed scope. The key includes scope
                // so that a new scope is not left holding a stale launcher.
                val onRefresh: () -> Unit = remember(scope, viewModel) { { scope.launch { viewModel.refreshHistory() } } }
                val onHistoryDetailSelected = remember(viewModel) { { item: BeliHeadModel -> historyDetailSelected(viewModel, item) } }
                val totalSum = state.totalSum
                val bayarSum = state.bayarSum
                val sisaSum = state.sisaSum
                PembelianHistoryList(
                    items = filteredHistory,
                    modifier = modifier,
                    onItemClick = onHistoryItemSelected,
                    onItemAction = onHistoryItemAction,
                    onItemSecondaryAction = onHistoryItemSecondaryAction,
                    dateFilter = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onDateFilterChange = remember(viewModel) { viewModel::updateHistoryDateFilter },
                    historyStartDate = state.historyStartDate,
                    historyEndDate = state.historyEndDate,
                    onHistoryStartDateChange = remember(viewModel) { viewModel::updateHistoryStartDate },
                    onHistoryEndDateChange = remember(viewModel) { viewModel::updateHistoryEndDate },
                    onHistorySearchSubmit = remember(viewModel) { viewModel::searchHistory },
                    historySearchTerm = state.searchTerm,
                    onHistorySearchChange = remember(viewModel) { viewModel::updateSearchTerm },
                    onRefresh = onRefresh,
                    details = state.historyDetails,
                    onDetailSelected = onHistoryDetailSelected,
                    totalSum = totalSum,
                    bayarSum = bayarSum,
                    sisaSum = sisaSum
                )
            } else {
                // These have no keys, so they keep the state holders passed in the first
                // composition. Each one only sets its flag to true.
                val onShowCalcHarga = remember { { setShowCalcHarga(showCalcHargaState, true) } }
                val onShowCalcPPN = remember { { setShowCalcPPN(showCalcPPNState, true) } }
                val onShowScanner = remember { { setShowScanner(showScannerState, true) } }
                PembelianLandscapeContent(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hppFocus = hppFocus,
                    satuanFocus = satuanFocus,
                    discFocus = discFocus,
                    bayarFocus = bayarFocus,
                    jatuhTempoFocus = jatuhTempoFocus,
                    onShowCalcHarga = onShowCalcHarga,
                    onShowCalcPPN = onShowCalcPPN,
                    onShowScanner = onShowScanner
                )
            }
        } else {
            // The portrait form gets only the barcode, qty, hpp and satuan focus requesters. The
            // disc, bayar and jatuh tempo focus targets are passed only to the landscape form.
            val onShowCalcHarga = remember { { setShowCalcHarga(showCalcHargaState, true) } }
            val onShowCalcPPN = remember { { setShowCalcPPN(showCalcPPNState, true) } }
            val onShowScanner = remember { { setShowScanner(showScannerState, true) } }
            PembelianPortraitContent(
                state = state,
                viewModel = viewModel,
                barcodeFocus = barcodeFocus,
                qtyFocus = qtyFocus,
                hppFocus = hppFocus,
                satuanFocus = satuanFocus,
                onShowCalcHarga = onShowCalcHarga,
                onShowCalcPPN = onShowCalcPPN,
                onShowScanner = onShowScanner
            )
        }
    }

    // The overlays sit outside the padded Box, so the padding is not applied and they fill the
    // whole parent. Because they come after the Box, they are drawn later and can cover it.
    if (state.isLoading) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black.copy(alpha = 0.3f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                AppLoadingIndicator(explain = "Memproses...")
            }
        }
    }

    // This is checked on its own, so it can show together with the loading overlay. Coming later,
    // it is drawn above it with a darker 0.5 scrim against 0.3.
    if (state.isOcrScanning) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black.copy(alpha = 0.5f)
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxSize()
            ) {
                Card(
                    modifier = Modifier.padding(32.dp),
                    shape = MaterialTheme.shapes.medium,
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator()
                        Text(
                            text = "Membaca Nota...",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Sistem sedang menganalisis gambar.\nHarap tunggu sebentar.",
                            textAlign = TextAlign.Center,
                            fontSize = CommonUiDimens.textCaption
                        )
                    }
                }
            }
        }
    }

}
