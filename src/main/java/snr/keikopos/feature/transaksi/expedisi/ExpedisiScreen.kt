/*
 * Manages expedisi records and the debt owed to each one, on a single Compose screen.
 * ExpedisiScreen holds all state as MutableState objects and hands them to file-level helpers and
 * composables, which write to them to open or close the form, payment, history and delete dialogs.
 * Reads come from ExpedisiDao, BeliDao and HutangExpedisiDao: loadData fetches the list, then
 * launches loadHutangBalance, which works out each expedisi's balance as debt recorded on purchase
 * heads minus recorded payments. Each write path (save, pay, delete) runs its DAO call on
 * Dispatchers.IO, clears its dialog state, then calls loadData so the list and balances refresh.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.dao.BeliDao
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.util.DateTimeUtils
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ExpedisiDao
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import snr.keikopos.db.dao.HutangExpedisiDao
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.formatCurrency

// Expedisi screen: keeps its state, loads the expedisi list and hutang balances, handles keyboard and
// back input, and shows the list, form, payment, history and delete dialogs.
@Composable
fun ExpedisiScreen(
    onBack: () -> Unit = {}
) {
    // Coroutines launched here by loadData and by the save, pay and delete actions are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val db = DatabaseHelper.database

    val dao = db.expedisiDao()
    val hutangDao = db.hutangExpedisiDao()
    val beliDao = db.beliDao()

    // State is passed down as MutableState objects rather than values, so helpers outside this
    // composable can both read it and write it.
    val list = remember { mutableStateOf<List<ExpedisiEntity>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val showFormDialog = remember { mutableStateOf(false) }
    val isEdit = remember { mutableStateOf(false) }
    val editItem = remember { mutableStateOf<ExpedisiEntity?>(null) }
    // Each nullable dialog state is both the visibility flag and the subject: non-null shows the
    // dialog for that id or item, and null hides it.
    val showDeleteConfirmId = remember { mutableStateOf<String?>(null) }
    val showBayarDialog = remember { mutableStateOf<ExpedisiEntity?>(null) }
    val showHistoryItem = remember { mutableStateOf<ExpedisiEntity?>(null) }
    // Balance keyed by expedisi id; every reader in this file treats a missing id as 0.0.
    val hutangBalance = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }

    // The root Box receives focus after the first load, so Escape works before anything is
    // clicked.
    val mainFocus = remember { FocusRequester() }
    // Passed to ExpedisiFormContent together with the matching field states.
    val focusNama = remember { FocusRequester() }
    val focusAlamat = remember { FocusRequester() }
    val focusTelepon = remember { FocusRequester() }
    val focusBank = remember { FocusRequester() }
    val focusNoRekening = remember { FocusRequester() }
    val focusNamaRekening = remember { FocusRequester() }
    val focusKeterangan = remember { FocusRequester() }

    // Remembered with the DAOs and scope as keys, so the same lambda survives recompositions and
    // the remember keys of onSave and onPay stay stable. The list query runs on the caller's
    // context.
    val loadData = remember<suspend () -> Unit>(dao, scope, beliDao, hutangDao) {
        {
            list.value = dao.selectAllList()
            // Launched rather than awaited: loadData returns as soon as the list is set, and
            // hutangBalance keeps its previous map until loadHutangBalance replaces it.
            scope.launch {
                loadHutangBalance(beliDao, hutangDao, list, hutangBalance)
            }
        }
    }

    // Runs once when the screen enters composition; focus is requested only after the first list
    // load returns.
    LaunchedEffect(Unit) {
        loadData()
        mainFocus.requestFocus()
    }

    BackHandler { onBack() }

    // Only a KeyDown of Escape calls onBack and returns true to consume the event; every other
    // event returns false and continues. Because it is a preview handler on the root Box, it sees
    // keys before the focused child does.
    val onKeyEvent = remember(onBack) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                onBack()
                true
            } else false
        }
    }

    // Recomputed on every recomposition. Matching ignores case, and a query of only spaces counts
    // as blank and shows the whole list. A null alamat or telepon never matches, because == true
    // turns null into false. For example, "abc" matches a nama of "Abc".
    val filteredList =
        if (searchText.value.isBlank()) list.value
        else list.value.filter {
            it.nama.contains(searchText.value, true) ||
                    it.alamat?.contains(searchText.value, true) == true ||
                    it.telepon?.contains(searchText.value, true) == true
        }

    // focusRequester comes before focusable in the chain, so mainFocus.requestFocus targets this
    // focusable Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CommonTopAppBar(
                title = "Expedisi",
                subtitle = "Kelola data expedisi & hutang",
                onBack = onBack,
                actions = {
                    topBarActions(isEdit, editItem, showFormDialog)
                }
            )

            // The handler is remembered once and writes straight to searchText, which recomputes
            // filteredList on the next recomposition.
            CustomInput(
                value = searchText.value,
                onValueChange = remember { { v: String -> searchChanged(searchText, v) } },
                placeholder = "Cari expedisi...",
                leadingIcon = searchFieldLeadingIcon,
                contentDescription = "Cari berdasarkan nama, alamat, atau telepon",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )

            CommonSurfaceCard(
                modifier = Modifier.fillMaxSize()
            ) {
                // Receives the already-filtered list but the whole balance map state, and looks up
                // balances by id.
                ExpedisiListContent(
                    filteredList = filteredList,
                    hutangBalanceMap = hutangBalance,
                    isEditDelegate = isEdit,
                    editItemDelegate = editItem,
                    showFormDialogDelegate = showFormDialog,
                    showBayarDialogDelegate = showBayarDialog,
                    showHistoryItemDelegate = showHistoryItem,
                    showDeleteConfirmIdDelegate = showDeleteConfirmId
                )
            }
        }
    }

    if (showFormDialog.value) {
        // The record being edited, or null when adding.
        val item = editItem.value

        // Keyed on item, so opening the form for another record, or for a new one, re-seeds the
        // fields; null fields start as empty strings. They are remembered inside this if, so
        // closing the dialog drops them.
        val nama = remember(item) { mutableStateOf(item?.nama ?: "") }
        val alamat = remember(item) { mutableStateOf(item?.alamat ?: "") }
        val telepon = remember(item) { mutableStateOf(item?.telepon ?: "") }
        val bank = remember(item) { mutableStateOf(item?.bank ?: "") }
        val noRekening = remember(item) { mutableStateOf(item?.noRekening ?: "") }
        val namaRekening = remember(item) { mutableStateOf(item?.namaRekening ?: "") }
        val keterangan = remember(item) { mutableStateOf(item?.keterangan ?: "") }

        // Every field state is a key, so a re-seeded form gets a fresh lambda bound to the new
        // states.
        val onSave = remember(nama, scope, dao, loadData, editItem, alamat, telepon, bank, noRekening, namaRekening, keterangan, showFormDialog) {
            {
                saveExpedisi(
                    scope, nama, dao, loadData, editItem, alamat, telepon, bank,
                    noRekening, namaRekening, keterangan, showFormDialog
                )
            }
        }
        // Dismiss only hides the form; editItem is not cleared here, unlike after a save.
        val onClose = remember { { showFormDialog.value = false } }

        // Title and button text follow isEdit, while the seeded fields and the saved row follow
        // editItem.
        CustomDialog(
            title = if (isEdit.value) "Edit Expedisi" else "Tambah Expedisi",
            confirmText = if (isEdit.value) "Simpan" else "Tambah",
            onConfirm = onSave,
            onDismiss = onClose,
            dismissText = "Batal",
            buttonCount = 2,
            dialogType = DialogType.INFO
        ) {
            ExpedisiFormContent(
                nama, focusNama, alamat, focusAlamat, telepon, focusTelepon,
                bank, focusBank, noRekening, focusNoRekening, namaRekening, focusNamaRekening,
                keterangan, focusKeterangan
            )
        }
    }

    if (showBayarDialog.value != null) {
        // Remembered without keys inside this if: each opening starts with empty fields and method
        // TUNAI, and closing drops them.
        val jumlahBayar = remember { mutableStateOf("") }
        val metodeBayar = remember { mutableStateOf("TUNAI") }
        val noRef = remember { mutableStateOf("") }
        val keteranganBayar = remember { mutableStateOf("") }
        // Read from the latest map on every recomposition. An expedisi missing from the map gets
        // 0.0, and confirmPayment then rejects every amount.
        val balance = hutangBalance.value[showBayarDialog.value?.id] ?: 0.0

        // Keyed on balance, so after a reload the lambda compares against the current balance, not
        // the one at opening.
        val onPay = remember(balance, scope, jumlahBayar, hutangDao, loadData, showBayarDialog, metodeBayar, noRef, keteranganBayar) {
            {
                confirmPayment(
                    balance, scope, jumlahBayar, hutangDao, loadData,
                    showBayarDialog, metodeBayar, noRef, keteranganBayar
                )
            }
        }
        val onCancel = remember { { showBayarDialog.value = null } }

        CustomDialog(
            title = "Bayar Hutang Expedisi",
            confirmText = "BAYAR",
            onConfirm = onPay,
            onDismiss = onCancel,
            dismissText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.INFO,
            widthFraction = 0.5f
        ) {
            PaymentFormContent(balance, jumlahBayar, metodeBayar, noRef, keteranganBayar)
        }
    }

    if (showHistoryItem.value != null) {
        // Starts empty on each opening, so HistorySection shows its empty text until the query
        // returns.
        val historyList = remember { mutableStateOf<List<HutangExpedisiEntity>>(emptyList()) }
        // Keyed on the shown item, so switching to another expedisi reloads its history; the
        // effect is cancelled when the dialog closes.
        LaunchedEffect(showHistoryItem.value) {
            showHistoryItem.value?.let {
                historyList.value = hutangDao.selectByExpedisi(it.id)
            }
        }

        // Used for both dismiss and the single TUTUP button; clearing the item closes the dialog.
        val onCloseHistory = remember { { showHistoryItem.value = null } }
        CustomDialog(
            title = "History Pembayaran - ${showHistoryItem.value?.nama}",
            onDismiss = onCloseHistory,
            confirmText = "TUTUP",
            onConfirm = onCloseHistory,
            buttonCount = 1,
            dialogType = DialogType.INFO
        ) {
            HistorySection(historyList)
        }
    }

    if (showDeleteConfirmId.value != null) {
        // Used only for the name in the message.
        val itemToDelete = list.value.find { it.id == showDeleteConfirmId.value }
        // deleteExpedisi reads the id from state again when the coroutine runs, not when the
        // button is pressed.
        val onConfirmDelete = remember(scope, dao, loadData) { {
            scope.launch {
                deleteExpedisi(loadData, showDeleteConfirmId, dao)
            }
            // Makes the lambda's type () -> Unit rather than () -> Job, which is what launch would
            // return.
            Unit
        } }
        val onCancelDelete = remember { { showDeleteConfirmId.value = null } }

        CustomDialog(
            title = "Hapus Expedisi?",
            message = "Yakin ingin menghapus \"${itemToDelete?.nama}\"?",
            confirmText = "HAPUS",
            onConfirm = onConfirmDelete,
            onDismiss = onCancelDelete,
            dismissText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
            )

    }
}


// List body: an empty-state text, or the lazy list of expedisi items.
@Composable
private fun ExpedisiListContent(
    filteredList: List<ExpedisiEntity>,
    hutangBalanceMap: MutableState<Map<String, Double>>,
    isEditDelegate: MutableState<Boolean>,
    editItemDelegate: MutableState<ExpedisiEntity?>,
    showFormDialogDelegate: MutableState<Boolean>,
    showBayarDialogDelegate: MutableState<ExpedisiEntity?>,
    showHistoryItemDelegate: MutableState<ExpedisiEntity?>,
    showDeleteConfirmIdDelegate: MutableState<String?>
) {
    // The same text shows when there is no data and when the search filters everything out.
    if (filteredList.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Belum ada data expedisi", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        LazyColumn(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            expedisiItemList(
                filteredList,
                hutangBalanceMap,
                isEditDelegate,
                editItemDelegate,
                showFormDialogDelegate,
                showBayarDialogDelegate,
                showHistoryItemDelegate,
                showDeleteConfirmIdDelegate
            )
        }
    }
}

// Saves the form only when a name has been entered.
private fun saveExpedisi(
    scope: CoroutineScope,
    namaDelegate: MutableState<String>,
    dao: ExpedisiDao,
    loadData: suspend () -> Unit,
    editItemDelegate: MutableState<ExpedisiEntity?>,
    alamatDelegate: MutableState<String>,
    teleponDelegate: MutableState<String>,
    bankDelegate: MutableState<String>,
    noRekeningDelegate: MutableState<String>,
    namaRekeningDelegate: MutableState<String>,
    keteranganDelegate: MutableState<String>,
    showFormDialogDelegate: MutableState<Boolean>
) {
    // A name of only spaces is rejected and the dialog stays open. Non-blank names are trimmed
    // only later, inside the save block.
    if (namaValue(namaDelegate).isBlank()) return
    // The block holds the state objects, not their values, so it reads the fields when the
    // coroutine runs.
    scope.launch(block = expedisiSaveBlock(
        dao, loadData, editItemDelegate,
        namaDelegate, alamatDelegate, teleponDelegate,
        bankDelegate, noRekeningDelegate, namaRekeningDelegate,
        keteranganDelegate,
        showFormDialogDelegate
    ))
}

/**
 * Each handler writes the text into its state unchanged; trimming happens only at save.
 */
private fun onNamaChange(namaDelegate: MutableState<String>, it: String) { setNama(namaDelegate, it) }
private fun onAlamatChange(alamatDelegate: MutableState<String>, it: String) { setAlamat(alamatDelegate, it) }
private fun onTeleponChange(teleponDelegate: MutableState<String>, it: String) { setTelepon(teleponDelegate, it) }
private fun onBankChange(bankDelegate: MutableState<String>, it: String) { setBank(bankDelegate, it) }
private fun onNoRekeningChange(noRekeningDelegate: MutableState<String>, it: String) { setNoRekening(noRekeningDelegate, it) }
private fun onNamaRekeningChange(namaRekeningDelegate: MutableState<String>, it: String) { setNamaRekening(namaRekeningDelegate, it) }
private fun onKeteranganChange(keteranganDelegate: MutableState<String>, it: String) { setKeterangan(keteranganDelegate, it) }

// This file shows part of the expedisi screen's file-level code. It holds the
// payment dialog's confirm action, the input change handlers, the payment form
// and the payment history list. The screen itself, the getters and setters of
// the form and history state, bayarHutang and HutangHistoryRow are declared
// elsewhere.

private fun onJumlahChange(jumlahDelegate: MutableState<String>, it: String) {
    setJumlah(jumlahDelegate, it)
}

private fun confirmPayment(
    balance: Double,
    scope: CoroutineScope,
    jumlahDelegate: MutableState<String>,
    hutangDao: HutangExpedisiDao,
    loadData: suspend () -> Unit,
    showBayarDialogDelegate: MutableState<ExpedisiEntity?>,
    metodeDelegate: MutableState<String>,
    noRefDelegate: MutableState<String>,
    keteranganBayarDelegate: MutableState<String>
) {
    // Empty or non-numeric input gives null and then 0.0, which the check rejects. A dot is read
    // as a decimal point, so "50.000" is 50.0.
    val d = getJumlah(jumlahDelegate).toDoubleOrNull()
    // With a balance of 150000: "50000" pays 50000 and "150000" pays it off. "150001" or "abc"
    // does nothing, and the dialog stays open with its input.
    val j = d ?: 0.0
    // Only pay amounts that are positive and do not exceed the outstanding debt
    if (j > 0.0 && j <= balance) {
        // Runs on the screen scope; bayarHutang takes the expedisi from the dialog state when it
        // runs.
        scope.launch {
            bayarHutang(
                hutangDao = hutangDao,
                jumlahBayar = j,
                loadData = loadData,
                showBayarDialogDelegate = showBayarDialogDelegate,
                metodeDelegate = metodeDelegate,
                noRefDelegate = noRefDelegate,
                keteranganBayarDelegate = keteranganBayarDelegate
            )
        }
    }
}

/**
 * Payment fields for the open dialog: the outstanding balance as a header, then amount, method
 * (one of TUNAI, TRANSFER or BG), reference and note. Every value is read fresh on each
 * recomposition, and each change handler writes back to its state.
 */
@Composable
private fun PaymentFormContent(
    balance: Double,
    jumlahDelegate: MutableState<String>,
    metodeDelegate: MutableState<String>,
    noRefDelegate: MutableState<String>,
    keteranganBayarDelegate: MutableState<String>
) {
    val jumlah = getJumlah(jumlahDelegate)
    val metode = getMetode(metodeDelegate)
    val noRef = getNoRef(noRefDelegate)
    val ket = getKeteranganBayar(keteranganBayarDelegate)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Hutang: ${formatCurrency(balance)}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
        CustomInput(jumlah, onValueChange = { v -> onJumlahChange(jumlahDelegate, v) }, label = "Jumlah Bayar (Rp)*", modifier = Modifier.fillMaxWidth(), placeholder = "Nominal pembayaran")
        CustomExposedDropdown(metode, onValueChange = { v -> onMetodeChange(metodeDelegate, v) }, label = "Metode Bayar", options = listOf("TUNAI", "TRANSFER", "BG"), placeholder = "Metode pembayaran", isEnabled = true)
        CustomInput(noRef, onValueChange = { v -> onNoRefChange(noRefDelegate, v) }, label = "No. Referensi", modifier = Modifier.fillMaxWidth(), placeholder = "No. transfer/BG")
        CustomInput(ket, onValueChange = { v -> onKeteranganBayarChange(keteranganBayarDelegate, v) }, label = "Keterangan", modifier = Modifier.fillMaxWidth(), placeholder = "Keterangan pembayaran")
    }
}

/**
 * One HutangHistoryRow per entry. There is no key, so rows are tracked by position.
 */
private fun LazyListScope.historyItems(
    historyListDelegate: MutableState<List<HutangExpedisiEntity>>
) {
    val list = getHistoryList(historyListDelegate)
    items(list) { entry: HutangExpedisiEntity ->
        HutangHistoryRow(entry = entry)
    }
}

private fun onMetodeChange(metodeDelegate: MutableState<String>, it: String) {
    setMetode(metodeDelegate, it)
}

private fun onNoRefChange(noRefDelegate: MutableState<String>, it: String) {
    setNoRef(noRefDelegate, it)
}

private fun onKeteranganBayarChange(keteranganBayarDelegate: MutableState<String>, it: String) {
    setKeteranganBayar(keteranganBayarDelegate, it)
}

/**
 * Shows a text when there are no payments, otherwise the rows in a LazyColumn.
 */
@Composable
private fun HistorySection(historyListDelegate: MutableState<List<HutangExpedisiEntity>>) {
    val history = getHistoryList(historyListDelegate)
    if (history.isEmpty()) {
        Text("Belum ada pembayaran", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            historyItems(historyListDelegate = historyListDelegate)
        }
    }
}

// Add button of the top bar: opens the form empty, in add mode.
@Composable
private fun topBarActions(
    isEdit: MutableState<Boolean>,
    editItem: MutableState<ExpedisiEntity?>,
    showFormDialog: MutableState<Boolean>
) {
    // Clears isEdit and editItem before showing the form, so the fields seed empty and the save
    // block builds the row from ExpedisiEntity().
    CustomIconButton(
        icon = Icons.Default.Add,
        onClick = {
            isEdit.value = false
            editItem.value = null
            showFormDialog.value = true
        },
        tooltip = "Tambah",
        contentDescription = "Tambah expedisi"
    )
}

private fun searchChanged(searchText: MutableState<String>, value: String) {
    searchText.value = value
}

/**
 * The icon has no contentDescription of its own; the input's contentDescription describes the
 * field.
 */
private val searchFieldLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

/** Balance per expedisi: purchase freight on debt (biayaPerolehanHutang) minus the payments. */
private suspend fun loadHutangBalance(
    beliDao: BeliDao,
    hutangDao: HutangExpedisiDao,
    list: MutableState<List<ExpedisiEntity>>,
    hutangBalance: MutableState<Map<String, Double>>
) {
    // Purchase heads are loaded once on IO and reused for every expedisi.
    val heads = withContext(Dispatchers.IO) { beliDao.selectAllHeadList() }
    // associate is inline, so the suspend call inside its lambda is allowed. Payments are queried
    // once per expedisi, one after another. Only ids in the current list get an entry.
    hutangBalance.value = list.value.associate { exp ->
        val hutang = heads.filter { it.idEkspedisi == exp.id }.sumOf { it.biayaPerolehanHutang ?: 0.0 }
        val bayar = withContext(Dispatchers.IO) { hutangDao.selectByExpedisi(exp.id) }.sumOf { it.jumlah }
        // Heads of 100000, 50000 and null with payments of 30000 give 120000. The value goes
        // negative if payments exceed the debt on the heads.
        exp.id to (hutang - bayar)
    }
}

private suspend fun deleteExpedisi(
    loadData: suspend () -> Unit,
    showDeleteConfirmId: MutableState<String?>,
    dao: ExpedisiDao
) {
    // If the dialog was cancelled before this coroutine ran, the id is null and nothing is
    // deleted.
    val id = showDeleteConfirmId.value ?: return
    withContext(Dispatchers.IO) { dao.delete(id) }
    // Cleared before the reload, so the dialog closes without waiting for the list query.
    showDeleteConfirmId.value = null
    loadData()
}

// One card per expedisi, keyed by id, with its balance.
private fun LazyListScope.expedisiItemList(
    filteredList: List<ExpedisiEntity>,
    hutangBalanceMap: MutableState<Map<String, Double>>,
    isEdit: MutableState<Boolean>,
    editItem: MutableState<ExpedisiEntity?>,
    showFormDialog: MutableState<Boolean>,
    showBayarDialog: MutableState<ExpedisiEntity?>,
    showHistoryItem: MutableState<ExpedisiEntity?>,
    showDeleteConfirmId: MutableState<String?>
) {
    // Keying by id keeps each card's composition with its record when filtering changes positions.
    // Ids must be unique, because LazyColumn rejects duplicate keys.
    items(filteredList, key = { it.id }) { item ->
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            // An id missing from the balance map shows 0.0.
            ExpedisiItemContent(
                item = item,
                balance = hutangBalanceMap.value[item.id] ?: 0.0,
                isEdit = isEdit,
                editItem = editItem,
                showFormDialog = showFormDialog,
                showBayarDialog = showBayarDialog,
                showHistoryItem = showHistoryItem,
                showDeleteConfirmId = showDeleteConfirmId
            )
        }
    }
}

/**
 * Returns the text untrimmed; saveExpedisi's blank check relies on it.
 */
private fun namaValue(nama: MutableState<String>): String = nama.value

// Writes the form (a new row, or the edited one keeping its id), closes the form and reloads.
private fun expedisiSaveBlock(
    dao: ExpedisiDao,
    loadData: suspend () -> Unit,
    editItem: MutableState<ExpedisiEntity?>,
    nama: MutableState<String>,
    alamat: MutableState<String>,
    telepon: MutableState<String>,
    bank: MutableState<String>,
    noRekening: MutableState<String>,
    namaRekening: MutableState<String>,
    keterangan: MutableState<String>,
    showFormDialog: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
    val entity = (editItem.value ?: ExpedisiEntity()).copy(
        nama = nama.value.trim(),
        alamat = alamat.value.trim(),
        telepon = telepon.value.trim(),
        bank = bank.value.trim(),
        noRekening = noRekening.value.trim(),
        namaRekening = namaRekening.value.trim(),
        keterangan = keterangan.value.trim()
    )
    withContext(Dispatchers.IO) { dao.upsert(entity) }
    showFormDialog.value = false
    editItem.value = null
    loadData()
}

/**
 * These setters and getters only wrap state.value and do no validation, so each field holds
 * exactly the text its input passed.
 */
private fun setNama(state: MutableState<String>, value: String) { state.value = value }
private fun setAlamat(state: MutableState<String>, value: String) { state.value = value }
private fun setTelepon(state: MutableState<String>, value: String) { state.value = value }
private fun setBank(state: MutableState<String>, value: String) { state.value = value }
private fun setNoRekening(state: MutableState<String>, value: String) { state.value = value }
private fun setNamaRekening(state: MutableState<String>, value: String) { state.value = value }
private fun setKeterangan(state: MutableState<String>, value: String) { state.value = value }
private fun setJumlah(state: MutableState<String>, value: String) { state.value = value }
private fun getJumlah(state: MutableState<String>): String = state.value
private fun setMetode(state: MutableState<String>, value: String) { state.value = value }
private fun getMetode(state: MutableState<String>): String = state.value
private fun setNoRef(state: MutableState<String>, value: String) { state.value = value }
private fun getNoRef(state: MutableState<String>): String = state.value
private fun setKeteranganBayar(state: MutableState<String>, value: String) { state.value = value }
private fun getKeteranganBayar(state: MutableState<String>): String = state.value
private fun getHistoryList(state: MutableState<List<HutangExpedisiEntity>>): List<HutangExpedisiEntity> = state.value

/** Records one payment of the expedisi shown in the payment dialog, closes it and reloads. */
internal suspend fun bayarHutang(
    hutangDao: HutangExpedisiDao,
    jumlahBayar: Double,
    loadData: suspend () -> Unit,
    showBayarDialogDelegate: MutableState<ExpedisiEntity?>,
    metodeDelegate: MutableState<String>,
    noRefDelegate: MutableState<String>,
    keteranganBayarDelegate: MutableState<String>
) {
    // If the payment dialog was closed before this coroutine ran, nothing is inserted.
    val expedisi = showBayarDialogDelegate.value ?: return
    // The id is "HEX-" plus a random UUID, and tanggal is the current date-time string. A blank
    // reference or note is stored as null, so HutangHistoryRow leaves it out.
    val entry = HutangExpedisiEntity(
        id = "HEX-" + java.util.UUID.randomUUID().toString(),
        expedisiId = expedisi.id,
        tanggal = DateTimeUtils.getCurrentDateTimeString(),
        jumlah = jumlahBayar,
        metode = metodeDelegate.value,
        noRef = noRefDelegate.value.trim().ifBlank { null },
        keterangan = keteranganBayarDelegate.value.trim().ifBlank { null }
    )
    // Inserts a new row for each call, so every payment appears separately in the history.
    withContext(Dispatchers.IO) { hutangDao.insert(entry) }
    // The dialog closes before the reload, and loadData then recomputes the balance from the new
    // payment.
    showBayarDialogDelegate.value = null
    loadData()
}

@Composable
private fun HutangHistoryRow(entry: HutangExpedisiEntity) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1f gives the text column the remaining width, which keeps the amount at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(formatDateTimeString(entry.tanggal), style = MaterialTheme.typography.bodySmall)
            // Joins only the non-null parts: metode "TRANSFER", noRef null and keterangan "DP"
            // give "TRANSFER - DP".
            Text(
                listOfNotNull(entry.metode, entry.noRef, entry.keterangan).joinToString(" - "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(formatCurrency(entry.jumlah), style = MaterialTheme.typography.bodyMedium)
    }
}
