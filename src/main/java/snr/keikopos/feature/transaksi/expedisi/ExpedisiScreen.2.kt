/*
 * Shows a searchable table of expedisi records with add, edit, delete, pay and history actions,
 * all built on MainViewModel calls. The full list is loaded once when the screen enters
 * composition and loaded again after each save or delete. A filtered view is derived from it and
 * the search text, and changes to that view start a background pass that fetches one hutang
 * balance per visible record into a map. Each dialog is driven by a boolean or nullable state
 * variable: row buttons set it, and the dialog clears it when closed. The balance map decides both
 * the Saldo Hutang text and whether the pay button appears.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.MainViewModel
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatCurrencyFull

/**
 * Holds all screen state in remembered variables, so the data and any open dialog last only while
 * this composable stays in composition; view model work runs in coroutines from the composition
 * scope or from effects.
 */
@Composable
fun ExpedisiScreen(viewModel: MainViewModel) {
    // Coroutines launched from click handlers run in this scope, so they are cancelled once the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Unfiltered records; each load replaces the whole list rather than patching single entries.
    var list by remember { mutableStateOf<List<ExpedisiEntity>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }

    // Dialog states
    var showFormDialog by remember { mutableStateOf(false) }
    // isEdit and editItem together choose update or insert on save; if isEdit is true but editItem
    // is null, the save inserts a new record.
    var isEdit by remember { mutableStateOf(false) }
    var editItem by remember { mutableStateOf<ExpedisiEntity?>(null) }
    // Holds the id of the record waiting for delete confirmation; any non-null value shows the
    // confirm dialog.
    var showDeleteConfirmId by remember { mutableStateOf<String?>(null) }
    // Holds the record being paid; any non-null value opens the Pelunasan dialog for it.
    var showBayarDialog by remember { mutableStateOf<ExpedisiEntity?>(null) }
    // Holds the record whose payment history is shown; any non-null value opens the history
    // dialog.
    var showHistoryItem by remember { mutableStateOf<ExpedisiEntity?>(null) }
    // Maps record id to its hutang balance; an id with no entry reads as 0.0 in the rows, so until
    // balances arrive no row shows a pay button.
    var hutangBalance by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { list = viewModel.loadExpedisi() }

    // Recomputed only when list or searchText changes. Blank or whitespace-only text returns the
    // full list; otherwise the match is a case-insensitive substring test on nama, alamat, telepon
    // or bank, so "bca" matches a bank stored as "BCA".
    val filteredList = remember(list, searchText) {
        if (searchText.isBlank()) list
        else list.filter {
            it.nama.contains(searchText, ignoreCase = true) ||
                    it.alamat.contains(searchText, ignoreCase = true) ||
                    it.telepon.contains(searchText, ignoreCase = true) ||
                    it.bank.contains(searchText, ignoreCase = true)
        }
    }

    // Keyed on filteredList, so a keystroke that changes the filtered result cancels any running
    // pass and starts a new one. Balances are fetched one record at a time, giving one view model
    // call per visible row.
    LaunchedEffect(filteredList) {
        withContext(Dispatchers.IO) {
            // A fresh map is filled locally, so records now filtered out lose their entries when
            // it replaces hutangBalance.
            val balanceMap = mutableMapOf<String, Double>()
            for (item in filteredList) {
                val balance = viewModel.getExpedisiHutangBalance(item.id)
                balanceMap[item.id] = balance
            }
            // The state is written once, after all lookups finish, so the table updates in one
            // step rather than row by row.
            withContext(Dispatchers.Main) {
                hutangBalance = balanceMap
            }
        }
    }

    // Form dialog
    if (showFormDialog) {
        // These field states are remembered inside the if block, so they are dropped when the
        // dialog closes and seeded again from editItem on the next opening; a null editItem gives
        // empty fields.
        var nama by remember { mutableStateOf(editItem?.nama ?: "") }
        var alamat by remember { mutableStateOf(editItem?.alamat ?: "") }
        var telepon by remember { mutableStateOf(editItem?.telepon ?: "") }
        var bank by remember { mutableStateOf(editItem?.bank ?: "") }
        var noRekening by remember { mutableStateOf(editItem?.noRekening ?: "") }
        var namaRekening by remember { mutableStateOf(editItem?.namaRekening ?: "") }
        var keterangan by remember { mutableStateOf(editItem?.keterangan ?: "") }

        // Dismissing clears editItem but leaves isEdit as it was; each way of opening the form
        // sets isEdit again, so a stale value is never used.
        AlertDialog(
            onDismissRequest = { showFormDialog = false; editItem = null },
            title = { Text(if (isEdit) "Ubah Expedisi" else "Tambah Expedisi") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(nama, { nama = it }, label = { Text("Nama Expedisi") }, singleLine = true)
                    OutlinedTextField(alamat, { alamat = it }, label = { Text("Alamat") }, singleLine = true)
                    OutlinedTextField(telepon, { telepon = it }, label = { Text("Contact Person") }, singleLine = true)
                    OutlinedTextField(bank, { bank = it }, label = { Text("Bank") }, singleLine = true)
                    OutlinedTextField(noRekening, { noRekening = it }, label = { Text("No Rekening") }, singleLine = true)
                    OutlinedTextField(namaRekening, { namaRekening = it }, label = { Text("Nama Rekening") }, singleLine = true)
                    OutlinedTextField(keterangan, { keterangan = it }, label = { Text("Keterangan") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val edit = isEdit
                    scope.launch {
                        // editItem is read when the coroutine runs, while the edit flag was
                        // captured at click time; both must point to an existing record for an
                        // update to happen.
                        val current = editItem
                        if (edit && current != null) {
                            // copy keeps the record's id and any fields not on the form, so only
                            // the seven edited fields change.
                            viewModel.updateExpedisi(
                                current.copy(
                                    nama = nama,
                                    alamat = alamat,
                                    telepon = telepon,
                                    bank = bank,
                                    noRekening = noRekening,
                                    namaRekening = namaRekening,
                                    keterangan = keterangan
                                )
                            )
                        } else {
                            // No field is checked before insert, so blank values are stored as
                            // typed.
                            viewModel.insertExpedisi(
                                ExpedisiEntity(
                                    nama = nama,
                                    alamat = alamat,
                                    telepon = telepon,
                                    bank = bank,
                                    noRekening = noRekening,
                                    namaRekening = namaRekening,
                                    keterangan = keterangan
                                )
                            )
                        }
                        // The dialog closes only after the view model call returns, and the reload
                        // after it changes filteredList, which starts the balance pass again.
                        showFormDialog = false
                        editItem = null
                        list = viewModel.loadExpedisi()
                    }
                }) { Text("Simpan") }
            },
            dismissButton = {
                TextButton(onClick = { showFormDialog = false; editItem = null }) { Text("Batal") }
            }
        )
    }

    // Delete confirmation
    if (showDeleteConfirmId != null) {
        // onConfirm reads the id from state when its coroutine runs rather than capturing it in
        // the dialog.
        ExpedisiDeleteConfirmDialog(
            onDismiss = { showDeleteConfirmId = null },
            onConfirm = {
                scope.launch {
                    // The let guard skips the delete if the id was cleared before the coroutine
                    // ran.
                    showDeleteConfirmId?.let { viewModel.deleteExpedisi(it) }
                    showDeleteConfirmId = null
                    // Reloading the list also refreshes balances through the filteredList effect.
                    list = viewModel.loadExpedisi()
                }
            }
        )
    }

    // Pelunasan dialog
    showBayarDialog?.let { item ->
        var jumlah by remember(item) { mutableStateOf("") }
        // remember(item) ties these fields to the record, so opening the dialog for another record
        // starts with empty inputs.
        var metode by remember(item) { mutableStateOf("") }
        var noRef by remember(item) { mutableStateOf("") }
        var keteranganBayar by remember(item) { mutableStateOf("") }

        // Only the amount is checked; metode, noRef and keterangan are passed on as typed,
        // including empty.
        AlertDialog(
            onDismissRequest = { showBayarDialog = null },
            title = { Text("Pelunasan ${item.nama}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(jumlah, { jumlah = it }, label = { Text("Jumlah") }, singleLine = true)
                    OutlinedTextField(metode, { metode = it }, label = { Text("Metode") }, singleLine = true)
                    OutlinedTextField(noRef, { noRef = it }, label = { Text("No Ref") }, singleLine = true)
                    OutlinedTextField(keteranganBayar, { keteranganBayar = it }, label = { Text("Keterangan") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val nilai = jumlah.toDoubleOrNull() ?: 0.0
                    if (nilai > 0) {
                        // Reached only when the parsed amount is positive. Text that does not
                        // parse becomes 0.0, so "15,000" is ignored and the dialog stays open,
                        // while "15.000" parses as 15.0 and is sent as that amount.
                        scope.launch {
                            viewModel.bayarHutangExpedisi(item.id, nilai, metode, noRef, keteranganBayar)
                            // Only this record's entry is refreshed, without reloading the list;
                            // if the new balance is 0 or less, the pay button for that row
                            // disappears on the next recomposition.
                            hutangBalance = hutangBalance + (item.id to viewModel.getExpedisiHutangBalance(item.id))
                            showBayarDialog = null
                        }
                    }
                }) { Text("Bayar") }
            },
            dismissButton = {
                TextButton(onClick = { showBayarDialog = null }) { Text("Batal") }
            }
        )
    }

    // History dialog
    showHistoryItem?.let { item ->
        var historyList by remember(item) { mutableStateOf<List<HutangExpedisiEntity>>(emptyList()) }
        // Fetched once per opened record; until it returns, the list is empty and the dialog shows
        // the "Belum ada riwayat" text.
        LaunchedEffect(item) { historyList = viewModel.getExpedisiHutangByExpedisi(item.id) }

        AlertDialog(
            onDismissRequest = { showHistoryItem = null },
            title = { Text("Riwayat ${item.nama}") },
            text = {
                if (historyList.isEmpty()) {
                    Text("Belum ada riwayat", fontSize = 13.sp)
                } else {
                    // Each history row shows only its metode and jumlah, with the amount converted
                    // to Float for formatCurrencyFull.
                    LazyColumn {
                        items(historyList) { history ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(history.metode, fontSize = 12.sp)
                                Text(formatCurrencyFull(history.jumlah.toFloat()), fontSize = 12.sp)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showHistoryItem = null }) { Text("Tutup") }
            }
        )
    }

    // Main layout: top bar, search field, header row, list or empty state, then the footer counts.
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(14.dp)) {

        // The trailing block holds the bar's action buttons.
        CommonTopAppBar(
            title = "Expedisi",
            titleColor = MaterialTheme.colorScheme.secondary
        ) {
            HelpButton("Expedisi")
            // Resetting isEdit and editItem before showing the form makes it open blank in insert
            // mode.
            CustomOutlinedButton(
                text = "Tambah",
                icon = Icons.Default.AddCircle,
                color = MaterialTheme.colorScheme.primary,
                borderColor = MaterialTheme.colorScheme.primary,
                contentDescription = "Tambah expedisi baru",
                onClick = { isEdit = false; editItem = null; showFormDialog = true }
            )
        }

        // Every change here updates searchText, which recomputes filteredList and can restart the
        // balance pass.
        OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        Spacer(modifier = Modifier.height(8.dp))

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), thickness = 0.8.dp)

        // Table header
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp)
        ) {
            // 28 dp equals the row's 20 dp icon plus its 8 dp spacer, so header labels line up
            // over the data cells below.
            Spacer(Modifier.width(28.dp))
            // The width limits here repeat those of the matching row cells; changing one without
            // the other misaligns the columns.
            Text("Nama Expedisi", Modifier.widthIn(min = 120.dp, max = 200.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("Alamat", Modifier.widthIn(min = 120.dp, max = 200.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("Contact Person", Modifier.width(140.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("Bank", Modifier.width(140.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Uses the same 80 to 90 dp range and end alignment as the balance cell in each row.
            Text("Saldo Hutang", Modifier.widthIn(min = 80.dp, max = 90.dp).padding(horizontal = 4.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, maxLines = 1)
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), thickness = 0.8.dp)

        // The empty state appears both when no records exist and when the search matches none; the
        // message tells these cases apart.
        if (filteredList.isEmpty()) {
            // weight(1f) makes the empty box or the list take the height left between header and
            // footer, so the footer stays at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.LocalShipping, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f))
                    Spacer(Modifier.height(8.dp))
                    Text(if (searchText.isNotBlank()) "Tidak ditemukan" else "Belum data expedisi", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f), fontSize = 14.sp)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                // Clicking anywhere on the row opens the edit form, the same as the edit button at
                // its end.
                items(filteredList) { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { isEdit = true; editItem = item; showFormDialog = true }
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.LocalShipping, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
                        Spacer(Modifier.width(8.dp))
                        Text(item.nama, Modifier.widthIn(min = 120.dp, max = 200.dp).padding(end = 8.dp), fontSize = 13.sp, maxLines = 1)
                        Text(item.alamat, Modifier.widthIn(min = 120.dp, max = 200.dp).padding(end = 8.dp), fontSize = 12.sp, maxLines = 1)
                        // When telepon is empty the colour and italic style still apply, but there
                        // is no text to show them.
                        Text(
                            text = item.telepon,
                            modifier = Modifier.width(140.dp).padding(end = 8.dp),
                            fontSize = 12.sp,
                            maxLines = 1,
                            color = if (item.telepon.isNotEmpty()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            fontStyle = if (item.telepon.isEmpty()) FontStyle.Italic else FontStyle.Normal
                        )
                        Text(
                            text = item.bank,
                            modifier = Modifier.width(140.dp).padding(end = 8.dp),
                            fontSize = 12.sp,
                            maxLines = 1,
                            color = if (item.bank.isNotEmpty()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            fontStyle = if (item.bank.isEmpty()) FontStyle.Italic else FontStyle.Normal
                        )
                        // A missing entry counts as 0.0, shown as a dash in normal weight; only
                        // positive balances are bold and in the error colour.
                        val saldoHutangCurrent = hutangBalance[item.id] ?: 0.0
                        Text(
                            text = if (saldoHutangCurrent > 0) formatCurrencyFull(saldoHutangCurrent.toFloat()) else "—",
                            modifier = Modifier.widthIn(min = 80.dp, max = 90.dp).padding(horizontal = 4.dp),
                            fontSize = 12.sp,
                            fontWeight = if (saldoHutangCurrent > 0) FontWeight.Bold else FontWeight.Normal,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            color = if (saldoHutangCurrent > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The history button appears on every row, whatever the balance.
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)).clickable { showHistoryItem = item },
                            contentAlignment = Alignment.Center
                        ) { Icon(Icons.Default.History, null, Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary) }
                        Spacer(Modifier.width(3.dp))
                        // The pay button appears only for a positive balance, so a record with no
                        // debt or one still loading cannot be paid from here.
                        if (saldoHutangCurrent > 0) {
                            Box(
                                Modifier.size(24.dp).clip(CircleShape).background(Color(0xFF4CAF50).copy(alpha = 0.1f)).clickable { showBayarDialog = item },
                                contentAlignment = Alignment.Center
                            ) { Icon(Icons.Default.Payment, null, Modifier.size(13.dp), tint = Color(0xFF4CAF50)) }
                            Spacer(Modifier.width(3.dp))
                        }
                        // Opens the form in edit mode for this row's record.
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)).clickable { isEdit = true; editItem = item; showFormDialog = true },
                            contentAlignment = Alignment.Center
                        ) { Icon(Icons.Default.Edit, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary) }
                        Spacer(Modifier.width(3.dp))
                        // Stores only the id; the confirm dialog then deletes by that id.
                        Box(
                            Modifier.size(24.dp).clip(CircleShape).background(MaterialTheme.colorScheme.error.copy(alpha = 0.1f)).clickable { showDeleteConfirmId = item.id },
                            contentAlignment = Alignment.Center
                        ) { Icon(Icons.Default.DeleteOutline, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.error) }
                    }
                    // The start padding leaves the row's leading icon area without a divider line.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f), thickness = 0.5.dp, modifier = Modifier.padding(start = 36.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(2.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // With no search the footer shows the total, such as "12 data"; with a search it shows
            // matches against the full list, such as "3 dari 12".
            Text(if (searchText.isBlank()) "${filteredList.size} data" else "${filteredList.size} dari ${list.size}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
            Text("Klik untuk ubah data", fontSize = 11.sp, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
        }
    }
}
