/*
 * Builds the Compose screens for purchase-return history and for picking goods.
 * ReturBeliHistoryList draws a filter bar, a lazy list of return headers and a card with the
 * total. Its only local state is whether the date-range picker is open. Every filter value, the
 * expanded row and the total come in as parameters, and every change goes back out through
 * callbacks. ReturBeliHistoryMobileSheet feeds it from ReturBeliState and sends changes to
 * ReturBeliViewModel inside a bottom sheet, while FindBarangModal hosts CariBarang in a responsive
 * sheet.
 */
package snr.keikopos.feature.transaksi.returbeli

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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel

/**
 * Draws the history list from caller state alone. With the defaults, every callback is a no-op and
 * the filters are empty, so a caller that passes only historyList gets the list and a zero total.
 * Null onDelete or onUndelete is passed down as is; each row then turns it into a no-op.
 */
@Composable
fun ReturBeliHistoryList(
    historyList: List<ReturBeliHeadModel>,
    modifier: Modifier = Modifier,
    onDelete: ((ReturBeliHeadModel) -> Unit)? = null,
    onUndelete: ((ReturBeliHeadModel) -> Unit)? = null,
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
    expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),
    onExpand: (String) -> Unit = {},
    totalSum: Double = 0.0
) {
    // The same State is read here to pick the layout and is passed as State to every row.
    val isWideScreen = AppState.isWideScreenState()

    // Kept with remember, so it survives recomposition but not a configuration change, which
    // reopens the screen with the picker closed.
    val showDateRangePicker = remember { mutableStateOf(false) }

    // Always composed and shown through visible. The initial dates are cut to their first 10
    // characters, so a 19-character date-time string shows only its first 10. maxRangeDays limits
    // the range to at most 366 days.
    CommonDateRangePicker(
        visible = showDateRangePicker.value,
        onDismiss = { showDateRangePicker.value = false },
        onConfirm = { from, to ->
            // Prefer the combined callback; otherwise update start and end separately
            onApplyDateRange?.let {
                // Only the end is cut to 10 characters; the start is passed on exactly as the
                // picker gives it.
                val safeTo = to.take(10)
                it(from, safeTo)
            } ?: run {
                // Fallback path: start is reported before end. If neither callback was supplied,
                // confirming only closes the picker.
                onStartDateChange(from)
                onEndDateChange(to.take(10))
            }
            showDateRangePicker.value = false
        },
        initialStartDate = startDate.take(10),
        initialEndDate = endDate.take(10),
        maxRangeDays = 366
    )

    CommonSurfaceCard(
        modifier = modifier,
    ) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
            // Wide layout puts the period, range button, search and filter in one row. Narrow
            // layout puts period, range button and filter in a row and the search input on its own
            // line below.
            if (isWideScreen.value) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        CommonUiDimens.spacingXs
                    )
                ) {
                    CustomExposedDropdown(
                        value = selectedDate,
                        label = "Periode",
                        options = dateOptions,
                        onValueChange = onDateChange,
                        modifier = Modifier.width(180.dp),
                        placeholder = "Pilih periode waktu"
                    )
                    // Exact, case-sensitive match on "Custom". The range button appears only if
                    // that string is one of dateOptions and has been chosen.
                    if (selectedDate == "Custom") {
                        CustomOutlinedButton(
                            text = "Pilih range",
                            onClick = { showDateRangePicker.value = true },
                            modifier = Modifier
                                .height(60.dp)
                                .padding(top = 8.dp),
                            icon = Icons.Default.DateRange,
                            color = MaterialTheme.colorScheme.primary,
                            contentDescription = "Pilih rentang tanggal (buka kalender)"
                        )
                    }
                    // weight(1f) gives the search field whatever width is left after the fixed 180
                    // dp dropdown and the buttons.
                    CustomInput(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        placeholder = "Cari No. Trx / Supplier...",
                        modifier = Modifier.weight(1f),
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        contentDescription = "Cari retur beli"
                    )
                    // Only calls onFilterClick. Reloading with the current period and query is
                    // left to the caller; the mobile sheet does it through loadHistory.
                    CustomIconButton(
                        icon = Icons.Default.FilterList,
                        onClick = onFilterClick,
                        tooltip = "FILTER",
                        contentDescription = "Terapkan filter periode"
                    )
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(
                        CommonUiDimens.spacingXs
                    ),
                    horizontalAlignment = Alignment.Start
                )
                {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(
                            CommonUiDimens.spacingXs
                        )
                    ) {
                        // On narrow screens the dropdown gets a 0.8 weight instead of a fixed
                        // width, so it shrinks with the row.
                        CustomExposedDropdown(
                            value = selectedDate,
                            label = "Periode",
                            options = dateOptions,
                            onValueChange = onDateChange,
                            modifier = Modifier.weight(0.8f),
                            placeholder = "Pilih periode waktu"
                        )
                        if (selectedDate == "Custom") {
                            CustomOutlinedButton(
                                text = "Pilih range",
                                onClick = { showDateRangePicker.value = true },
                                modifier = Modifier
                                    .height(60.dp)
                                    .padding(top = 8.dp),
                                icon = Icons.Default.DateRange,
                                color = MaterialTheme.colorScheme.primary,
                                contentDescription = "Pilih rentang tanggal (buka kalender)"
                            )
                        }
                        // Same filter button as the wide layout, placed in the first row so the
                        // search field below can span the full width.
                        CustomIconButton(
                    icon = Icons.Default.FilterList,
                    onClick = onFilterClick,
                    tooltip = "FILTER",
                    contentDescription = "Terapkan filter periode"
                )
            }
                    // Full-width search with a shorter placeholder for narrow screens.
                    CustomInput(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        placeholder = "Cari...",
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        contentDescription = "Cari retur beli"
                    )
                }
            }
            // Fixed gap between the filter controls and the list.
            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

            // weight(1f) makes the list take the height left between the filter bar and the total
            // card, which keeps the card at the bottom. This needs a bounded height from the
            // parent, such as the fillMaxSize passed by the mobile sheet.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            ) {
                // No item key is given, so rows are tracked by position. Which row is expanded
                // comes from expandedNoTrx, not from state held inside a row.
                items(historyList) { item ->
                    ReturBeliHistoryListItem(
                        item = item,
                        expandedNoTrx = expandedNoTrx,
                        onExpand = onExpand,
                        expandedDetails = expandedDetails,
                        isWideScreen = isWideScreen,
                        onUndelete = onUndelete,
                        onDelete = onDelete
                    )
                }
            }
            // Shows totalSum exactly as the caller passes it; nothing here sums historyList.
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
                        Text(
                            text = "Total Retur",
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            text = formatCurrency(totalSum),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Connects the history list to the view model. visible is fixed to true, so the caller shows or
 * hides the sheet by composing it or not. skipPartiallyExpanded makes it open fully rather than
 * halfway.
 */
@Composable
fun ReturBeliHistoryMobileSheet(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onDismiss: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Coroutines launched from this scope are cancelled when the sheet leaves composition,
    // including a loadHistory still running.
    val scope = rememberCoroutineScope()

    CommonManagedModalBottomSheet(visible = true, onDismissRequest = onDismiss, sheetState = sheetState) {
        // A null historyResult is shown as an empty list.
        val list = state.historyResult?.items ?: emptyList()
        val expandedNoTrx = state.expandedNoTrx
        val expandedDetails = state.expandedDetails
        val historyDateFilter = state.historyDateFilter
        val historyDateOptions = state.historyDateOptions
        // remember(viewModel) keeps these lambdas the same object across recompositions, so the
        // list is not handed new callbacks each time. They are rebuilt only when the view model
        // instance changes.
        val onDateChange = remember(viewModel) { { it: String -> viewModel.onDateFilterChange(it) } }
        val onStartDateChange = remember(viewModel) { { it: String -> viewModel.onStartDateChange(it) } }
        val onEndDateChange = remember(viewModel) { { it: String -> viewModel.onEndDateChange(it) } }
        val onApplyDateRange = remember(viewModel) { { from: String, to: String -> viewModel.applyCustomDateRange(from, to) } }
        val onSearchQueryChange = remember(viewModel) { { it: String -> viewModel.onSearchTermChange(it) } }
        // The delete, undelete, filter and expand lambdas below are not remembered and are created
        // again on every recomposition.
        ReturBeliHistoryList(
            historyList = list,
            modifier = Modifier.fillMaxSize(),
            onDelete = { viewModel.deleteHistory(it) },
            onUndelete = { viewModel.undeleteHistory(it) },
            selectedDate = historyDateFilter,
            dateOptions = historyDateOptions,
            onDateChange = onDateChange,
            startDate = state.historyStartDate,
            endDate = state.historyEndDate,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onApplyDateRange = onApplyDateRange,
            searchQuery = state.searchTerm,
            onSearchQueryChange = onSearchQueryChange,
            onFilterClick = { scope.launch { viewModel.loadHistory() } },
            expandedNoTrx = expandedNoTrx,
            expandedDetails = expandedDetails,
            onExpand = { noTrx -> viewModel.onHistoryExpand(noTrx) },
            totalSum = state.totalSum,
        )
    }
}

/**
 * Shows CariBarang in a sheet. A single click reports the item through onSelect and then closes
 * the sheet. Multi-select results go to onMultiSelect, and closing the sheet then is left to
 * CariBarang or the caller.
 */
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String = "",
    onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null
) {
    // Returning before rememberModalBottomSheetState means a hidden modal holds no sheet state.
    // Each reopening starts with a fresh, fully expanded sheet.
    if (!visible) return
    val isWideScreen = AppState.isWideScreenState()
    // On wide screens the sheet is 60% of the width; on narrow screens it is full width.
    val dialogWidth = if (isWideScreen.value) 0.6f else 1f

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen.value,
        widthFraction = dialogWidth
    ) {
        // For single selection onSelect runs before onClose, so the caller gets the item while the
        // modal is still open.
        CariBarang(
            currentLokasi = currentLokasi,
            onItemClick = { item ->
                onSelect(item)
                onClose()
            },
            onClose = onClose,
            multiSelect = multiSelect,
            onMultiSelect = onMultiSelect
        )
    }
}

// Satu baris riwayat di LazyColumn, digambar oleh ReturBeliHistoryItemContent.
@Composable
private fun LazyItemScope.ReturBeliHistoryListItem(
    item: ReturBeliHeadModel,
    expandedNoTrx: String?,
    onExpand: (String) -> Unit,
    expandedDetails: Map<String, List<ReturBeliModel>>,
    isWideScreen: State<Boolean>,
    onUndelete: ((ReturBeliHeadModel) -> Unit)?,
    onDelete: ((ReturBeliHeadModel) -> Unit)?,
) {
    // Wraps the single item in a one-element list, then calls the returned item content with this
    // LazyItemScope and index 0. The lambdas adapt the row API: onExpand passes the item's noTrx,
    // and a null delete or undelete callback becomes a no-op.
    ReturBeliHistoryItemContent(
        items = listOf(item),
        expandedNoTrx = expandedNoTrx,
        onExpand = { onExpand(it.noTrx) },
        expandedDetails = expandedDetails,
        isWideScreenState = isWideScreen,
        onUndelete = { onUndelete?.invoke(it) },
        onDelete = { onDelete?.invoke(it) },
    ).invoke(this, 0)
}
