package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens

// Lays out the history list or the input, cart, info and summary sections,
// and wires the callbacks to the view model.
@Composable
private fun ReturBeliScreenContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    isWideScreen: Boolean,
    mainFocus: FocusRequester,
    onKeyEvent: (androidx.compose.ui.input.key.KeyEvent) -> Boolean,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    showScanner: MutableState<Boolean>,
    showCariSupplier: MutableState<Boolean>,
    showSupplierScanner: MutableState<Boolean>,
    padding: PaddingValues,
    scope: CoroutineScope
) {
    // focusRequester comes before focusable so mainFocus targets this Box. The Box must be
    // focusable to hold focus when no field has it, and onPreviewKeyEvent sees keys before any
    // focused child inside does.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        if (isWideScreen) {
            // showList is read only on wide screens, so the narrow layout never shows the history
            // list.
            if (state.showList) {
                // FULL LIST HISTORY
                ReturBeliHistoryList(
                    items = state.historyResult?.items ?: emptyList(),
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    onSelect = { item -> viewModel.onAction(ReturBeliAction.SelectHistory(item)) },
                    onDetail = { item -> viewModel.onAction(ReturBeliAction.ShowHistoryDetail(item)) },
                    dateFilter = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onFilterSelect = { viewModel.onAction(ReturBeliAction.SetHistoryDateFilter(it)) },
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateChange = { viewModel.onAction(ReturBeliAction.SetHistoryStartDate(it)) },
                    onEndDateChange = { viewModel.onAction(ReturBeliAction.SetHistoryEndDate(it)) },
                    searchNoFaktur = state.searchTerm,
                    onSearchFakturChange = { viewModel.onAction(ReturBeliAction.SetSearchFaktur(it)) },
                    onRefresh = { scope.launch { viewModel.onAction(ReturBeliAction.LoadAllReturFromApi) } },
                    expandedNoTrx = state.expandedNoTrx,
                    expandedDetails = state.expandedDetails,
                    onToggleExpand = { viewModel.onAction(ReturBeliAction.ToggleExpandNoTrx(it)) },
                    onPageChange = { page, pageSize -> viewModel.onAction(ReturBeliAction.SetHistoryPage(page, pageSize)) },
                    totalSum = state.totalSum,
                )
            } else {
                // The weights split the width 2:1. For 930dp of width after padding and one 16dp
                // gap, that gives about 609dp for input and cart and 305dp for info and summary.
                Row(
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(2f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // isWideScreen is passed as a literal because this branch already runs
                        // only on wide screens.
                        ReturBeliInputSection(
                            state = state,
                            viewModel = viewModel,
                            barcodeFocus = barcodeFocus,
                            qtyFocus = qtyFocus,
                            hargaFocus = hargaFocus,
                            satuanFocus = satuanFocus,
                            isWideScreen = true,
                            onShowScanner = { showScanner.value = true }
                        )
                        // weight(1f) gives the cart the height left below the input section, so
                        // its list stays within the column instead of pushing it taller.
                        ReturBeliCartSection(
                            state = state,
                            viewModel = viewModel,
                            onLihatDetail = { viewModel.onAction(ReturBeliAction.SelectCart(it)) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Info sits above summary here, so header fields and totals share the narrow
                    // right column.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ReturBeliInfoSection(
                            state = state,
                            viewModel = viewModel,
                            onScanCari = { showCariSupplier.value = true },
                            onScanSupplier = { showSupplierScanner.value = true },
                        )
                        ReturBeliSummarySection(state = state, viewModel = viewModel)
                    }
                }
            }
        } else {
            // The narrow layout puts all four sections in one column, with info first so supplier
            // details are filled before items are scanned.
            Column(
                modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                horizontalAlignment = Alignment.Start,
            ) {
                ReturBeliInfoSection(
                    state = state,
                    viewModel = viewModel,
                    onScanCari = { showCariSupplier.value = true },
                    onScanSupplier = { showSupplierScanner.value = true },
                )
                ReturBeliInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    isWideScreen = false,
                    onShowScanner = { showScanner.value = true },
                )
                // With weight(1f), the cart takes the leftover height, which keeps the summary
                // pinned at the bottom of the column.
                ReturBeliCartSection(
                    state = state,
                    viewModel = viewModel,
                    onLihatDetail = { viewModel.onAction(ReturBeliAction.SelectCart(it)) },
                    modifier = Modifier.weight(1f)
                )
                ReturBeliSummarySection(state = state, viewModel = viewModel)
            }
        }
    }
}
