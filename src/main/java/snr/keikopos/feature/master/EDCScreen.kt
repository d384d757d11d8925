/*
 * Keeps the list of EDC records, each an account number with a bank name. A form adds or edits one
 * record, and a searchable list sits beside it on wide screens or in a sheet on narrow ones. On
 * start the screen loads the list from the EDC repository and derives the number prefix from the
 * CoA. An effect keeps a filtered, sorted copy in step with the query and the list. EDCItemClick
 * puts a record into the form in edit mode. Save and delete check their rules, call the
 * repository, reset the form and reload. All state is remembered here and handed to EDCListSection
 * as MutableStates.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.EDCModel
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.util.BackHandler

/**
 * The EDC machines (card terminals), one per bank account: the account number and the bank. The
 * number is the bank header code of the CoA (the BANK header under the cash & bank group, as the
 * cashier's EDC list reads it) followed by a suffix typed here, e.g. "1112" + "01".
 */
@Composable
fun EDCScreen(onBack: () -> Unit) {
    // Click and IME callbacks are not suspend functions, so saves, deletes and extra snackbars are
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The snackbar content reads this level when it draws, so every path sets it just before
    // showSnackbar to give the toast the colour of its message.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val repositorySwitcher = LocalRepositorySwitcher.current
    val isWideScreen = AppState.isWideScreenState()

    BackHandler(onBack = { onBack() })

    val edcRepo = repositorySwitcher.EDCRepository

    // Holds the full repository list; filteredEdc is derived from it and the query only by the
    // effect below, and is what both list views show.
    val listEdc = remember { mutableStateOf(emptyList<EDCModel>()) }
    val filteredEdc = remember { mutableStateOf(emptyList<EDCModel>()) }
    val searchText = remember { mutableStateOf("") }
    // The record in the form. In add mode only its bank is used, because the number is built from
    // prefix and edcSuffix; in edit mode its noAccount is the saved key.
    val edcItem = remember { mutableStateOf(EDCModel()) }
    val edcSuffix = remember { mutableStateOf("") }
    // Stays empty until loadData finishes, and stays empty when the CoA has no matching header;
    // then the whole number is typed as the suffix.
    val prefix = remember { mutableStateOf("") }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    val focusSuffix = remember { FocusRequester() }
    val focusBank = remember { FocusRequester() }

    // Both reads share one try. If the EDC read throws, the prefix is not refreshed either, and
    // the error is only printed, so the old list and prefix remain.
    val loadData: suspend () -> Unit = {
        try {
            listEdc.value = edcRepo.getEDCList()
            prefix.value = bankHeaderPrefix(repositorySwitcher.coARepository)
        } catch (e: Exception) {
            println("Error loading EDC: ${e.message}")
        }
    }

    // Keyed on the query and the list, so it reruns after typing and after every reload. Example:
    // query " bca " trims to "bca" and keeps rows whose number or bank contains it in any case. A
    // blank query keeps every row. Sorting compares numbers as strings, so "111210" comes before
    // "11122".
    LaunchedEffect(searchText.value, listEdc.value) {
        val q = searchText.value.trim()
        filteredEdc.value = listEdc.value.filter {
            // A null bank gives null, and null == true is false, so a record without a bank
            // matches only through its number.
            q.isEmpty() || it.noAccount.contains(q, ignoreCase = true) || it.bank?.contains(q, ignoreCase = true) == true
        }.sortedBy { it.noAccount }
    }

    // Returns the form to add mode. It leaves the search text and the prefix as they are, and asks
    // for focus only when a hardware keyboard is present.
    val resetForm: () -> Unit = {
        isEdit.value = false
        edcItem.value = EDCModel()
        edcSuffix.value = ""
        if (AppState.isHardwareKeyboardAvailable()) focusSuffix.requestFocus()
    }

    // Checks run in order and the first failure shows a warning and returns before the repository
    // is called.
    val saveEdc: suspend () -> Unit = save@{
        // Example: prefix "1112" and suffix " 01 " give "111201". In edit mode the stored number
        // is reused unchanged, and the read-only field cannot alter it.
        val noAccount = if (isEdit.value) edcItem.value.noAccount else prefix.value + edcSuffix.value.trim()
        val bank = edcItem.value.bank?.trim().orEmpty()
        val warn: suspend (String) -> Unit = {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar(it)
        }
        when {
            !isEdit.value && edcSuffix.value.isBlank() -> return@save warn("No. account tidak boleh kosong")
            bank.isBlank() -> return@save warn("Nama bank tidak boleh kosong")
            // The duplicate test looks only at the loaded list and only in add mode. In edit mode
            // the same number is saved again, so the test would always hit.
            !isEdit.value && listEdc.value.any { it.noAccount == noAccount } -> return@save warn("No. account $noAccount sudah ada")
        }
        try {
            edcRepo.saveEDC(EDCModel(noAccount = noAccount, bank = bank))
            toastLevel.value = ToastLevel.Success
            // Captured before resetForm clears isEdit, so the message names the mode the save ran
            // in.
            val wasEdit = isEdit.value
            // showSnackbar suspends until the toast is dismissed. Launching it apart lets the form
            // reset and the reload run at once.
            scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "Data EDC diperbarui" else "Data EDC tersimpan") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            // Here the snackbar is awaited, so saveEdc stays suspended until the error toast goes
            // away.
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        }
    }

    val deleteEdc: suspend () -> Unit = delete@{
        // Only a record loaded through the list can be deleted, and it is deleted by its number.
        if (!isEdit.value) return@delete
        try {
            edcRepo.deleteEDC(edcItem.value.noAccount)
            toastLevel.value = ToastLevel.Success
            scope.launch { snackbarHostState.showSnackbar("Data EDC dihapus") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            // Unlike the save error, this toast is launched, so deleteEdc returns at once.
            scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
        }
    }

    // Runs once, when the screen first enters composition.
    LaunchedEffect(Unit) {
        // Focus first: the CoA flows resume on another thread.
        if (AppState.isHardwareKeyboardAvailable()) focusSuffix.requestFocus()
        loadData()
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the two narrow-screen controls set the flag, so the sheet appears only on narrow
    // layouts. EDCItemClick closes it there after a pick.
    if (showListDialog.value) {
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { showListDialog.value = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Daftar EDC", style = MaterialTheme.typography.titleLarge)
                    CustomIconButton(
                        icon = Icons.Default.Cancel,
                        onClick = { showListDialog.value = false },
                        contentDescription = "Tutup dialog daftar EDC",
                        tooltip = "Tutup"
                    )
                }
                Spacer(Modifier.height(16.dp))
                // The same list section as the wide pane, bound to the same states, so a search
                // typed in one shows in the other.
                EDCListSection(isWideScreen, searchText, filteredEdc, edcItem, isEdit, edcSuffix, showListDialog, Modifier.fillMaxSize())
            }
        }
    }

    // Only a key-down of Escape or Back is consumed and leads back; key-up events and every other
    // key pass on.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Escape || event.key == Key.Back)) {
                    onBack()
                    true
                } else false
            }
    ) {
        CommonTopAppBar(
            title = "Data EDC",
            subtitle = "Kelola mesin EDC pembayaran kartu",
            onBack = onBack,
            actions = { HelpButton(keyword = "EDC") }
        )
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // The form takes 0.4 of the row next to the 0.6 list pane on wide screens, and
                    // the full width when it is alone.
                    Column(
                        modifier = Modifier
                            .weight(if (isWideScreen.value) 0.4f else 1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        Text(
                            text = if (isEdit.value) "Edit EDC" else "Tambah EDC Baru",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )
                        // A saved number is the key of the row, so it is not edited.
                        CustomInput(
                            value = if (isEdit.value) edcItem.value.noAccount else edcSuffix.value,
                            onValueChange = { text -> edcSuffix.value = text.filter { !it.isWhitespace() } },
                            label = if (prefix.value.isNotEmpty() && !isEdit.value) "No. Account (${prefix.value}...)" else "No. Account",
                            modifier = Modifier.fillMaxWidth().focusRequester(focusSuffix),
                            readOnly = isEdit.value,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { focusBank.requestFocus() }),
                            placeholder = if (prefix.value.isNotEmpty()) "Akhiran setelah ${prefix.value}, contoh: 01" else "Nomor akun EDC",
                            leadingIcon = if (prefix.value.isNotEmpty() && !isEdit.value) {
                                { Text(prefix.value, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            } else null,
                            trailingIcon = if (!isWideScreen.value) {
                                {
                                    // Shown only on narrow screens, where the list is not on
                                    // screen beside the form.
                                    CustomIconButton(
                                        icon = Icons.Default.Search,
                                        onClick = { showListDialog.value = true },
                                        contentDescription = "Cari EDC",
                                        tooltip = "Cari"
                                    )
                                }
                            } else null
                        )
                        Spacer(Modifier.height(8.dp))
                        // Each keystroke upper-cases the bank, so saved names are upper case;
                        // saveEdc trims them as well.
                        CustomInput(
                            value = edcItem.value.bank ?: "",
                            onValueChange = { edcItem.value = edcItem.value.copy(bank = it.uppercase()) },
                            label = "Bank",
                            modifier = Modifier.fillMaxWidth().focusRequester(focusBank),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { scope.launch { saveEdc() } }),
                            placeholder = "Contoh: BCA"
                        )
                        Spacer(Modifier.height(24.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomButton(
                                text = if (isEdit.value) "UPDATE" else "SIMPAN",
                                onClick = { scope.launch { saveEdc() } },
                                modifier = Modifier.weight(1f),
                                icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                                contentDescription = "Simpan data EDC ke database"
                            )
                            // Clears the form without saving; it runs directly because resetForm
                            // does not suspend.
                            CustomButton(
                                text = "BATAL",
                                onClick = resetForm,
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Cancel,
                                containerColor = MaterialTheme.colorScheme.error,
                                contentDescription = "Batalkan dan reset form"
                            )
                        }
                        // Shown only for a loaded record, and it only opens the confirm dialog.
                        if (isEdit.value) {
                            Spacer(Modifier.height(8.dp))
                            CustomButton(
                                text = "HAPUS",
                                onClick = { showDeleteConfirm.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Default.Delete,
                                containerColor = MaterialTheme.colorScheme.error,
                                contentDescription = "Hapus data EDC dari database"
                            )
                        }
                        if (!isWideScreen.value) {
                            Spacer(Modifier.height(16.dp))
                            CustomButton(
                                text = "DAFTAR EDC",
                                onClick = { showListDialog.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.AutoMirrored.Filled.List,
                                containerColor = MaterialTheme.colorScheme.secondary,
                                contentDescription = "Tampilkan daftar semua EDC"
                            )
                        }
                    }
                    // The list pane exists only on wide screens and takes the remaining 0.6 weight
                    // of the row.
                    if (isWideScreen.value) {
                        Spacer(Modifier.width(32.dp))
                        EDCListSection(
                            isWideScreen, searchText, filteredEdc, edcItem, isEdit, edcSuffix, showListDialog,
                            Modifier.weight(0.6f).fillMaxHeight()
                        )
                    }
                }
                // Drawn last in the Box, so toasts overlay the form and list at the bottom edge.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                ) { data -> CustomToastSnackbar(data, toastLevel.value) }
            }
        }
    }

    // The dialog closes at once while the delete runs in its own coroutine; its text reads the
    // record still in the form.
    if (showDeleteConfirm.value) {
        CustomDialog(
            title = "Hapus EDC?",
            message = "Yakin ingin menghapus EDC ${edcItem.value.noAccount} (${edcItem.value.bank ?: "-"})?",
            onConfirm = {
                scope.launch { deleteEdc() }
                showDeleteConfirm.value = false
            },
            onDismiss = { showDeleteConfirm.value = false },
            confirmText = "HAPUS",
            dismissText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
    }
}

// Code of the CoA header the cashier reads bank accounts from: a header whose name contains
// BANK, in a group of category 1 (cash & bank). Empty when the CoA has none.
private suspend fun bankHeaderPrefix(coARepository: CoARepository): String {
    // Collects the ids of all groups with category 1, then takes the first header in one of them
    // whose name contains BANK in any case. first() takes only the current emission of each flow.
    // Example: headers KAS 1111 and BANK 1112 in such a group give "1112". Several matches give
    // the first in flow order, and none gives "".
    val bankGroupIds = coARepository.getAllGroups().first().filter { it.categoryId == 1 }.map { it.id }.toSet()
    return coARepository.getAllHeaders().first()
        .firstOrNull { it.groupId in bankGroupIds && it.nama.contains("BANK", ignoreCase = true) }
        ?.kode.orEmpty()
}

/**
 * Search field, column headings and a lazy list of the filtered EDC records; the row states are
 * passed through to each item.
 */
@Composable
private fun EDCListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredEdc: MutableState<List<EDCModel>>,
    edcItem: MutableState<EDCModel>,
    isEdit: MutableState<Boolean>,
    edcSuffix: MutableState<String>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        CustomInput(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            label = "Cari Daftar EDC",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "No. account atau bank...",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        Spacer(Modifier.height(16.dp))
        // Same weights as EDCListItemContent: 1.2 : 1.5 and the 38dp edit button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("No. Account", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1.2f))
            Text("Bank", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1.5f))
            Text("Aksi", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(38.dp), textAlign = TextAlign.Center)
        }
        HorizontalDivider()
        // Each number is a LazyColumn key, and Compose rejects duplicate keys, so it relies on
        // numbers being unique, which saveEdc checks in add mode.
        val data = filteredEdc.value
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(count = data.size, key = { data[it].noAccount }) { index ->
                EDCListItemContent(data[index], isWideScreen, edcItem, isEdit, edcSuffix, showListDialog)
            }
            // Also shown when the query matches nothing, not only when no records exist.
            if (data.isEmpty()) {
                item {
                    Text(
                        "Belum ada EDC",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(24.dp)
                    )
                }
            }
        }
    }
}

/** Row click: loads the EDC into the form for editing; narrow screens close the list sheet. */
fun EDCItemClick(
    item: EDCModel,
    edcItemState: MutableState<EDCModel>,
    isEditState: MutableState<Boolean>,
    edcSuffixState: MutableState<String>,
    isWideScreenState: State<Boolean>,
    showListDialogState: MutableState<Boolean>
) {
    // Fills the form with the chosen record and switches to edit mode.
    edcItemState.value = item
    isEditState.value = true
    // The whole number goes into the suffix, but saveEdc reads edcItem.noAccount in edit mode, and
    // resetForm clears it on cancel.
    edcSuffixState.value = item.noAccount
    // On wide screens the list pane stays visible, so only the narrow sheet is closed.
    if (!isWideScreenState.value) showListDialogState.value = false
}

/** Edit button of a row: the same as a row click. */
fun EDCEditClick(
    item: EDCModel,
    edcItemState: MutableState<EDCModel>,
    isEditState: MutableState<Boolean>,
    edcSuffixState: MutableState<String>,
    isWideScreenState: State<Boolean>,
    showListDialogState: MutableState<Boolean>
) = EDCItemClick(item, edcItemState, isEditState, edcSuffixState, isWideScreenState, showListDialogState)
