/*
 * Runs the screen for keeping cost types (biaya): a form builds each new code from a chosen CoA
 * expense header plus a typed suffix, and a searchable list sits beside the form on wide screens
 * or in a sheet on narrow ones. All state lives in remembered MutableStates inside BiayaScreen.
 * These are passed as state objects into BiayaListSection and the two row action classes, which
 * write into the same states the form reads. Loading fetches the costs, the CoA groups and the
 * headers, and loadBiayaHeaders keeps the expense headers. headerOf splits a saved code back into
 * header and suffix. Save and delete go through the repository, then reset the form and reload,
 * which re-filters the list.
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
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.HeaderModel
import snr.keikopos.util.BackHandler

/**
 * The cost types (biaya) used by the operating-cost and purchase entries, e.g. ongkir or packing.
 * A code is a CoA expense header code followed by a suffix (header "6100" + "01" = "610001"),
 * so costs group under their header in the reports. With no expense header in the CoA the whole
 * code is typed.
 */
@Composable
fun BiayaScreen(onBack: () -> Unit) {
    // The scope launches save and delete from click handlers. It also launches success snackbars,
    // so the reload after a save does not wait for the snackbar to be dismissed.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // One shared level styles every snackbar and is read when the snackbar is drawn, so each path
    // sets it just before calling showSnackbar.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val repositorySwitcher = LocalRepositorySwitcher.current
    val isWideScreen = AppState.isWideScreenState()

    BackHandler(onBack = { onBack() })

    val biayaRepo = repositorySwitcher.biayaRepository

    // The full list from the repository. The list UI never reads it directly, only the filtered
    // copy.
    val listBiaya = remember { mutableStateOf(emptyList<BiayaModel>()) }
    // Written only by the search effect below. It is a filtered and sorted view of listBiaya.
    val filteredBiaya = remember { mutableStateOf(emptyList<BiayaModel>()) }
    val biayaHeaders = remember { mutableStateOf(emptyList<HeaderModel>()) }
    // In new mode this is the header whose kode prefixes the typed suffix. It stays null while no
    // headers are loaded, and then the code is only the suffix.
    val selectedHeader = remember { mutableStateOf<HeaderModel?>(null) }
    // Only the part after the header kode. In edit mode the full kode comes from biayaItem
    // instead.
    val kodeSuffix = remember { mutableStateOf("") }
    val searchText = remember { mutableStateOf("") }
    // Holds the typed nama in new mode as well. Its kode only matters while isEdit is true.
    val biayaItem = remember { mutableStateOf(BiayaModel()) }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    val focusSuffix = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Reads the costs, then a map from group id to categoryId and the header list, each from the
    // first emission of the CoA flows. If a group id repeats, toMap keeps the last pair. Any
    // exception is only printed, so the states keep their earlier values. If the headers fail
    // after the costs loaded, the list is fresh but the headers are stale.
    val loadData: suspend () -> Unit = {
        try {
            listBiaya.value = biayaRepo.getBiayaList()
            biayaHeaders.value = loadBiayaHeaders(repositorySwitcher.coARepository.getAllGroups().first().map { it.id to it.categoryId }.toMap(),
                repositorySwitcher.coARepository.getAllHeaders().first())
            // Set only when empty, so a reload after a save keeps the user's header. The default
            // is the lowest header kode because loadBiayaHeaders sorts by kode.
            if (selectedHeader.value == null) selectedHeader.value = biayaHeaders.value.firstOrNull()
        } catch (e: Exception) {
            println("Error loading Biaya: ${e.message}")
        }
    }

    // Re-runs when the query or the loaded list changes, and a blank query keeps every row.
    // Sorting is by string, so "610010" comes before "61002".
    LaunchedEffect(searchText.value, listBiaya.value) {
        val q = searchText.value.trim()
        filteredBiaya.value = listBiaya.value.filter {
            // A null nama never matches a non-empty query, but its kode still can.
            q.isEmpty() || it.kode.contains(q, ignoreCase = true) || it.nama?.contains(q, ignoreCase = true) == true
        }.sortedBy { it.kode }
    }

    // A loaded biaya shows its header and suffix (the edit button only sets the item).
    LaunchedEffect(biayaItem.value.kode, isEdit.value, biayaHeaders.value) {
        // This also runs when the headers arrive after an item was chosen, so the split is
        // recomputed. With headers "61" and "6100", kode "610001" gives header 6100 and suffix
        // "01". If no header matches, the header is null and removePrefix("") leaves the whole
        // kode as the suffix.
        if (isEdit.value) {
            val header = headerOf(biayaItem.value.kode, biayaHeaders.value)
            selectedHeader.value = header
            kodeSuffix.value = biayaItem.value.kode.removePrefix(header?.kode.orEmpty())
        }
    }

    // Leaves selectedHeader and searchText untouched, so the next new entry starts under the last
    // header used.
    val resetForm: () -> Unit = {
        isEdit.value = false
        biayaItem.value = BiayaModel()
        kodeSuffix.value = ""
        if (AppState.isHardwareKeyboardAvailable()) focusSuffix.requestFocus()
    }

    // A new code is the header kode plus the trimmed suffix, e.g. "6100" + "01" = "610001". An
    // edit keeps the stored kode unchanged.
    val saveBiaya: suspend () -> Unit = save@{
        val kode = if (isEdit.value) biayaItem.value.kode else selectedHeader.value?.kode.orEmpty() + kodeSuffix.value.trim()
        val nama = biayaItem.value.nama?.trim().orEmpty()
        // showSnackbar suspends until the snackbar is dismissed or times out, so a failed check
        // holds saveBiaya until then.
        val warn: suspend (String) -> Unit = {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar(it)
        }
        when {
            // Checks run in order and stop at the first failure. The duplicate check looks only at
            // the loaded list and only in new mode. An edit is saved under its unchanged kode.
            !isEdit.value && kodeSuffix.value.isBlank() -> return@save warn("Kode tidak boleh kosong")
            nama.isBlank() -> return@save warn("Nama tidak boleh kosong")
            !isEdit.value && listBiaya.value.any { it.kode == kode } -> return@save warn("Kode $kode sudah ada")
        }
        try {
            // Only kode and nama are carried into the saved model.
            biayaRepo.saveBiaya(BiayaModel(kode = kode, nama = nama))
            toastLevel.value = ToastLevel.Success
            // Captured before resetForm clears isEdit, so the launched snackbar still picks the
            // right message.
            val wasEdit = isEdit.value
            scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "Data biaya diperbarui" else "Data biaya tersimpan") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            // On failure the form is not reset, so the user can retry with the same input.
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        }
    }

    val deleteBiaya: suspend () -> Unit = delete@{
        // Nothing is deleted unless an existing item is loaded into the form.
        if (!isEdit.value) return@delete
        try {
            biayaRepo.deleteBiaya(biayaItem.value.kode)
            toastLevel.value = ToastLevel.Success
            scope.launch { snackbarHostState.showSnackbar("Data biaya dihapus") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            // Launched, unlike the save error, so deleteBiaya returns without waiting for the
            // snackbar. The form keeps the item.
            scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
        }
    }

    LaunchedEffect(Unit) {
        // Focus first: the CoA flows resume on another thread.
        if (AppState.isHardwareKeyboardAvailable()) focusSuffix.requestFocus()
        // Runs once when the screen enters composition.
        loadData()
    }

    // Created outside the if, so the same sheet state is reused each time the list sheet opens.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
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
                    Text("Daftar Biaya", style = MaterialTheme.typography.titleLarge)
                    CustomIconButton(
                        icon = Icons.Default.Cancel,
                        onClick = { showListDialog.value = false },
                        contentDescription = "Tutup dialog daftar biaya",
                        tooltip = "Tutup"
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Gets the same states as the wide panel, so picking a row in the sheet fills the
                // same form.
                BiayaListSection(
                    isWideScreen, searchText, filteredBiaya, biayaItem, isEdit, biayaHeaders, selectedHeader, kodeSuffix,
                    showListDialog, Modifier.fillMaxSize()
                )
            }
        }
    }

    // A key-down of Escape or Back anywhere inside this column leaves the screen, and returning
    // true consumes the event. Other keys pass on.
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
            title = "Data Biaya",
            subtitle = "Kelola jenis biaya tambahan",
            onBack = onBack,
            actions = { HelpButton(keyword = "Biaya") }
        )
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // On wide screens the form takes 0.4 of the row and the list takes 0.6. On
                    // narrow screens the form takes the whole row.
                    Column(
                        modifier = Modifier
                            .weight(if (isWideScreen.value) 0.4f else 1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        Text(
                            text = if (isEdit.value) "Edit Biaya" else "Tambah Biaya Baru",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )
                        // Hidden in edit mode, because the header there is fixed by the saved
                        // kode. Also hidden while no headers are loaded.
                        if (biayaHeaders.value.isNotEmpty() && !isEdit.value) {
                            val headerLabels = biayaHeaders.value.map { "${it.kode} - ${it.nama}" }
                            CustomExposedDropdown(
                                value = selectedHeader.value?.let { "${it.kode} - ${it.nama}" } ?: "",
                                label = "Header Akun",
                                options = headerLabels,
                                onValueChange = { label -> selectedHeader.value = biayaHeaders.value.getOrNull(headerLabels.indexOf(label)) },
                                modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // A saved kode is the key of the row, so it is not edited.
                        CustomInput(
                            value = if (isEdit.value) biayaItem.value.kode else kodeSuffix.value,
                            onValueChange = { text -> kodeSuffix.value = text.uppercase().filter { !it.isWhitespace() } },
                            label = "Kode",
                            modifier = Modifier.fillMaxWidth().focusRequester(focusSuffix),
                            readOnly = isEdit.value,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { focusNama.requestFocus() }),
                            placeholder = selectedHeader.value?.let { "Akhiran setelah ${it.kode}, contoh: 01" } ?: "Kode unik biaya",
                            leadingIcon = selectedHeader.value?.takeIf { !isEdit.value }?.let { header ->
                                { Text(header.kode, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            },
                            trailingIcon = if (!isWideScreen.value) {
                                {
                                    CustomIconButton(
                                        icon = Icons.Default.Search,
                                        onClick = { showListDialog.value = true },
                                        contentDescription = "Cari biaya",
                                        tooltip = "Cari"
                                    )
                                }
                            } else null
                        )
                        Spacer(Modifier.height(8.dp))
                        CustomInput(
                            value = biayaItem.value.nama ?: "",
                            onValueChange = { biayaItem.value = biayaItem.value.copy(nama = it.toProperCase()) },
                            label = "Nama Biaya",
                            modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { scope.launch { saveBiaya() } }),
                            placeholder = "Contoh: Ongkir"
                        )
                        Spacer(Modifier.height(24.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomButton(
                                text = if (isEdit.value) "UPDATE" else "SIMPAN",
                                onClick = { scope.launch { saveBiaya() } },
                                modifier = Modifier.weight(1f),
                                icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                                contentDescription = "Simpan data biaya ke database"
                            )
                            // BATAL resets without asking. A chosen header and the search text
                            // remain.
                            CustomButton(
                                text = "BATAL",
                                onClick = resetForm,
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Cancel,
                                containerColor = MaterialTheme.colorScheme.error,
                                contentDescription = "Batalkan dan reset form"
                            )
                        }
                        if (isEdit.value) {
                            Spacer(Modifier.height(8.dp))
                            // Only opens the confirmation dialog. The delete runs after the user
                            // confirms.
                            CustomButton(
                                text = "HAPUS",
                                onClick = { showDeleteConfirm.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Default.Delete,
                                containerColor = MaterialTheme.colorScheme.error,
                                contentDescription = "Hapus data biaya dari database"
                            )
                        }
                        if (!isWideScreen.value) {
                            Spacer(Modifier.height(16.dp))
                            CustomButton(
                                text = "DAFTAR BIAYA",
                                onClick = { showListDialog.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.AutoMirrored.Filled.List,
                                containerColor = MaterialTheme.colorScheme.secondary,
                                contentDescription = "Tampilkan daftar semua biaya"
                            )
                        }
                    }
                    // On wide screens the list stays visible beside the form, so no sheet is
                    // needed.
                    if (isWideScreen.value) {
                        Spacer(Modifier.width(32.dp))
                        BiayaListSection(
                            isWideScreen, searchText, filteredBiaya, biayaItem, isEdit, biayaHeaders, selectedHeader, kodeSuffix,
                            showListDialog, Modifier.weight(0.6f).fillMaxHeight()
                        )
                    }
                }
                // Placed in the Box so it overlays the bottom of the card instead of taking layout
                // space.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                ) { data -> CustomToastSnackbar(data, toastLevel.value) }
            }
        }
    }

    // The dialog closes at once while deleteBiaya runs in the scope. The message reads biayaItem,
    // which the user can still change before confirming.
    if (showDeleteConfirm.value) {
        CustomDialog(
            title = "Hapus Biaya?",
            message = "Yakin ingin menghapus biaya ${biayaItem.value.kode} ${biayaItem.value.nama ?: ""}?",
            onConfirm = {
                scope.launch { deleteBiaya() }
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

// Expense headers of the CoA: groups of category 5 (HPP) or higher, or a header named BIAYA or
// BEBAN. With neither, every header may hold a cost.
private fun loadBiayaHeaders(groupCategory: Map<Int, Int>, headers: List<HeaderModel>): List<HeaderModel> {
    // A header whose group is missing from the map counts as category 0, so it passes only by its
    // name. A category-4 header named "BEBAN GAJI" passes by name.
    val expense = headers.filter { h ->
        (groupCategory[h.groupId] ?: 0) >= 5 ||
            h.nama.contains("BIAYA", ignoreCase = true) || h.nama.contains("BEBAN", ignoreCase = true)
    }
    // Falls back to every header when none qualify. Sorting by kode fixes both the dropdown order
    // and the default selection.
    return expense.ifEmpty { headers }.sortedBy { it.kode }
}

// The header whose code starts the kode; the longest match wins ("61" and "6101" -> "6101").
private fun headerOf(kode: String, headers: List<HeaderModel>): HeaderModel? =
    headers.filter { it.kode.isNotEmpty() && kode.startsWith(it.kode) && kode.length > it.kode.length }
        .maxByOrNull { it.kode.length }

/**
 * Takes state objects rather than values so the rows can write back into the form's states. Both
 * the wide panel and the narrow sheet use it with the same arguments.
 */
@Composable
private fun BiayaListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredBiaya: MutableState<List<BiayaModel>>,
    biayaItem: MutableState<BiayaModel>,
    isEdit: MutableState<Boolean>,
    biayaHeaders: MutableState<List<HeaderModel>>,
    selectedHeader: MutableState<HeaderModel?>,
    kodeSuffix: MutableState<String>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        CustomInput(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            label = "Cari Daftar Biaya",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Kode atau nama...",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        Spacer(Modifier.height(16.dp))
        // Same weights as BiayaListItem: 1 : 2 and the 38dp edit button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Kode", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("Nama", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(2f))
            Text("Aksi", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(38.dp), textAlign = TextAlign.Center)
        }
        HorizontalDivider()
        val data = filteredBiaya.value
        // Built once per composition from the current filtered list, then called per index with
        // the LazyItemScope.
        val rowContent = BiayaListItem(data, isWideScreen, biayaItem, isEdit, biayaHeaders, selectedHeader, kodeSuffix, showListDialog)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // LazyColumn keys must be unique, so the list relies on each kode appearing once.
            items(count = data.size, key = { data[it].kode }) { index -> rowContent(this, index) }
            // The placeholder shows both when nothing is stored and when the search matches
            // nothing.
            if (data.isEmpty()) {
                item {
                    Text(
                        "Belum ada biaya",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(24.dp)
                    )
                }
            }
        }
    }
}

/** Row click: loads the biaya with its header and suffix; narrow screens close the list sheet. */
class BiayaItemClickAction(
    private val item: BiayaModel,
    private val biayaItem: MutableState<BiayaModel>,
    private val isEdit: MutableState<Boolean>,
    private val biayaHeaders: MutableState<List<HeaderModel>>,
    private val selectedHeader: MutableState<HeaderModel?>,
    private val kodeSuffix: MutableState<String>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Splits the code here as well as in the screen's effect. Both use headerOf on the same
     * headers, so they agree: "610001" under header 6100 leaves suffix "01".
     */
    override fun invoke() {
        val header = headerOf(item.kode, biayaHeaders.value)
        selectedHeader.value = header
        kodeSuffix.value = item.kode.removePrefix(header?.kode.orEmpty())
        // Delegates the rest (item, edit flag, sheet closing) to the edit action, so both row
        // actions end in the same state.
        BiayaItemEditAction(item, biayaItem, isEdit, isWideScreen, showListDialog)()
    }
}

/** Edit button of a row: loads the biaya for editing (the screen splits its code). */
class BiayaItemEditAction(
    private val item: BiayaModel,
    private val biayaItem: MutableState<BiayaModel>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Sets the item before the edit flag. The screen's effect keyed on both then derives the
     * header and suffix.
     */
    override fun invoke() {
        biayaItem.value = item
        isEdit.value = true
        // Wide screens keep the list open beside the form. Narrow screens close the sheet to
        // reveal the form.
        if (!isWideScreen.value) showListDialog.value = false
    }
}
