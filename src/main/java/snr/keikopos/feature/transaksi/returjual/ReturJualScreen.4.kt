package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.ReturJualHeadModel

// Scaffold content of the return-sale screen: the history list when wide and showing the list,
// otherwise the input, cart, info and summary sections in a two-column row (wide) or a single column.
@Composable
internal fun ReturJualScreenContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    mainFocus: FocusRequester,
    onKeyEvent: (KeyEvent) -> Boolean,
    isWideScreenState: State<Boolean>,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    showScannerState: MutableState<Boolean>,
    showCariCustomerState: MutableState<Boolean>,
    showCustomerScannerState: MutableState<Boolean>,
    padding: PaddingValues,
    scope: CoroutineScope,
) {
    val isWideScreen by isWideScreenState
    // Reading through the delegate makes this content recompose whenever the wide-screen flag
    // flips, switching layouts in place.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        // On a narrow screen showList is never read, so the history list only appears in the wide
        // layout.
        if (isWideScreen) {
            if (state.showList) {
                // Until a history result exists, the list gets an empty list rather than null.
                ReturJualHistoryList(
                    transactions = state.historyResult?.items ?: emptyList(),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    onTransactionClick = remember(viewModel) {
                        { transaction: ReturJualHeadModel ->
                            onHistoryHeadClick(viewModel, transaction)
                        }
                    },
                    onTransactionDetailClick = remember(viewModel) {
                        { transaction: ReturJualHeadModel ->
                            onHistoryHeadDetail(viewModel, transaction)
                        }
                    },
                    selectedDateFilter = state.historyDateFilter,
                    dateFilterOptions = state.historyDateOptions,
                    onDateFilterChange = remember(viewModel) { viewModel::onHistoryDateFilterChange },
                    dateStart = state.historyStartDate,
                    dateEnd = state.historyEndDate,
                    onDateStartClick = remember(viewModel) { viewModel::onHistoryStartDateChange },
                    onDateEndClick = remember(viewModel) { viewModel::onHistoryEndDateChange },
                    onDateStartClear = remember(viewModel) { viewModel::onHistoryDateRangeChange },
                    searchQuery = state.searchTerm,
                    onSearchChange = remember(viewModel) { viewModel::onSearchTermChange },
                    onSearchAction = remember(scope, viewModel) {
                        {
                            // The search runs in the passed scope so the key or IME callback
                            // returns at once. Keying on scope rebuilds the lambda if the scope
                            // changes.
                            scope.launch { historyLaunchAction(viewModel) }
                        }
                    },
                    expandedNoTrx = state.expandedNoTrx,
                    expandedDetails = state.expandedDetails,
                    onToggleExpand = remember(viewModel) {
                        { trx: String ->
                            onHistoryTrxToggle(viewModel, trx)
                        }
                    },
                    totalSum = state.totalSum
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                ) {
                    // The weights split the row width left after the gap two to one. For example,
                    // 600 units gives this column 400 and the right column 200.
                    Column(
                        modifier = Modifier.weight(2f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // The input section gets focus handling in the wide layout only; the
                        // single column passes false.
                        ReturJualInputSection(
                            state = state,
                            viewModel = viewModel,
                            barcodeFocus = barcodeFocus,
                            qtyFocus = qtyFocus,
                            hargaFocus = hargaFocus,
                            satuanFocus = satuanFocus,
                            showFocus = true,
                            onShowScanner = remember {
                                { showScannerState.value = true }
                            }
                        )
                        // Weight 1f gives the cart whatever height the input section leaves in
                        // this column.
                        ReturJualCartSection(
                            state = state,
                            viewModel = viewModel,
                            onQtyChanged = remember(viewModel) {
                                { index: Int -> onCartQtyChanged(viewModel, index) }
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        ReturJualInfoSection(
                            state = state,
                            viewModel = viewModel,
                            onShowCariCustomer = remember {
                                { showCariCustomerState.value = true }
                            },
                            onShowCustomerScanner = remember {
                                { showCustomerScannerState.value = true }
                            }
                        )
                        ReturJualSummarySection(state = state, viewModel = viewModel)
                    }
                }
            }
        } else {
            // In the single column the customer info comes first, then input, cart and summary.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                ReturJualInfoSection(
                    state = state,
                    viewModel = viewModel,
                    onShowCariCustomer = remember {
                        { showCariCustomerState.value = true }
                    },
                    onShowCustomerScanner = remember {
                        { showCustomerScannerState.value = true }
                    }
                )
                ReturJualInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    showFocus = false,
                    onShowScanner = remember {
                        { showScannerState.value = true }
                    }
                )
                // Here cart edits go to onCartItemChanged, while the wide layout uses
                // onCartQtyChanged. A change to one layout's cart behaviour may also need the
                // other.
                ReturJualCartSection(
                    state = state,
                    viewModel = viewModel,
                    onQtyChanged = remember(viewModel) {
                        { index: Int -> onCartItemChanged(viewModel, index) }
                    },
                    modifier = Modifier.weight(1f)
                )
                ReturJualSummarySection(state = state, viewModel = viewModel)
            }
        }
    }
}
