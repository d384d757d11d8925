package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton

// History section: the date range picker, the filter and search row, and the list or
// status area below it.
@Composable
fun HistorySection(
    viewModel: KasMasukViewModel,
    modifier: Modifier = Modifier
) {
    val state = viewModel.state
    var showDateRangePicker by remember { mutableStateOf(false) }
    // Remembered without a key because it only touches the local picker flag, so recomposition
    // reuses the same lambda.
    val onDismissDateRangePicker = remember { { showDateRangePicker = false } }
    // The helper receives a setter instead of the state itself, so it can close the picker. Keyed
    // on viewModel so the lambda is rebuilt if the view model changes.
    val onConfirmDateRange = remember(viewModel) {
        { dateFrom: String, dateTo: String -> onHistoryRangeSelected(viewModel, { showDateRangePicker = it }, dateFrom, dateTo) }
    }

    CommonDateRangePicker(
        showDateRangePicker = showDateRangePicker,
        onDismiss = onDismissDateRangePicker,
        onConfirm = onConfirmDateRange,
        initialDateFrom = state.historyStartDate.take(10),
        initialDateTo = state.historyEndDate.take(10),
        maxRangeDays = 366
    )

    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val historyDateOptions = state.historyDateOptions
            val onHistoryDateFilterChange = remember(viewModel) { viewModel::onDateFilterChange }
            CustomExposedDropdown(
                label = "Periode",
                options = historyDateOptions,
                selectedValue = state.historyDateFilter,
                onValueChangeEvent = onHistoryDateFilterChange,
                modifier = Modifier.width(150.dp)
            )

            // The range button appears only when the filter equals "Custom" exactly; the
            // comparison is case-sensitive.
            if (state.historyDateFilter == "Custom") {
                val onOpenDateRangePicker = remember { { showDateRangePicker = true } }
                CustomOutlinedButton(
                    text = "Pilih range",
                    icon = Icons.Default.DateRange,
                    onClick = onOpenDateRangePicker,
                    contentDescription = "Pilih rentang tanggal (buka kalender)",
                    contentColor = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .height(60.dp)
                        .padding(top = 8.dp)
                )
            }

            val onSearchTermChangeSection = remember(viewModel) { viewModel::onSearchTermChange }
            val imeKeyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
            // Inside this lambda, this is the KeyboardActionScope, which is forwarded to the
            // helper unchanged.
            val onSearchIme: KeyboardActionScope.() -> Unit = remember(viewModel) {
                {
                    onSearchImeAction(viewModel, this)
                }
            }
            val imeKeyboardActions = KeyboardActions(onSearch = onSearchIme)
            CustomInput(
                value = state.searchTerm,
                onValueChange = onSearchTermChangeSection,
                label = "Cari No. Trx / Keterangan...",
                modifier = Modifier.weight(1f),
                keyboardOptions = imeKeyboardOptions,
                keyboardActions = imeKeyboardActions,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                contentDescription = "Cari transaksi kas masuk"
            )

            // Refresh reloads the history and is remembered per view model.
            val onLoadHistoryRefresh = remember(viewModel) { { viewModel.loadHistory() } }
            CustomIconButton(
                icon = Icons.Default.FilterList,
                contentDescription = "Tampilkan Data",
                tooltip = "Refresh",
                onClick = onLoadHistoryRefresh
            )
        }

        Spacer(Modifier.height(16.dp))

        // Loading is checked before emptiness, so the old list is hidden while a reload runs.
        // Every branch uses weight(1f), so whichever is shown fills the height left under the
        // filter row.
        if (state.isLoading) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (state.historyList.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("Tidak ada data histori", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                historyListContent(state, viewModel, this)
            }
        }

        // This uses the same condition as the list branch above, so the summary card appears only
        // when rows are shown.
        if (!state.isLoading && state.historyList.isNotEmpty()) {
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth(),
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            ) {
                historyCardContent(state)
            }
        }
    }
}
