/*
 * Renders the sales-return history screen and an item-search sheet in Compose.
 * ReturJualHistoryList draws a filter bar, a lazy list of return headers and a card with the
 * total. It keeps only one piece of local state, whether the date-range picker is open. All data
 * arrives as parameters, and every user action goes out through callbacks.
 * ReturJualHistoryMobileSheet puts that list in a modal bottom sheet, connects the callbacks to
 * ReturJualViewModel, and runs loadReturJualHistory in a coroutine when the filter button is
 * pressed. FindBarangModal shows CariBarang in a responsive sheet, and each history row is drawn
 * by ReturJualHistoryListItemContent.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel

/**
 * Stateless apart from the picker flag: the caller supplies the list, the filters and totalSum,
 * and applies every change. Most callbacks default to no-ops. onDelete and onUndelete default to
 * null, so with the defaults no row receives a delete or restore action.
 */
@Composable
fun ReturJualHistoryList(
    historyList: List<ReturJualHeadModel>,
    modifier: Modifier = Modifier,
    onDelete: ((ReturJualHeadModel) -> Unit)? = null,
    onUndelete: ((ReturJualHeadModel) -> Unit)? = null,
    selectedDate: String = "",
    dateOptions: List<String> = emptyList(),
    onDateChange: (String) -> Unit = {},
    startDate: String = "",
    endDate: String = "",
    onStartDateChange: (String) -> Unit = {},
    onEndDateChange: (String) -> Unit = {},
    onApplyDateRange: ((String, String) -> Unit)? = null,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onFilterClick: () -> Unit = {},
    expandedNoTrx: String? = null,
    expandedDetails: Map<String, List<ReturJualModel>> = emptyMap(),
    onExpand: (String) -> Unit = {},
    totalSum: Double = 0.0
) {
    // Chooses between the one-row and two-row filter layouts, and is passed down to every history
    // row.
    val isWideScreen by AppState.isWideScreenState()
    // Only the "Pilih range" buttons set this to true, and they exist only while selectedDate is
    // "Custom". It is reset by dismissing or confirming the picker.
    var showDateRangePicker by remember { mutableStateOf(false) }
    // Both initial dates are cut to their first 10 characters, so a 19-character date-time value
    // opens the picker on its date part only. On confirm, only the end date is trimmed again, and
    // the range is capped at 366 days.
    CommonDateRangePicker(
        visible = showDateRangePicker,
        onDismiss = { showDateRangePicker = false },
        initialStartDate = startDate.take(10),
        initialEndDate = endDate.take(10),
        onConfirm = { from, to ->
            if (onApplyDateRange != null) onApplyDateRange(from, to.take(10))
            else {
                // Fallback when no onApplyDateRange is given: start and end are pushed through two
                // separate callbacks. The start value is passed untrimmed, while the end value is
                // cut to 10 characters.
                onStartDateChange(from)
                onEndDateChange(to.take(10))
            }
            showDateRangePicker = false
        },
        maxRangeDays = 366
    )
    // The outer card stacks the filter controls, the scrolling list and the total card in a single
    // column.
    CommonSurfaceCard(modifier = modifier) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
            // Wide screens put everything in one row. Narrow screens keep dropdown, range button
            // and filter button on one row, with the search field below at full width.
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A fixed 180dp width leaves the rest of the row for the search field, which
                    // takes the remaining weight.
                    CustomExposedDropdown(
                        label = "Periode",
                        value = selectedDate,
                        options = dateOptions,
                        onValueChange = onDateChange,
                        modifier = Modifier.width(180.dp),
                        contentDescription = "Pilih periode waktu"
                    )
                    // Exact string match: the range button appears only when the chosen option is
                    // exactly "Custom", so a dateOptions entry with other casing never shows it.
                    if (selectedDate == "Custom") {
                        CustomOutlinedButton(
                            text = "Pilih range",
                            onClick = { showDateRangePicker = true },
                            modifier = Modifier
                                .height(60.dp)
                                .padding(top = 8.dp),
                            icon = Icons.Default.DateRange,
                            color = MaterialTheme.colorScheme.primary,
                            contentDescription = "Pilih rentang tanggal (buka kalender)"
                        )
                    }
                    // weight(1f) lets the search field absorb whatever width the dropdown,
                    // optional button and icon button leave.
                    CustomInput(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        placeholder = "Cari No. Trx / Customer...",
                        modifier = Modifier.weight(1f),
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        contentDescription = "Cari retur jual"
                    )
                    // Only forwards the click. Reloading with the current period and search term
                    // is up to the caller.
                    CustomIconButton(
                        icon = Icons.Default.FilterList,
                        onClick = onFilterClick,
                        contentDescription = "FILTER",
                        tooltip = "Terapkan filter periode"
                    )
                }
            } else {
                // Narrow layout: two stacked rows spaced by spacingXs.
                Column(
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(0.8f) makes the dropdown share the row with the optional range
                        // button and the fixed-size filter icon.
                        CustomExposedDropdown(
                            label = "Periode",
                            value = selectedDate,
                            options = dateOptions,
                            onValueChange = onDateChange,
                            modifier = Modifier.weight(0.8f),
                            contentDescription = "Pilih periode waktu"
                        )
                        if (selectedDate == "Custom") {
                            CustomOutlinedButton(
                                text = "Pilih range",
                                onClick = { showDateRangePicker = true },
                                modifier = Modifier
                                    .height(60.dp)
                                    .padding(top = 8.dp),
                                icon = Icons.Default.DateRange,
                                color = MaterialTheme.colorScheme.primary,
                                contentDescription = "Pilih rentang tanggal (buka kalender)"
                            )
                        }
                        CustomIconButton(
                            icon = Icons.Default.FilterList,
                            onClick = onFilterClick,
                            contentDescription = "FILTER",
                            tooltip = "Terapkan filter periode"
                        )
                    }
                    // The shorter placeholder fits the narrow full-width field. The search still
                    // goes to the same callback as in the wide layout.
                    CustomInput(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        placeholder = "Cari...",
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        contentDescription = "Cari retur jual"
                    )
                }
            }
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            // weight(1f) gives the list all height left after the filters and before the total
            // card, so the total stays pinned at the bottom while the rows scroll.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
            ) {
                // Rows are emitted without keys, in historyList order. takeIf hands a row the
                // restore callback only when its header is deleted, and the delete callback only
                // when it is not. Otherwise the row gets null.
                items(historyList) { item ->
                    ReturJualHistoryItem(
                        head = item,
                        expandedNoTrx = expandedNoTrx,
                        onToggleDetail = { onExpand(item.noTrx) },
                        expandedDetails = expandedDetails,
                        wide = isWideScreen,
                        onRestore = onUndelete?.takeIf { item.isDeleted },
                        onDelete = onDelete?.takeIf { !item.isDeleted }
                    )
                }
            }
            // Shows totalSum exactly as passed in. It is not recomputed from historyList, so a
            // filtered list and this total can differ if the caller does not keep them in step.
            CommonSurfaceCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = CommonUiDimens.spacingMd),
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.9f)
            ) {
                Row(
                    modifier = Modifier.padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Total Retur", style = MaterialTheme.typography.labelSmall)
                        Text(formatCurrency(totalSum), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Mobile wrapper that binds the history list to ReturJualViewModel state and actions inside a
 * full-height bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturJualHistoryMobileSheet(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The scope belongs to this composition, so a history load launched from the filter button is
    // cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Always passed as visible. The caller shows or hides the sheet by composing this function or
    // not.
    CommonManagedModalBottomSheet(
        true,
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // A null historyResult shows as an empty list. Each callback is wrapped in remember keyed
        // on viewModel (and scope for the filter), so the lambdas keep the same identity across
        // recompositions caused by state changes.
        ReturJualHistoryList(
            historyList = state.historyResult?.items ?: emptyList(),
            expandedNoTrx = state.expandedNoTrx,
            expandedDetails = state.expandedDetails,
            selectedDate = state.historyDateFilter,
            dateOptions = state.historyDateOptions,
            onDateChange = remember(viewModel) { viewModel::onHistoryDateFilterChange },
            startDate = state.historyStartDate,
            endDate = state.historyEndDate,
            onStartDateChange = remember(viewModel) { viewModel::onHistoryStartDateChange },
            onEndDateChange = remember(viewModel) { viewModel::onHistoryEndDateChange },
            onApplyDateRange = remember(viewModel) { viewModel::applyCustomDateRange },
            searchQuery = state.searchTerm,
            onSearchQueryChange = remember(viewModel) { viewModel::onSearchTermChange },
            totalSum = state.totalSum,
            modifier = Modifier.fillMaxSize(),
            onDelete = remember(viewModel) { { h -> viewModel.deleteHistory(h) } },
            onUndelete = remember(viewModel) { { h -> viewModel.undeleteHistory(h) } },
            onFilterClick = remember(viewModel, scope) { { scope.launch { loadReturJualHistory(viewModel) } } },
            onExpand = remember(viewModel) { { noTrx -> viewModel.onHistoryExpand(noTrx) } }
        )
    }
}

// ============================================================
// BOTTOM SHEET FIND BARANG
// ============================================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String = "",
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null
) {
    // Returns before any remember call, so nothing is kept while hidden and the sheet state is
    // created fresh each time the modal opens.
    if (!visible) return
    val isWideScreen by snr.keikopos.global.AppState.isWideScreenState()
    // Uses 60% of the width on wide screens and the full width otherwise.
    val dialogWidth = if (isWideScreen) 0.6f else 1.0f
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Always shown when reached, because the visible check above has already filtered out the
    // hidden case.
    CommonResponsiveSheet(
        true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = dialogWidth
    ) {
        // A single pick reports the item and then closes the sheet. Multi-select results go
        // straight to onMultiSelect, and this code does not close the sheet for them.
        CariBarang(
            false,
            currentLokasi = currentLokasi,
            onClose = onClose,
            onItemClick = { item ->
                onSelect(item)
                onClose()
            },
            multiSelect = multiSelect,
            onMultiSelect = onMultiSelect
        )
    }
}

// Satu baris riwayat di LazyColumn, digambar oleh ReturJualHistoryListItemContent.
@Composable
private fun LazyItemScope.ReturJualHistoryItem(
    head: ReturJualHeadModel,
    expandedNoTrx: String?,
    onToggleDetail: () -> Unit,
    expandedDetails: Map<String, List<ReturJualModel>>,
    wide: Boolean,
    onRestore: ((ReturJualHeadModel) -> Unit)?,
    onDelete: ((ReturJualHeadModel) -> Unit)?,
) {
    // Wraps wide in a State that always holds the latest value. The content built below reads the
    // current screen mode through this delegate even when the content object is not rebuilt.
    val wideState = rememberUpdatedState(wide)
    // Builds the content over a one-element list, so index 0 is always this head. onExpand ignores
    // its argument and calls onToggleDetail, which expands by this head's noTrx. The restore and
    // delete wrappers do nothing when their nullable callback is null.
    val content = ReturJualHistoryListItemContent(
        items = listOf(head),
        expandedNoTrx = expandedNoTrx,
        onExpand = { onToggleDetail() },
        expandedDetails = expandedDetails,
        isWideScreenDelegate = wideState,
        onUndelete = { onRestore?.invoke(it) },
        onDelete = { onDelete?.invoke(it) },
    )
    // Draws index 0, the only entry, with this LazyItemScope in scope for the content's invoke.
    with(content) { invoke(0) }
}
