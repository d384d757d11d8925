package snr.keikopos.feature.transaksi.pembelian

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

@Composable
fun PembelianHistoryMobileSheet(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onDismiss: () -> Unit
) {
    // Partial expansion is skipped, so the sheet opens straight to full height and the list has
    // room to scroll.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // The sheet is always visible while this composable is in the composition; closing it depends
    // on the caller removing it through onDismiss.
    CommonManagedModalBottomSheet(
        isVisible = true,
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        isFullScreen = false
    ) {
        // A missing history result is treated as an empty list, which shows the empty-state text
        // rather than failing.
        val list = state.historyResult?.items ?: emptyList()

        // Choosing edit loads the row and then closes the sheet; delete and undelete leave the
        // sheet open so the list can refresh in place.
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

            modifier = Modifier.fillMaxSize()
        )
    }
}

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
    sisaSum: Double = 0.0
) {
    // Only one history row can be expanded at a time, because every item shares this single id;
    // null means all rows are collapsed. It lives only in remember, so it resets when this
    // composable leaves the composition.
    var expandedId by remember { mutableStateOf<String?>(null) }
    // The layout branch below follows this flag, so it can switch between the one-row and stacked
    // filter layouts while the screen stays open.
    val isWideScreen by AppState.isWideScreenState()
    var showDateRangePicker by remember { mutableStateOf(false) }

    CommonDateRangePicker(
        isVisible = showDateRangePicker,
        onDismiss = { showDateRangePicker = false },
        onDateRangeSelected = { from, to ->
            if (onApplyDateRange != null) onApplyDateRange(from, to.take(10))
            else {
                // Without onApplyDateRange the two change callbacks are called in order, start
                // first, and no search is triggered from here; the user still has to press the
                // filter button.
                onStartDateChange(from)
                onEndDateChange(to.take(10))
            }
            showDateRangePicker = false
        },
        initialStartDate = startDate.take(10),
        initialEndDate = endDate.take(10),
        maxDays = 366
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
                    if (isWideScreen) {
                        // RESPONSIF DESKTOP: Satu baris
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                        ) {
                            // The fixed 150 dp width leaves the rest of the row to the search
                            // field, which takes the remaining space by weight.
                            CustomExposedDropdown(
                                value = selectedDate,
                                label = "Periode",
                                options = dateOptions,
                                onValueChange = onDateChange,
                                modifier = Modifier.width(150.dp),
                                placeholder = "Pilih periode filter"
                            )
                            // "Custom" is compared as an exact string, so the range button only
                            // appears when the selected period option has exactly this text.
                            if (selectedDate == "Custom") {
                                CustomOutlinedButton(
                                    text = "Pilih range",
                                    onClick = { showDateRangePicker = true },
                                    modifier = Modifier
                                        .height(60.dp)
                                        .padding(top = 8.dp),
                                    icon = Icons.Default.DateRange,
                                    contentColor = MaterialTheme.colorScheme.primary,
                                    contentDescription = "Pilih rentang tanggal (buka kalender)"
                                )
                            }
                            // Pressing search on the keyboard runs the same action as the filter
                            // button, so typing alone never starts a search.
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
                                imageVector = Icons.Default.FilterList,
                                onClick = onFilterClick,
                                tooltipText = "FILTER",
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
                                CustomExposedDropdown(
                                    value = selectedDate,
                                    label = "Periode",
                                    options = dateOptions,
                                    onValueChange = onDateChange,
                                    modifier = Modifier.weight(0.8f),
                                    placeholder = "Pilih periode filter"
                                )
                                // On narrow screens a Custom period swaps the row's filter icon
                                // for a full-width "Terapkan Filter" button below the row; exactly
                                // one of the two is shown at any time.
                                if (selectedDate == "Custom") {
                                    CustomOutlinedButton(
                                        text = "Pilih range",
                                        onClick = { showDateRangePicker = true },
                                        modifier = Modifier
                                            .height(60.dp)
                                            .padding(top = 8.dp),
                                        icon = Icons.Default.DateRange,
                                        contentColor = MaterialTheme.colorScheme.primary,
                                        contentDescription = "Pilih rentang tanggal (buka kalender)"
                                    )
                                }
                                // Icon filter hanya muncul di baris ini jika BUKAN Custom
                                if (selectedDate != "Custom") {
                                    CustomIconButton(
                                        imageVector = Icons.Default.FilterList,
                                        onClick = onFilterClick,
                                        tooltipText = "FILTER",
                                        contentDescription = "Filter data"
                                    )
                                }
                            }
                            // Tombol Terapkan di baris sendiri bila Custom, di bawah Row 1
                            if (selectedDate == "Custom") {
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

            // With an empty list the summary footer is not drawn at all, so the totals are hidden
            // instead of being shown as zero.
            if (historyList.isEmpty()) {
                // The weight makes the empty message take the remaining height, which keeps the
                // filter controls pinned to the top.
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text("Belum ada data pembelian", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // The list takes the remaining height so the summary footer below it stays visible
                // while the list scrolls.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                ) {
                    // Items are not keyed, so any expanded or remembered state inside an item
                    // follows its position in the list, not the record itself.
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
                // The three totals come from the caller and are not computed from historyList, so
                // they can differ from the rows shown if the state is not updated together.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = CommonUiDimens.spacingMd, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    SummaryItem(label = "Total Pembelian", value = totalSum, modifier = Modifier.weight(1f))
                    SummaryItem(label = "Total Bayar", value = bayarSum, modifier = Modifier.weight(1f))
                    // The outstanding debt is always drawn in the error color, even when its value
                    // is zero.
                    SummaryItem(
                        label = "Total Hutang",
                        value = sisaSum,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * This is a label and amount row laid out with the text ends apart. isTotal takes priority over
 * isError for the value color, so a row marked both is drawn in the primary color.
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
            text = value.formatCurrency(),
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
 * This is one cell of the footer. Color.Unspecified lets the text fall back to the surrounding
 * content color.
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
            text = value.formatCurrency(),
            color = color,
            fontWeight = FontWeight.Bold
        )
    }
}
