package snr.keikopos.feature.transaksi.expedisi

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

// Expedisi screen: keeps its state, loads the expedisi list and hutang balances, handles keyboard and
// back input, and shows the list, form, payment, history and delete dialogs.
@Composable
fun ExpedisiScreen(
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val db = DatabaseHelper.database

    val dao = db.expedisiDao()
    val hutangDao = db.hutangExpedisiDao()
    val beliDao = db.beliDao()

    val list = remember { mutableStateOf<List<ExpedisiEntity>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val showFormDialog = remember { mutableStateOf(false) }
    val isEdit = remember { mutableStateOf(false) }
    val editItem = remember { mutableStateOf<ExpedisiEntity?>(null) }
    val showDeleteConfirmId = remember { mutableStateOf<String?>(null) }
    val showBayarDialog = remember { mutableStateOf<ExpedisiEntity?>(null) }
    val showHistoryItem = remember { mutableStateOf<ExpedisiEntity?>(null) }
    val hutangBalance = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }

    val mainFocus = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusAlamat = remember { FocusRequester() }
    val focusTelepon = remember { FocusRequester() }
    val focusBank = remember { FocusRequester() }
    val focusNoRekening = remember { FocusRequester() }
    val focusNamaRekening = remember { FocusRequester() }
    val focusKeterangan = remember { FocusRequester() }

    // Sets the list first, then loads balances in a separate coroutine, so rows can show before
    // the hutang totals arrive. loadHutangBalance gets the list state after it holds the fresh
    // rows.
    val loadData = remember<suspend () -> Unit>(dao, scope, beliDao, hutangDao) {
        {
            list.value = dao.selectAllList()
            scope.launch {
                loadHutangBalance(beliDao, hutangDao, list, hutangBalance)
            }
        }
    }

    // Runs once, on first composition. Focus is requested after the load, once mainFocus is
    // attached to the Box, so the Escape handler gets key events.
    LaunchedEffect(Unit) {
        loadData()
        mainFocus.requestFocus()
    }

    BackHandler { onBack() }

    // Keyed on onBack so a new callback from the caller replaces the captured one. Only KeyDown
    // counts, so one Escape press calls onBack once, not again on KeyUp. Returning true consumes
    // the event.
    val onKeyEvent = remember(onBack) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                onBack()
                true
            } else false
        }
    }

    // A blank query shows everything. Matching ignores case, and a null alamat or telepon counts
    // as no match through "== true".
    val filteredList =
        if (searchText.value.isBlank()) list.value
        else list.value.filter {
            it.nama.contains(searchText.value, true) ||
                    it.alamat?.contains(searchText.value, true) == true ||
                    it.telepon?.contains(searchText.value, true) == true
        }

    // focusRequester comes before focusable so the requester binds to this focus target.
    // onPreviewKeyEvent sees keys before children such as the search field do, so Escape leaves
    // the screen even while typing.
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

            CustomInput(
                value = searchText.value,
                onValueChange = remember { { v: String -> searchChanged(searchText, v) } },
                placeholder = "Cari expedisi...",
                leadingIcon = searchFieldLeadingIcon,
                helperText = "Cari berdasarkan nama, alamat, atau telepon",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )

            CommonSurfaceCard(
                modifier = Modifier.fillMaxSize()
            ) {
                listContent(
                    filteredList = filteredList,
                    hutangBalance = hutangBalance,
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

    if (showFormDialog.value) {
        val item = editItem.value

        // Keyed on item: switching to another row to edit re-seeds the fields. A null item, when
        // adding, starts them all empty.
        val nama = remember(item) { mutableStateOf(item?.nama ?: "") }
        val alamat = remember(item) { mutableStateOf(item?.alamat ?: "") }
        val telepon = remember(item) { mutableStateOf(item?.telepon ?: "") }
        val bank = remember(item) { mutableStateOf(item?.bank ?: "") }
        val noRekening = remember(item) { mutableStateOf(item?.noRekening ?: "") }
        val namaRekening = remember(item) { mutableStateOf(item?.namaRekening ?: "") }
        val keterangan = remember(item) { mutableStateOf(item?.keterangan ?: "") }

        val onSave = remember(nama, scope, dao, loadData, editItem, alamat, telepon, bank, noRekening, namaRekening, keterangan, showFormDialog) {
            {
                saveExpedisi(
                    scope, nama, dao, loadData, editItem, alamat, telepon, bank,
                    noRekening, namaRekening, keterangan, showFormDialog
                )
            }
        }
        // Closing only hides the dialog. The field states are dropped once this block leaves
        // composition.
        val onClose = remember { { showFormDialog.value = false } }

        CustomDialog(
            title = if (isEdit.value) "Edit Expedisi" else "Tambah Expedisi",
            confirmText = if (isEdit.value) "Simpan" else "Tambah",
            onConfirm = onSave,
            onDismiss = onClose,
            cancelText = "Batal",
            buttonCount = 2,
            dialogType = DialogType.INFO
        ) {
            formContent(
                nama, focusNama, alamat, focusAlamat, telepon, focusTelepon,
                bank, focusBank, noRekening, focusNoRekening, namaRekening, focusNamaRekening,
                keterangan, focusKeterangan
            )
        }
    }

    if (showBayarDialog.value != null) {
        // Not keyed. These reset every time the dialog opens, because the block leaves composition
        // when showBayarDialog is null.
        val jumlahBayar = remember { mutableStateOf("") }
        val metodeBayar = remember { mutableStateOf("TUNAI") }
        val noRef = remember { mutableStateOf("") }
        val keteranganBayar = remember { mutableStateOf("") }
        // Falls back to 0.0 while balances are still loading or when the expedisi has no entry.
        val balance = hutangBalance.value[showBayarDialog.value?.id] ?: 0.0

        // Keyed on balance so a payment uses the balance shown when BAYAR is pressed, not one
        // captured earlier.
        val onPay = remember(balance, scope, jumlahBayar, hutangDao, loadData, showBayarDialog, metodeBayar, noRef, keteranganBayar) {
            {
                payHutang(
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
            cancelText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.INFO,
            widthFraction = 0.5f
        ) {
            bayarContent(balance, jumlahBayar, metodeBayar, noRef, keteranganBayar)
        }
    }

    if (showHistoryItem.value != null) {
        // Starts empty and is filled by the query below, so the dialog first opens with no rows.
        val historyList = remember { mutableStateOf<List<HutangExpedisiEntity>>(emptyList()) }
        // Keyed on the selected item, so choosing another expedisi reloads its history.
        LaunchedEffect(showHistoryItem.value) {
            showHistoryItem.value?.let {
                historyList.value = hutangDao.selectByExpedisi(it.id)
            }
        }

        val onCloseHistory = remember { { showHistoryItem.value = null } }
        CustomDialog(
            title = "History Pembayaran - ${showHistoryItem.value?.nama}",
            onDismiss = onCloseHistory,
            confirmText = "TUTUP",
            onConfirm = onCloseHistory,
            buttonCount = 1,
            dialogType = DialogType.INFO
        ) {
            historyContent(historyList)
        }
    }

    if (showDeleteConfirmId.value != null) {
        // Looked up from the unfiltered list, so the name resolves even when a search hides the
        // row.
        val itemToDelete = list.value.find { it.id == showDeleteConfirmId.value }
        // showDeleteConfirmId is read when the button is pressed, so the lambda needs no key on
        // it.
        val onConfirmDelete = remember(scope, dao, loadData) { {
            scope.launch {
                deleteExpedisi(loadData, showDeleteConfirmId, dao)
            }
            // Makes the lambda return Unit rather than the launched Job, so it matches onConfirm.
            Unit
        } }
        val onCancelDelete = remember { { showDeleteConfirmId.value = null } }

        CustomDialog(
            title = "Hapus Expedisi?",
            message = "Yakin ingin menghapus \"${itemToDelete?.nama}\"?",
            confirmText = "HAPUS",
            onConfirm = onConfirmDelete,
            onDismiss = onCancelDelete,
            cancelText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
            )

    }
}
