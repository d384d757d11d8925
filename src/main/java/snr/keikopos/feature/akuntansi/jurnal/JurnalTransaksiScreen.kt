/*
 * Lets the user enter a manual double-entry journal line by line, and browse, view, edit or delete
 * earlier journals beside it. The form lines live in the screen as a snapshot list, and
 * jurnalRowsError checks them on every recomposition. Saving hands them to JurnalUmumViewModel,
 * whose JurnalUmumState drives the rest. LaunchedEffects react to that state: a message shows a
 * snackbar and is consumed, saveSuccess resets the form and reloads history, and editingHeadId
 * copies the loaded head and lines into the form. The detail dialog, account search sheet and
 * delete confirmation are drawn after the main layout from screen or state values.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.shared.CariAkun
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatThousandSeparator

// "1.250.000,5" -> 1250000.5; unreadable text is 0.
private fun parseNumberInput(text: String): Double =
    text.replace(".", "").replace(',', '.').trim().toDoubleOrNull() ?: 0.0

/** One line of the manual journal form. */
data class JurnalRow(
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String = "",
)

/**
 * Screen state published by the view model. The expanded fields serve two uses: with isExpanding
 * true they feed the detail dialog, and with editingHeadId set and isExpanding false they are
 * copied into the form. saveSuccess and snackbarMessage are one-shot signals that the screen
 * resets through clearSaveSuccess and consumeToast.
 */
data class JurnalUmumState(
    val isLoading: Boolean = false,
    val saveSuccess: Boolean = false,
    val snackbarMessage: String? = null,
    val snackbarType: ToastLevel = ToastLevel.Info,
    val editingHeadId: String? = null,
    val expandedHeadData: JurnalHeadEntity? = null,
    val expandedDetails: List<JurnalDetailEntity> = emptyList(),
    val isExpanding: Boolean = false,
    val history: List<JurnalHeadEntity> = emptyList(),
    val isLoadingHistory: Boolean = false,
    val searchQuery: String = "",
)

/** A journal can be saved when every line has an account and one side, and debit equals credit. */
fun jurnalRowsError(rows: List<JurnalRow>): String? {
    /**
     * Lines with no account and both amounts zero are ignored, so the two blank rows the form
     * starts with never count. A line with only an amount still counts and then fails the account
     * check.
     */
    val filled = rows.filter { it.kodeAkun.isNotBlank() || it.debet != 0.0 || it.kredit != 0.0 }
    val debet = filled.sumOf { it.debet }
    val kredit = filled.sumOf { it.kredit }
    return when {
        // Checks run in this order and only the first failing one is reported. For example, two
        // lines on the same account, both debit 100, pass the first three checks and fail the
        // balance check.
        filled.size < 2 -> "Minimal dua baris jurnal"
        filled.any { it.kodeAkun.isBlank() } -> "Setiap baris harus memiliki akun"
        // Rejects a line whose debit and credit are both positive or both not positive, for
        // example debit 100 with credit 50, or 0 with 0 on a line that has an account.
        filled.any { (it.debet > 0) == (it.kredit > 0) } -> "Setiap baris diisi debit atau kredit saja"
        debet <= 0.0 -> "Jumlah jurnal harus lebih dari 0"
        // Balance is compared with a 0.001 tolerance to absorb Double rounding: debit 0.1 + 0.2
        // against credit 0.3 differ by about 5.5e-17 and pass.
        kotlin.math.abs(debet - kredit) > 0.001 -> "Debit dan kredit tidak seimbang"
        else -> null
    }
}

/**
 * Wraps a detail callback bound to one journal head as a no-argument function, so it can be passed
 * where a plain click action is expected.
 */
internal class JurnalHistoryDetailAction(
    private val onDetailRequest: (JurnalHeadEntity) -> Unit,
    private val entity: JurnalHeadEntity,
) : () -> Unit {
    override fun invoke() = onDetailRequest(entity)
}

/**
 * Same shape as JurnalHistoryDetailAction, but invoking it calls the view model's editHistory for
 * its head.
 */
internal class JurnalHistoryViewModelAction(
    private val vm: JurnalUmumViewModel,
    private val entity: JurnalHeadEntity,
) : () -> Unit {
    override fun invoke() = vm.editHistory(entity)
}

// One history row: number, date, note and total, with detail, edit and delete.
@Composable
internal fun JurnalHistoryItem(
    head: JurnalHeadEntity,
    onDetail: () -> Unit,
    onPost: () -> Unit,
    onDelete: () -> Unit,
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            // The text column takes the free width, so the total and the buttons stay at the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(head.noTrx, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Text("${formatDateTimeString(head.tgl)} · ${head.refSumber}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (head.keterangan.isNotBlank()) Text(head.keterangan, style = MaterialTheme.typography.bodySmall)
            }
            Text(formatThousandSeparator(head.totalNominal), fontWeight = FontWeight.Bold)
            CustomIconButton(icon = Icons.Default.Visibility, onClick = onDetail, contentDescription = "Detail jurnal ${head.noTrx}", tooltip = "Detail")
            // Only journals with isAuto 0 get edit and delete; any other value leaves the row
            // view-only.
            if (head.isAuto == 0) {
                CustomIconButton(icon = Icons.Default.Edit, onClick = onPost, contentDescription = "Edit jurnal ${head.noTrx}", tooltip = "Edit")
                CustomIconButton(icon = Icons.Default.Delete, onClick = onDelete, tint = MaterialTheme.colorScheme.error, contentDescription = "Hapus jurnal ${head.noTrx}", tooltip = "Hapus")
            }
        }
    }
}

/** Jurnal Umum: manual double-entry journal with its history (detail, edit, delete). */
@Composable
fun JurnalTransaksiScreen(onBack: () -> Unit) {
    val switcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is rebuilt only when the repository switcher changes; a new session manager
    // alone does not replace it.
    val viewModel = remember(switcher) { JurnalUmumViewModel(switcher, sessionManager) }
    val state = viewModel.state
    val snackbarHostState = remember { SnackbarHostState() }

    var keterangan by remember { mutableStateOf("") }
    // The form starts with two empty lines, the minimum a journal needs; the delete button and the
    // post-save reset keep that count.
    val rows = remember { mutableStateListOf(JurnalRow(), JurnalRow()) }
    // Index of the line whose account search is open, or null when the search sheet is closed.
    var cariAkunRow by remember { mutableStateOf<Int?>(null) }
    // These two holders are handed to the history content and read by the delete confirmation at
    // the end; the dialog needs both to be set.
    val jurnalToDelete = remember { mutableStateOf<JurnalHeadEntity?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { viewModel.loadHistory() }
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            // showSnackbar suspends until the snackbar is dismissed, and only then is the message
            // consumed. Clearing it to null is what lets an identical later message trigger this
            // effect again.
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }
    // A saved journal clears the form and reloads the history.
    LaunchedEffect(state.saveSuccess) {
        if (state.saveSuccess) {
            keterangan = ""
            // Back to two blank lines. Clearing the flag makes the effect rerun with false and do
            // nothing.
            rows.clear(); rows.addAll(listOf(JurnalRow(), JurnalRow()))
            viewModel.clearSaveSuccess()
            viewModel.loadHistory()
        }
    }
    // Edit mode fills the form with the journal's lines.
    LaunchedEffect(state.editingHeadId) {
        val head = state.expandedHeadData
        // The effect runs only when editingHeadId changes. It copies data only if the head is
        // already loaded and the detail dialog is not showing, and each loaded detail becomes one
        // form line with its amounts and note.
        if (state.editingHeadId != null && head != null && !state.isExpanding) {
            keterangan = head.keterangan
            rows.clear()
            rows.addAll(state.expandedDetails.map { JurnalRow(it.kodeAkun, it.namaAkun, it.debet, it.kredit, it.keterangan) })
        }
    }

    // Totals and validation are recomputed from the snapshot list on every recomposition, so they
    // follow each keystroke.
    val totalDebet = rows.sumOf { it.debet }
    val totalKredit = rows.sumOf { it.kredit }
    val rowsError = jurnalRowsError(rows)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Jurnal Umum",
                subtitle = if (state.editingHeadId != null) "Edit ${state.editingHeadId}" else "Pencatatan jurnal manual (double-entry)",
                onBack = onBack,
            )
            Row(
                Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                CommonSurfaceCard(Modifier.weight(0.55f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        CustomInput(value = keterangan, onValueChange = { keterangan = it }, label = "Keterangan", modifier = Modifier.fillMaxWidth())
                        // fill = false with a 420 dp cap lets the line list shrink to its content
                        // and scroll once it grows taller.
                        LazyColumn(Modifier.weight(1f, fill = false).heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Items have no key, so lines are tracked by position. Each edit
                            // replaces rows[index] with a copy of the row captured for that
                            // composition.
                            itemsIndexed(rows) { index, row ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Read-only: the account is set only through the search sheet
                                    // opened by the button next to it.
                                    CustomInput(
                                        value = if (row.kodeAkun.isBlank()) "" else "${row.kodeAkun} - ${row.namaAkun}",
                                        onValueChange = {},
                                        readOnly = true,
                                        label = "Akun ${index + 1}",
                                        modifier = Modifier.weight(0.4f)
                                    )
                                    CustomIconButton(icon = Icons.Default.Search, onClick = { cariAkunRow = index }, contentDescription = "Cari akun baris ${index + 1}")
                                    // Typed text goes through parseNumberInput and is shown back
                                    // reformatted, so typing 0 or anything unreadable stores 0.0
                                    // and the field shows empty.
                                    CustomInput(
                                        value = if (row.debet == 0.0) "" else formatThousandSeparator(row.debet),
                                        onValueChange = { rows[index] = row.copy(debet = parseNumberInput(it)) },
                                        label = "Debit",
                                        modifier = Modifier.weight(0.25f)
                                    )
                                    CustomInput(
                                        value = if (row.kredit == 0.0) "" else formatThousandSeparator(row.kredit),
                                        onValueChange = { rows[index] = row.copy(kredit = parseNumberInput(it)) },
                                        label = "Kredit",
                                        modifier = Modifier.weight(0.25f)
                                    )
                                    // With more than two lines the line is removed; with exactly
                                    // two it is reset to blank, keeping the minimum.
                                    CustomIconButton(
                                        icon = Icons.Default.Delete,
                                        onClick = { if (rows.size > 2) rows.removeAt(index) else rows[index] = JurnalRow() },
                                        tint = MaterialTheme.colorScheme.error,
                                        contentDescription = "Hapus baris ${index + 1}"
                                    )
                                }
                            }
                        }
                        CustomIconButton(icon = Icons.Default.Add, onClick = { rows.add(JurnalRow()) }, contentDescription = "Tambah baris", tooltip = "Tambah baris")
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Total Debit: ${formatThousandSeparator(totalDebet)}", fontWeight = FontWeight.Bold)
                            Text("Total Kredit: ${formatThousandSeparator(totalKredit)}", fontWeight = FontWeight.Bold)
                        }
                        // The first validation message is shown under the totals, and the same
                        // message disables saving.
                        if (rowsError != null) {
                            Text(rowsError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        // Only lines with an account are sent. Validation has already rejected
                        // lines that have amounts without an account, so only fully blank lines
                        // are dropped here.
                        CustomButton(
                            text = "Simpan Jurnal",
                            onClick = { viewModel.saveJurnal(keterangan, rows.filter { it.kodeAkun.isNotBlank() }) },
                            enabled = rowsError == null && !state.isLoading,
                            isLoading = state.isLoading,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                CommonSurfaceCard(Modifier.weight(0.45f).fillMaxSize()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        // Every change of the search text goes to the view model; the list below
                        // shows whatever it puts in state.history.
                        CustomInput(
                            value = state.searchQuery,
                            onValueChange = viewModel::onSearchChanged,
                            label = "Cari No. Jurnal / Keterangan",
                            modifier = Modifier.fillMaxWidth()
                        )
                        val history = state.history
                        // Row content for the history list. Detail requests load that head's lines
                        // by id, and it also receives the view model and the two delete holders
                        // that the confirmation at the end reads.
                        val itemContent = JurnalHistoryItemContent(
                            items = history,
                            onDetailRequest = { viewModel.loadDetails(it.id) },
                            viewModel = viewModel,
                            jurnalToDeleteHeadDelegate = jurnalToDelete,
                            showDeleteJurnalConfirmDelegate = showDeleteConfirm,
                        )
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Keys are journal ids, so rows keep their state when the list is
                            // filtered or reloaded; ids must be unique within history.
                            items(
                                count = history.size,
                                key = { index -> history[index].id },
                                contentType = ItemContentTypeAt({ "jurnal" }, history),
                            ) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        }
        // The toast level comes from the current state, not from the message that was queued.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data ->
            CustomToastSnackbar(data = data, level = state.snackbarType)
        }
    }

    // The chosen account is written into the line at the remembered index only if that index is
    // still inside the list, and the sheet then closes.
    cariAkunRow?.let { index ->
        CommonResponsiveSheet(visible = true, onDismiss = { cariAkunRow = null }, widthFraction = 0.6f) {
            CariAkun(
                onDismiss = { cariAkunRow = null },
                onSelectAkun = { kode, nama ->
                    if (index < rows.size) rows[index] = rows[index].copy(kodeAkun = kode, namaAkun = nama)
                    cariAkunRow = null
                }
            )
        }
    }

    val detailHead = state.expandedHeadData
    // The detail dialog needs both isExpanding and a loaded head; confirm and dismiss both call
    // closeDetail.
    if (state.isExpanding && detailHead != null) {
        CustomDialog(
            title = "Detail ${detailHead.noTrx}",
            onConfirm = { viewModel.closeDetail() },
            onDismiss = { viewModel.closeDetail() },
            confirmText = "Tutup",
            buttonCount = 1,
            widthFraction = 0.6f,
        ) {
            val details = state.expandedDetails
            val rowItem = JurnalDetailItem(details, Ref.DoubleRef(), Ref.DoubleRef())
            Column {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(details.size, contentType = JurnalDetailTypeLookup({ "detail" }, details)) { index -> rowItem(this, index) }
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                    // Dialog totals are summed from the loaded detail lines, not taken from the
                    // head's totalNominal.
                    Text("Debit ${formatThousandSeparator(details.sumOf { it.debet })}", fontWeight = FontWeight.Bold)
                    androidx.compose.foundation.layout.Spacer(Modifier.width(16.dp))
                    Text("Kredit ${formatThousandSeparator(details.sumOf { it.kredit })}", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    val toDelete = jurnalToDelete.value
    // Confirming deletes through the view model and clears both holders; dismissing only clears
    // them.
    if (showDeleteConfirm.value && toDelete != null) {
        CustomDialog(
            title = "Hapus Jurnal?",
            message = "Jurnal ${toDelete.noTrx} akan dihapus.",
            confirmText = "Hapus",
            dialogType = DialogType.QUESTION,
            onConfirm = {
                viewModel.deleteJurnal(toDelete)
                showDeleteConfirm.value = false
                jurnalToDelete.value = null
            },
            onDismiss = { showDeleteConfirm.value = false; jurnalToDelete.value = null },
        )
    }
}
