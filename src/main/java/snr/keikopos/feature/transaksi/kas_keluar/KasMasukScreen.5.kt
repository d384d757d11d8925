package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

// Applies the custom history range; only the first 10 characters of the end date are passed on.
private fun onCustomDateRangeApplied(
    viewModel: KasMasukViewModel,
    showDateRangePicker: MutableState<Boolean>,
    from: String,
    to: String
) {
    // The from date is passed whole; an end value of ten characters or fewer passes unchanged, and
    // a longer one is cut.
    viewModel.applyCustomDateRange(from, to.take(10))
    // The picker is hidden only after the range has been handed to the view model.
    showDateRangePicker.value = false
}

// Keyboard action of the history search field: reloads the history.
private fun KeyboardActionScope.onHistorySearchAction(viewModel: KasMasukViewModel) {
    viewModel.loadHistory()
}

/* Tabel Data */
private fun historyItemsLambda(state: KasMasukState, viewModel: KasMasukViewModel, scope: LazyListScope) {
    // One HistoryItem per entry, in list order; an empty historyList adds no rows.
    scope.items(state.historyList) { item ->
        HistoryItem(item = item, viewModel = viewModel)
    }
}

// Row showing the summed amount of all listed entries.
@Composable
private fun historyTotalRow(state: KasMasukState) {
    // Arrangement.End keeps the label and the amount together at the right edge.
    Row(
        modifier = Modifier.padding(CommonUiDimens.spacingMd).fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Total Kas Masuk : ",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = formatCurrency(state.totalSum),
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}
