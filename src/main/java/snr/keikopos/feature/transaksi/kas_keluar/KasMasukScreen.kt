/*
 * Builds the Compose pieces of a cash transaction screen driven by KasMasukViewModel: an entry
 * form, a history list with a period filter, search and total, and sheets for account search and
 * history. The composables read KasMasukState from viewModel.state and send data-changing actions
 * to view-model methods such as onJumlahChange, applyCustomDateRange, loadHistory and
 * saveTransaction, so the view model holds the form and history data. Open/closed flags for the
 * date picker, the account sheet and the history sheet are MutableState<Boolean> objects, either
 * remembered here or passed in, and are flipped through small extension helpers.
 * viewModel.isKeluar switches the account label in the form and the amount colour in history rows.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.ui.text.input.KeyboardType
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatDateTimeString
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.SnackbarData
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.feature.shared.CariAkun
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import snr.keikopos.global.formatCurrency

// History section: the date range picker, the filter and search row, and the list or
// status area below it.
@Composable
fun HistorySection(
    viewModel: KasMasukViewModel,
    modifier: Modifier = Modifier
) {
    // Every value shown below is read from this KasMasukState object, so the section shows
    // whatever the view model last published.
    val state = viewModel.state
    // The MutableState object itself is kept so it can be handed to onCustomDateRangeApplied,
    // while the delegated var lets the local lambdas read and write the same flag.
    val showDateRangePickerState = remember { mutableStateOf(false) }
    var showDateRangePicker by showDateRangePickerState
    val onDismissDateRangePicker = remember { { showDateRangePicker = false } }
    // Keyed on viewModel so a different view model gets a fresh callback; the two picked strings
    // go through onCustomDateRangeApplied, which applies the range and then hides the picker.
    val onConfirmDateRange = remember(viewModel) {
        { dateFrom: String, dateTo: String -> onCustomDateRangeApplied(viewModel, showDateRangePickerState, dateFrom, dateTo) }
    }

    // The picker is seeded with only the first ten characters of the stored start and end values,
    // so anything after them is not passed to it; 366 is handed over as the picker's maximum
    // range.
    CommonDateRangePicker(
        visible = showDateRangePicker,
        onDismiss = onDismissDateRangePicker,
        onConfirm = onConfirmDateRange,
        initialStartDate = state.historyStartDate.take(10),
        initialEndDate = state.historyEndDate.take(10),
        maxRangeDays = 366
    )

    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val historyDateOptions = state.historyDateOptions
            // The method reference is remembered per view model so the dropdown receives the same
            // lambda instance across recompositions.
            val onHistoryDateFilterChange = remember(viewModel) { viewModel::onDateFilterChange }
            CustomExposedDropdown(
                label = "Periode",
                options = historyDateOptions,
                value = state.historyDateFilter,
                onValueChange = onHistoryDateFilterChange,
                modifier = Modifier.width(150.dp)
            )

            // The range button exists only while the selected period is exactly the string
            // "Custom"; with any other option the picker cannot be opened from this row.
            if (state.historyDateFilter == "Custom") {
                // This remember sits inside the branch, so it is dropped when the branch leaves
                // composition and recreated when "Custom" is picked again; it sets the same flag
                // the picker reads.
                val onOpenDateRangePicker = remember { { showDateRangePicker = true } }
                CustomOutlinedButton(
                    text = "Pilih range",
                    icon = Icons.Default.DateRange,
                    onClick = onOpenDateRangePicker,
                    contentDescription = "Pilih rentang tanggal (buka kalender)",
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .height(60.dp)
                        .padding(top = 8.dp)
                )
            }

            val onSearchTermChangeSection = remember(viewModel) { viewModel::onSearchTermChange }
            val imeKeyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
            // Pressing the keyboard search key reloads the history; typing alone only calls
            // onSearchTermChange.
            val onSearchIme: KeyboardActionScope.() -> Unit = remember(viewModel) {
                {
                    onHistorySearchAction(viewModel)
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
                contentDescription = "Cari transaksi ${viewModel.judul.lowercase()}"
            )

            // The filter icon reloads the history with whatever period, range and search term the
            // view model currently holds.
            val onLoadHistoryRefresh = remember(viewModel) { { viewModel.loadHistory() } }
            CustomIconButton(
                icon = Icons.Default.FilterList,
                contentDescription = "Tampilkan Data",
                tooltip = "Refresh",
                onClick = onLoadHistoryRefresh
            )
        }

        Spacer(Modifier.height(16.dp))

        // Loading wins over the other states: the spinner shows even if an older list is still
        // present, and the empty message shows only after loading has finished with no entries.
        // Each branch takes weight(1f), so it fills the height left under the filter row.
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
                // Hands this LazyListScope to the helper that adds one row per entry.
                historyItemsLambda(state, viewModel, this)
            }
        }

        // Same condition as the list branch, so the total card only appears under a visible,
        // non-empty list.
        if (!state.isLoading && state.historyList.isNotEmpty()) {
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth(),
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            ) {
                historyTotalRow(state)
            }
        }
    }
}


private fun State<Boolean>.isWideScreen(): Boolean = value

private fun MutableState<Boolean>.isShowCariAkun(): Boolean = value

private fun MutableState<Boolean>.setShowCariAkun(value: Boolean) {
	this.value = value
}

private fun MutableState<Boolean>.isShowHistoryDialog(): Boolean = value

private fun MutableState<Boolean>.setShowHistoryDialog(value: Boolean) {
	this.value = value
}

private fun MutableState<Boolean>.isShowDateRangePicker(): Boolean = value

private fun MutableState<Boolean>.setShowDateRangePicker(value: Boolean) {
	this.value = value
}

private fun String.ignoreText() = Unit

@Composable
private fun CariAkunIconButton(showCariAkun: MutableState<Boolean>) {
	// Opens the account search by setting the shared flag; the sheet clears the same flag when it
	// closes.
	CustomIconButton(
		icon = Icons.Default.Search,
		onClick = { showCariAkun.setShowCariAkun(true) },
		tooltip = "Cari",
		contentDescription = "Cari akun sumber",
	)
}

// Strips the thousands separators before parsing; unparsable input becomes 0.
private fun KasMasukViewModel.onJumlahTextChange(text: String) {
	// Example: "1.250.000" becomes "1250000" and then 1250000.0; "" or "12a" fall back to 0.0,
	// which the amount field then renders as empty text.
	val digits = text.replace(".", "")
	onJumlahChange(digits.toDoubleOrNull() ?: 0.0)
}

/**
 * Passes the note text on unchanged.
 */
private fun KasMasukViewModel.onKeteranganTextChange(text: String) {
	onKeteranganChange(text)
}

@Composable
private fun RowScope.SimpanTransaksiContent(state: KasMasukState) {
	// While saving, a 24 dp white spinner replaces the icon and label; the enclosing Button is
	// disabled for the same state.
	if (state.isSaving) {
		CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
	} else {
		Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
		Spacer(modifier = Modifier.width(8.dp))
		Text("Simpan Transaksi")
	}
}

// Snackbar host, account search sheet and history sheet of the cash-in screen.
// Members used here and declared elsewhere in this file:
// fun HistorySection(viewModel: KasMasukViewModel, modifier: Modifier = Modifier)
// fun setShowCariAkun(showCariAkun: MutableState<Boolean>, value: Boolean)
// fun setShowHistoryDialog(showHistoryDialog: MutableState<Boolean>, value: Boolean)

private fun onKodeAkunPicked(
    viewModel: KasMasukViewModel,
    showCariAkun: MutableState<Boolean>,
    kode: String,
    nama: String
) {
    // The selection is stored in the view model first, and the sheet flag is cleared after that.
    viewModel.onKodeAkunSelected(kode, nama)
    showCariAkun.setShowCariAkun(false)
}

@Composable
internal fun ColumnScope.CariAkunSheet(
    viewModel: KasMasukViewModel,
    showCariAkun: MutableState<Boolean>
) {
    // Remembered without a key, so the lambda keeps the showCariAkun object passed on first
    // composition.
    val onDismiss = remember { { showCariAkun.setShowCariAkun(false) } }
    // Keyed on viewModel; a chosen account arrives as code and name and is routed through
    // onKodeAkunPicked.
    val onSelect: (String, String) -> Unit = remember(viewModel) {
        { kode, nama ->
            onKodeAkunPicked(viewModel, showCariAkun, kode, nama)
        }
    }

    CariAkun(
        onDismiss = onDismiss,
        onSelectAkun = onSelect
    )
}

@Composable
internal fun ColumnScope.HistorySheet(
    viewModel: KasMasukViewModel,
    showHistoryDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title and close button are drawn only when CommonUiDimens.isWideScreen() is true;
        // otherwise the sheet starts directly with the history section.
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Histori ${viewModel.judul}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // Closing clears showHistoryDialog, which the caller owns.
                CustomIconButton(
                    icon = Icons.Default.Cancel,
                    onClick = remember { { showHistoryDialog.setShowHistoryDialog(false) } },
                    tooltip = "Tutup",
                    contentDescription = "Tutup dialog histori"
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        // weight(1f) gives HistorySection the height left under the header, which its own weighted
        // list or status box then fills.
        HistorySection(
            viewModel = viewModel,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
internal fun KasMasukSnackbar(
    state: KasMasukState,
    data: SnackbarData
) {
    // The toast level comes from the current state, while the message comes from the SnackbarData
    // passed in by the caller.
    CustomToastSnackbar(data = data, level = state.toastLevel)
}

// Applies the custom history range; only the first 10 characters of the end date are passed on.
private fun onCustomDateRangeApplied(
    viewModel: KasMasukViewModel,
    showDateRangePicker: MutableState<Boolean>,
    from: String,
    to: String
) {
    // The start string is passed exactly as the picker returned it; only the end string is
    // shortened.
    viewModel.applyCustomDateRange(from, to.take(10))
    // The picker is hidden only after the range has been handed to the view model.
    showDateRangePicker.value = false
}

// Keyboard action of the history search field: reloads the history.
private fun KeyboardActionScope.onHistorySearchAction(viewModel: KasMasukViewModel) {
    // Ignores the field text and reloads with the search term already stored through
    // onSearchTermChange; the receiver only lets it be called from a keyboard action lambda.
    viewModel.loadHistory()
}

/* Tabel Data */
private fun historyItemsLambda(state: KasMasukState, viewModel: KasMasukViewModel, scope: LazyListScope) {
    // No key is given, so rows are identified by their position in historyList.
    scope.items(state.historyList) { item ->
        HistoryItem(item = item, viewModel = viewModel)
    }
}

// Row showing the summed amount of all listed entries.
@Composable
private fun historyTotalRow(state: KasMasukState) {
    // The figure is state.totalSum as provided by the view model; nothing is summed here, and the
    // label uses state.judul.
    Row(
        modifier = Modifier.padding(CommonUiDimens.spacingMd).fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Total ${state.judul} : ",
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

// Entry form: number and date, account (F5 or the search button), amount, note and the save
// button; narrow screens also get the history button.
@Composable
fun formContent(
    state: KasMasukState,
    focusRequesterKode: FocusRequester,
    focusRequesterJumlah: FocusRequester,
    viewModel: KasMasukViewModel,
    focusRequesterKet: FocusRequester,
    onCariAkun: () -> Unit,
    wideScreen: State<Boolean>,
    onShowHistory: () -> Unit
) {
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Text("Input Transaksi", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("No. Trx:", style = MaterialTheme.typography.bodyMedium)
            // A transaction without a number shows "-".
            Text(state.kasTrx.noTrx ?: "-", fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Tanggal:", style = MaterialTheme.typography.bodyMedium)
            Text(formatDateTimeString(state.kasTrx.tanggal))
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Display-only account field showing "code - name", or empty text when no code is set;
            // a code with a null name shows as "code - ". The empty onValueChange means the text
            // changes only when the view model's kodeAkun and namaAkun change.
            CustomInput(
                value = state.kasTrx.kodeAkun?.let { kode -> "$kode - ${state.kasTrx.namaAkun.orEmpty()}" } ?: "",
                onValueChange = { },
                label = if (viewModel.isKeluar) "Akun Tujuan (F5)" else "Akun Sumber (F5)",
                modifier = Modifier.weight(1f).focusRequester(focusRequesterKode),
                readOnly = true,
                contentDescription = "Kode akun, tekan F5 untuk mencari"
            )
            // The caller decides what onCariAkun does.
            CustomIconButton(icon = Icons.Default.Search, onClick = onCariAkun, contentDescription = "Cari akun", tooltip = "Cari")
        }
        // A null or 0.0 amount renders as empty text, so the field never shows a lone zero; other
        // amounts are cut to whole numbers, e.g. 1500.75 shows "1500". Edits go back through
        // onJumlahTextChange, which removes the dots first.
        CustomInput(
            value = if ((state.kasTrx.jumlah ?: 0.0) == 0.0) "" else (state.kasTrx.jumlah ?: 0.0).toLong().toString(),
            onValueChange = { viewModel.onJumlahTextChange(it) },
            label = "Jumlah",
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequesterJumlah),
            visualTransformation = ThousandSeparatorTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusRequesterKet.requestFocus() }),
            contentDescription = "Jumlah ${viewModel.judul.lowercase()}"
        )
        CustomInput(
            value = state.kasTrx.keterangan ?: "",
            onValueChange = { viewModel.onKeteranganTextChange(it) },
            label = "Keterangan",
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequesterKet),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { viewModel.saveTransaction() }),
            contentDescription = "Keterangan transaksi"
        )
        // Disabled while state.isSaving is true, so the button cannot start a second save during
        // one in progress.
        Button(
            onClick = { viewModel.saveTransaction() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isSaving
        ) {
            SimpanTransaksiContent(state)
        }
        // The history button is shown only when wideScreen holds false.
        if (!wideScreen.isWideScreen()) {
            CustomOutlinedButton(
                text = "Lihat Histori",
                onClick = onShowHistory,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Outlined.AccessTime,
                contentDescription = "Tampilkan riwayat transaksi (Insert)"
            )
        }
    }
    // Both buttons call resetForNewTransaction, so "Input Lagi" and "Tutup" end the dialog the
    // same way. The message reads noTrx from the current kasTrx, so it shows the saved number only
    // while kasTrx has not been reset yet.
    if (state.showSuccessDialog) {
        CustomDialog(
            title = "Berhasil",
            message = "Transaksi ${state.kasTrx.noTrx.orEmpty()} berhasil disimpan.",
            confirmText = "Input Lagi",
            dismissText = "Tutup",
            onConfirm = { viewModel.resetForNewTransaction() },
            onDismiss = { viewModel.resetForNewTransaction() }
        )
    }
}

// One history row: number, date, account, note and amount.
@Composable
fun HistoryItem(item: KasTrx, viewModel: KasMasukViewModel) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.noTrx.orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Text(formatDateTimeString(item.tanggal), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("${item.kodeAkun.orEmpty()} - ${item.namaAkun.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                // A null or blank note adds no line, so the row stays three lines tall.
                if (!item.keterangan.isNullOrBlank()) {
                    Text(item.keterangan, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // A null amount is formatted as 0.0; the amount uses the error colour when
            // viewModel.isKeluar is true and the primary colour otherwise.
            Text(
                formatCurrency(item.jumlah ?: 0.0),
                fontWeight = FontWeight.Bold,
                color = if (viewModel.isKeluar) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            )
        }
    }
}
