/*
 * Shows purchase history as a filterable, paged list of purchase heads whose lines expand in
 * place, either inside a modal bottom sheet or wherever the list is placed directly. The sheet
 * reads its data from PembelianState and passes the filter, search, paging, expand, edit, delete
 * and restore events to PembelianViewModel. The list holds only three pieces of local state: the
 * expanded row key, the wide-screen flag and whether the range picker is open. It never reloads
 * data itself; it reports input through callbacks and draws whatever historyList, expandedDetails
 * and the sums currently hold.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/**
 * Binds the history list to the view model inside a bottom sheet. Only editing closes the sheet;
 * delete and restore leave it open so the row can be seen in its new state after the caller
 * refreshes the list.
 */
@Composable
fun PembelianHistoryMobileSheet(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onDismiss: () -> Unit
) {
    // With skipPartiallyExpanded the sheet opens straight to its full height instead of stopping
    // at a half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The search is launched in this scope, so it is cancelled if the sheet leaves composition
    // before it finishes.
    val scope = rememberCoroutineScope()

    // visible is always true, so the caller shows or hides the sheet by composing or not composing
    // this function and by handling onDismiss.
    CommonManagedModalBottomSheet(
        visible = true,
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        isFullScreen = false
    ) {
        // A null result, as before the first search, gives an empty list, which shows the
        // empty-state text instead of rows, sums and pager.
        val list = state.historyResult?.items ?: emptyList()

        // pageSize is not passed, so paging uses the default of 15 rows per page.
        PembelianHistoryList(
            historyList = list,
            onEdit = { head ->
                viewModel.editHistory(head)
                onDismiss()
            },
            onDelete = { head -> viewModel.deleteHistory(head) },
            onUndelete = { head -> viewModel.undeleteHistory(head) },
            selectedDate = state.historyDateFilter,
            dateOptions = state.historyDateOptions,
            onDateChange = viewModel::setHistoryDateFilter,
            startDate = state.historyStartDate,
            endDate = state.historyEndDate,
            onStartDateChange = viewModel::setHistoryStartDate,
            onEndDateChange = viewModel::setHistoryEndDate,
            onApplyDateRange = viewModel::applyHistoryDateRange,
            searchQuery = state.searchTerm,
            onSearchQueryChange = viewModel::setSearchTerm,
            onFilterClick = { scope.launch { viewModel.search() } },
            expandedDetails = state.historyDetails,
            onExpand = { viewModel.openDetail(it) },

            totalSum = state.totalSum,
            bayarSum = state.bayarSum,
            sisaSum = state.sisaSum,
            page = state.currentPage,
            totalCount = state.historyResult?.totalCount ?: 0,
            onPageChange = viewModel::onPageChange,

            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Draws the filter bar, the rows, a sums footer and an optional pager. Every callback and value
 * defaults to a no-op or an empty value, so the list also works as plain read-only output. Null
 * onEdit, onDelete or onUndelete hides the matching row button. A null onPageChange hides the
 * pager.
 */
@Composable
fun PembelianHistoryList(
    historyList: List<BeliHeadModel>,
    modifier: Modifier = Modifier,
    onEdit: ((BeliHeadModel) -> Unit)? = null,
    onDelete: ((BeliHeadModel) -> Unit)? = null,
    onUndelete: ((BeliHeadModel) -> Unit)? = null,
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
    expandedDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    onExpand: (BeliHeadModel) -> Unit = {},

    // Summary Params
    totalSum: Double = 0.0,
    bayarSum: Double = 0.0,
    sisaSum: Double = 0.0,
    // Paging (15 per page); no pager row without onPageChange
    page: Int = 1,
    totalCount: Int = 0,
    pageSize: Int = 15,
    onPageChange: ((Int) -> Unit)? = null
) {
    // Holds a single key rather than a set, so opening one row closes any other. It lives only in
    // this composition, not in the view model, and resets when the list leaves the screen.
    var expandedId by remember { mutableStateOf<String?>(null) }
    // Read through a State delegate, so a change in screen width recomposes the filter bar and
    // rows with the other layout.
    val isWideScreen by AppState.isWideScreenState()
    // Opened only by the "Pilih range" button, which exists only while the period is "Custom".
    var showDateRangePicker by remember { mutableStateOf(false) }

    // On confirm, the end date is cut to its first ten characters before it is passed on, while
    // the start date goes through unchanged. If onApplyDateRange is given, it receives both dates
    // in one call. Otherwise the two setters are called separately, start first. The picker is
    // seeded with the first ten characters of each current date and limits a range to 366 days.
    CommonDateRangePicker(
        visible = showDateRangePicker,
        onDismiss = { showDateRangePicker = false },
        onConfirm = { from, to ->
            if (onApplyDateRange != null) onApplyDateRange(from, to.take(10))
            else {
                onStartDateChange(from)
                onEndDateChange(to.take(10))
            }
            showDateRangePicker = false
        },
        initialStartDate = startDate.take(10),
        initialEndDate = endDate.take(10),
        maxRangeDays = 366
    )

    CommonSurfaceCard(
        modifier = modifier
    ) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Menggunakan Column untuk menumpuk Row [A, B] dan Button [C]
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // Wide layout puts period, optional range button, search and filter icon in
                    // one row, and the filter icon is always shown.
                    if (isWideScreen) {
                        // RESPONSIF DESKTOP: Satu baris
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                        ) {
                            CustomExposedDropdown(
                                value = selectedDate,
                                label = "Periode",
                                options = dateOptions,
                                onValueChange = onDateChange,
                                modifier = Modifier.width(150.dp),
                                placeholder = "Pilih periode filter"
                            )
                            // The range button appears only when the selected period equals the
                            // exact string "Custom". Any other option hides it.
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
                            // The keyboard's search action calls the same onFilterClick as the
                            // filter icon, so typing alone only updates the query and does not run
                            // a search.
                            CustomInput(
                                value = searchQuery,
                                onValueChange = onSearchQueryChange,
                                label = "Cari No. Trx / Supplier...",
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = { onFilterClick() }),
                                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                                contentDescription = "Cari riwayat transaksi"
                            )
                            CustomIconButton(
                                icon = Icons.Default.FilterList,
                                onClick = onFilterClick,
                                tooltip = "FILTER",
                                contentDescription = "Filter data"
                            )
                        }
                    } else {
                        // TAMPILAN MOBILE: Row[DropdownPeriode, Button(s)], Button Terapkan, Search
                        Column(
                            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                        ) {
                            // ROW 1: [Dropdown, Date Picker/Apply]
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Mobile layout stacks the controls instead. The dropdown takes a
                                // 0.8 weight share so the buttons beside it keep their own width.
                                CustomExposedDropdown(
                                    value = selectedDate,
                                    label = "Periode",
                                    options = dateOptions,
                                    onValueChange = onDateChange,
                                    modifier = Modifier.weight(0.8f),
                                    placeholder = "Pilih periode filter"
                                )
                                // On mobile, "Custom" swaps the filter icon in this row for the
                                // range button. The filter action then moves to the full-width
                                // button below.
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
                                // Icon filter hanya muncul di baris ini jika BUKAN Custom
                                if (selectedDate != "Custom") {
                                    // Exactly one of the filter icon here or the "Terapkan Filter"
                                    // button below is shown, so the mobile bar always offers one
                                    // filter action.
                                    CustomIconButton(
                                        icon = Icons.Default.FilterList,
                                        onClick = onFilterClick,
                                        tooltip = "FILTER",
                                        contentDescription = "Filter data"
                                    )
                                }
                            }
                            // Tombol Terapkan di baris sendiri bila Custom, di bawah Row 1
                            if (selectedDate == "Custom") {
                                // Runs the same onFilterClick as the icon. Picking a range only
                                // stores the dates, and this button starts the search.
                                CustomButton(
                                    text = "Terapkan Filter",
                                    onClick = onFilterClick,
                                    modifier = Modifier.fillMaxWidth(),
                                    icon = Icons.Default.FilterList,
                                    contentDescription = "Filter data"
                                )
                            }
                            // ROW 2: [Search Input]
                            CustomInput(
                                value = searchQuery,
                                onValueChange = onSearchQueryChange,
                                label = "Cari No. Trx / Supplier...",
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = { onFilterClick() }),
                                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                                contentDescription = "Cari riwayat transaksi"
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

            // weight(1f) lets the empty message fill the space left below the filter bar inside
            // the card's Column.
            if (historyList.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text("Belum ada data pembelian", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // weight(1f) gives the list only the remaining height, so the footer and pager
                // below it stay visible instead of being pushed off by long lists.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                ) {
                    // Each row gets the shared expandedId and a setter for it, which is how a
                    // click in one row collapses the others.
                    items(historyList) { head ->
                        PembelianHistoryItem(
                            item = head,
                            expandedId = expandedId,
                            onExpandedIdChange = { expandedId = it },
                            onExpand = onExpand,
                            expandedDetails = expandedDetails,
                            isWideScreen = isWideScreen,
                            onEdit = onEdit,
                            onDelete = onDelete,
                            onUndelete = onUndelete
                        )
                    }
                }

                // Summary Footer
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // The footer shows the sums passed in by the caller as they are. Nothing is added
                // up from historyList here, and the footer is hidden when the list is empty.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = CommonUiDimens.spacingMd, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    SummaryItem(label = "Total Pembelian", value = totalSum, modifier = Modifier.weight(1f))
                    SummaryItem(label = "Total Bayar", value = bayarSum, modifier = Modifier.weight(1f))
                    // The outstanding debt sum alone uses the error color.
                    SummaryItem(
                        label = "Total Hutang",
                        value = sisaSum,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Uses ceiling division. For example, 31 records at 15 per page give (31 + 14) /
                // 15 = 3 pages, and 0 records give 14 / 15 = 0. A pageSize of 0 or less falls back
                // to 1 so no division by zero occurs.
                val pageCount = if (pageSize > 0) (totalCount + pageSize - 1) / pageSize else 1
                // The pager needs a handler and at least two pages. One page or none shows no
                // pager.
                if (onPageChange != null && pageCount > 1) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Disabled on page 1, so the handler never receives a page below 1 from
                        // this button.
                        CustomOutlinedButton("<", { onPageChange(page - 1) }, enabled = page > 1, contentDescription = "Halaman sebelumnya")
                        Text("Hal $page / $pageCount", modifier = Modifier.padding(horizontal = 12.dp))
                        // Disabled on the last page, so with 3 pages the handler never receives 4
                        // from this button.
                        CustomOutlinedButton(">", { onPageChange(page + 1) }, enabled = page < pageCount, contentDescription = "Halaman berikutnya")
                    }
                }
            }
        }
    }
}

/**
 * A label and currency value on one line. isTotal wins over isError for the amount color, and
 * isTotal alone switches both texts to bold with the larger label style.
 */
@Composable
fun PembelianHistorySummaryRow(
    label: String,
    value: Double,
    isTotal: Boolean = false,
    isError: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal,
            style = if (isTotal) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall
        )
        Text(
            text = formatCurrency(value),
            color = when {
                isTotal -> MaterialTheme.colorScheme.primary
                isError -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurface
            },
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal,
            style = if (isTotal) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * One centered cell of the footer: a small label above a bold currency amount. Color.Unspecified
 * leaves the amount in the default text color.
 */
@Composable
fun SummaryItem(
    label: String,
    value: Double,
    modifier: Modifier = Modifier,
    color: androidx.compose.ui.graphics.Color = Color.Unspecified
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(
            text = formatCurrency(value),
            color = color,
            fontWeight = FontWeight.Bold
        )
    }
}

/** One purchase of the history: head line, expandable lines, and edit / delete / restore. */
@Composable
private fun PembelianHistoryItem(
    item: BeliHeadModel,
    expandedId: String?,
    onExpandedIdChange: (String?) -> Unit,
    onExpand: (BeliHeadModel) -> Unit,
    expandedDetails: Map<String, List<BeliDetailModel>>,
    isWideScreen: Boolean,
    onEdit: ((BeliHeadModel) -> Unit)?,
    onDelete: ((BeliHeadModel) -> Unit)?,
    onUndelete: ((BeliHeadModel) -> Unit)?
) {
    // Rows without an id fall back to the transaction number, and then to an empty string. The
    // same key is used both for expansion and for looking up lines in expandedDetails.
    val key = item.id.ifBlank { item.noTrx ?: "" }
    // True only when the list's single expanded key matches this row.
    val isExpanded = expandedId == key
    // Keyed on expandedId, so this holder is recreated with the list's current value whenever that
    // value changes, before toggle works on it.
    val expandedState = remember(expandedId) { mutableStateOf(expandedId) }
    // The toggle is built from the current expanded flag, the row key, onExpand, the item and the
    // holder above.
    val toggle = ToggleExpandFirst(isExpanded, key, onExpand, item, expandedState)
    val color = if (item.isDeleted) MaterialTheme.colorScheme.error else Color.Unspecified
    // A click runs toggle first and then hands whatever it left in expandedState to the list. That
    // order matters, because reading the holder before toggle would pass the old key back
    // unchanged.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().clickable { toggle(); onExpandedIdChange(expandedState.value) }) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A row with no transaction number shows "-".
                    Text(item.noTrx ?: "-", fontWeight = FontWeight.Bold, color = color)
                    // The supplier name falls back to the supplier field and then to nothing.
                    // Deleted rows get the " (DIHAPUS)" suffix as well as the error color.
                    Text(
                        "${item.tanggal ?: ""} - ${item.namaSupplier ?: item.supplier ?: ""}" + if (item.isDeleted) " (DIHAPUS)" else "",
                        style = MaterialTheme.typography.bodySmall, color = color
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(formatCurrency(item.totalBayar ?: 0.0), fontWeight = FontWeight.Bold)
                    // A null balance counts as 0.0, so the remaining-debt line shows only for a
                    // positive balance.
                    if ((item.sisa ?: 0.0) > 0.0) {
                        Text("Sisa ${formatCurrency(item.sisa ?: 0.0)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                }
                // Live rows offer edit and delete. Deleted rows offer only restore, and only when
                // onUndelete is given.
                if (!item.isDeleted) {
                    if (onEdit != null) CustomIconButton(Icons.Default.Edit, EditItemAction(onEdit, item), contentDescription = "Edit", tooltip = "Edit transaksi")
                    if (onDelete != null) CustomIconButton(Icons.Default.Delete, DeleteItemAction(onDelete, item), contentDescription = "Hapus", tooltip = "Hapus transaksi", tint = MaterialTheme.colorScheme.error)
                } else if (onUndelete != null) {
                    // The restore button's action is built from onUndelete and this item.
                    CustomIconButton(Icons.Default.Restore, UndeleteItemAction(onUndelete, item), contentDescription = "Pulihkan", tooltip = "Pulihkan transaksi")
                }
            }
            // Lines render only for the expanded row. If nothing is stored under the key yet,
            // orEmpty draws no lines, leaving just the divider.
            if (isExpanded) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                // konversi defaults to 1.0 when absent, so a line without a conversion factor
                // shows its raw quantity and hpp.
                expandedDetails[key].orEmpty().forEach { d ->
                    val konversi = d.konversi ?: 1.0
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(d.namaBarang ?: d.kodeBarang ?: "", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        // Shows quantity and price in the second unit. For example, qty 24 with
                        // konversi 12 shows 2, and hpp 1000 shows 12000 per unit. The unit falls
                        // back from satuan2 to satuan to nothing.
                        Text(
                            "${formatCurrency((d.qty ?: 0.0) / konversi)} ${d.satuan2 ?: d.satuan ?: ""} x ${formatCurrency((d.hpp ?: 0.0) * konversi)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.width(8.dp))
                        // The line subtotal is shown as stored, not recomputed from the quantity
                        // and price shown beside it, and a missing value shows as zero.
                        Text(formatCurrency(d.subTotal ?: 0.0), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
