/*
 * Lets the user add, edit and delete LokasiModel records, each with a kode, nama and alamat,
 * through one form backed by a list. LokasiScreen loads the records from the lokasi repository and
 * holds all screen state in remembered MutableState holders. It passes those holders, not their
 * values, down to LokasiContent, LokasiListSection and lokasiItems, so any child writes straight
 * into the screen's state. A change to the search text or a reload of the list re-runs a
 * LaunchedEffect that rebuilds the filtered list, sorted by kode. Save and delete run as suspend
 * lambdas in the screen's coroutine scope, then clear the form and reload. On wide screens the
 * list sits beside the form; otherwise it opens in a bottom sheet.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.util.BackHandler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CustomInput
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.toProperCase
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.feature.help.HelpButton
import androidx.compose.material3.ExperimentalMaterial3Api

// Sets up the screen's remembered state, the data loading, search filtering and
// save/delete flows, and then lays out the top bar, the list sheet and the page content.
@Composable
fun LokasiScreen(
    onBack: () -> Unit
) {

    // Launches save, delete and snackbar coroutines from click and keyboard handlers; the
    // coroutines are tied to this composition.
    val scope = rememberCoroutineScope()
    // Kept as a State object so children read .value themselves and recompose when the width class
    // changes.
    val isWideScreenState = AppState.isWideScreenState()
    val isWideScreen by isWideScreenState
    // Shared by every message; showSnackbar suspends until the snackbar is dismissed, so callers
    // that must not wait launch it separately.
    val snackbarHostState = remember { SnackbarHostState() }
    // Set just before each showSnackbar call and read by LokasiToastSnackbarContent at render
    // time, so the colour follows the last level written rather than being stored per message.
    val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }
    var toastLevel by toastLevelState

    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current


    // Routes the platform back action to the same onBack callback used by the top bar and the
    // Escape key.
    BackHandler(onBack = { onBack() })

    // Read again on every composition, so a swapped repository is picked up on the next load or
    // save.
    val lokasiRepo = repositorySwitcher.lokasiRepository

    // Full unfiltered list; only loadData writes it. Delete also reads it for the last-record
    // check.
    var listLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    // Written only by the search effect below; the list UI reads it through the holder.
    val filteredLokasiState = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var filteredLokasi by filteredLokasiState

    val searchTextState = remember { mutableStateOf("") }
    var searchText by searchTextState
    // Current form contents; a fresh LokasiModel("", "") is the empty form and is written again
    // after save, delete and BATAL.
    val lokasiItemState = remember { mutableStateOf(LokasiModel("", "")) }
    var lokasiItem by lokasiItemState
    // True when the form holds an existing record; it decides id reuse, whether the tenant limit
    // is checked, delete availability and the button labels.
    val isEditState = remember { mutableStateOf(false) }
    var isEdit by isEditState

    // Set to true by the list button and the Q key in the Kode field; set to false by the close
    // button, sheet dismiss and row taps on narrow screens.
    val showListDialogState = remember { mutableStateOf(false) }
    var showListDialog by showListDialogState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    val showUpgradeDialogState = remember { mutableStateOf(false) }
    var showUpgradeDialog by showUpgradeDialogState
    // Null means no custom text; the upgrade dialog then falls back to its default message and
    // clears this again on close.
    val upgradeMessageState = remember { mutableStateOf<String?>(null) }
    var upgradeMessage by upgradeMessageState

    // skipPartiallyExpanded = true makes the sheet open fully expanded instead of stopping at half
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus targets for the Kode and Nama fields; Kode regains focus after save, delete and reset
    // when a hardware keyboard is present.
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Load the lokasi list from the repository
    val loadData = suspend {
        // On failure the error is only printed and listLokasi keeps its previous value, so the
        // list shows the last successful load, or stays empty on the first one.
        try {
             listLokasi = lokasiRepo.getLokasiList()
        } catch (e: Exception) {
            println("Error loading Lokasi: ${e.message}")
        }
    }

    // Search Logic
    LaunchedEffect(searchText, listLokasi) {
        // Keyed on both searchText and listLokasi, so typing and reloading both restart it.
        // Example: search "ps" against kode "PST" with nama "Pusat" and kode "CB2" with a null
        // nama keeps only PST; a null nama never matches. A blank or all-space search returns
        // every record sorted by kode.
        filteredLokasi = if (searchText.isBlank()) {
            listLokasi.sortedBy { it.kode }
        } else {
            listLokasi.filter {
                it.kode.contains(searchText, ignoreCase = true) ||
                        (it.nama?.contains(searchText, ignoreCase = true) == true)
            }.sortedBy { it.kode }
        }
    }

    // Checks run in order: a valid session, a non-blank kode, then the tenant limit for new
    // records, and only then the save; each failed check shows a warning and returns early.
    val saveLokasi: suspend () -> Unit = save@{
        try {
            // A null or empty userId stops the save before anything is written.
            val currentUserId = sessionManager.userId
            if (currentUserId.isNullOrEmpty()) {
                toastLevel = ToastLevel.Warning
                snackbarHostState.showSnackbar("Sesi tidak valid")
                return@save
            }

            // The kode is already upper-cased and stripped of spaces by updateKodeFromText, so a
            // kode typed as only spaces arrives here empty.
            if (lokasiItem.kode.isBlank()) {
                toastLevel = ToastLevel.Warning
                snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                return@save
            }

            // Tenant location limit: blok tambah lokasi (bukan edit) jika melebihi batas paket
            var canSave = true
            // Only new records are counted against the limit; editing does not change how many
            // records exist.
            if (!isEdit) {
                try {
                    val limits = TenantLimitService.getLimitsFromSession()
                    // Fetches the count from the repository at save time instead of using
                    // listLokasi. Example: with 3 stored records the check is made for 4.
                    val currentLocations = lokasiRepo.getLokasiList().size
                    // If the new count is outside the limit, the dialog opens and canSave goes
                    // false, so nothing is written.
                    if (!TenantLimitService.isWithinLocationsLimit(currentLocations + 1, limits)) {
                        toastLevel = ToastLevel.Warning
                        upgradeMessage = "Batas jumlah lokasi tercapai untuk paket Anda. ${TenantLimitService.describeLimits(limits)}"
                        showUpgradeDialog = true
                        canSave = false
                    }
                } catch (e: Exception) {
                    // If the limit lookup throws, only a message is printed and canSave stays
                    // true, so the save goes ahead.
                    println("Tenant location limit check failed: ${e.message}")
                }
            }

            if (canSave) {
                // A new record gets a random UUID; an edit keeps its id, so the repository
                // receives the existing id.
                val finalItem = lokasiItem.copy(
                    id = if (isEdit) lokasiItem.id else UUID.randomUUID().toString()
                )
                lokasiRepo.saveLokasi(finalItem)

                toastLevel = ToastLevel.Success
                // Launched separately so the form reset and reload below do not wait for the
                // snackbar to be dismissed.
                scope.launch { showLokasiSavedMessage(snackbarHostState, isEdit) }

                // Reset comes before the reload; the reload changes listLokasi, which re-runs the
                // search effect and refreshes the visible list.
                isEdit = false
                lokasiItem = LokasiModel("", "")
                loadData()

                // Desktop: Fokus balik ke Kode
                if (AppState.isHardwareKeyboardAvailable()) {
                    // Focus is only requested when AppState reports a hardware keyboard.
                    focusKode.requestFocus()
                }

            }
        } catch (e: Exception) {
            // Catches errors from the session read, the blank check and the repository save; this
            // snackbar is awaited inline, so saveLokasi does not finish until it is dismissed.
            toastLevel = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        }
    }

    // Runs only in edit mode, because only then does the form hold a stored record with an id.
    val deleteLokasi: suspend () -> Unit = delete@{
        if (!isEdit) return@delete

        // Keeps at least one record. The check uses the loaded list, not a fresh fetch: with one
        // loaded record, deletion is refused.
        if (listLokasi.size <= 1) {
            toastLevel = ToastLevel.Warning
            scope.launch {
                showDeleteBlockedSnackbar(snackbarHostState)
            }
            return@delete
        }

        try {
            // Deletes by the id of the record currently in the form.
            lokasiRepo.deleteLokasi(lokasiItem.id)
            toastLevel = ToastLevel.Success
            scope.launch { showLokasiDeletedSnackbar(snackbarHostState) }

            // Reset State
            isEdit = false
            lokasiItem = LokasiModel("", "")
            // As in save, the reload refreshes both the full and the filtered lists.
            loadData()

            // Fokus balik ke Kode
            if (AppState.isHardwareKeyboardAvailable()) {
                focusKode.requestFocus()
            }

        } catch (e: Exception) {
            // On failure the form stays in edit mode with the same record, so the user can try
            // again.
            toastLevel = ToastLevel.Danger
            scope.launch {
                showDeleteErrorSnackbar(snackbarHostState, e)
            }
        }
    }

    // Called after Next in the Kode field. When adding and the typed kode exactly equals a loaded
    // kode, it loads that record into the form and switches to edit mode, so typing an existing
    // kode edits it instead of creating a second one.
    val checkExisting = suspend {
        if (!isEdit && lokasiItem.kode.isNotBlank()) {
            // This is an exact, case-sensitive match; it works because typed codes are already
            // upper-cased without spaces.
            val existing = listLokasi.find { it.kode == lokasiItem.kode }
            if (existing != null) {
                lokasiItem = existing
                isEdit = true
            }
        }
    }

    // Keyed on Unit, so it runs once when the screen first enters composition: the initial load,
    // then focus on Kode.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) {
            focusKode.requestFocus()
        }
    }

    // May be null; only the upgrade dialog uses it, to open SettingScreen.
    val navigator = LocalNavigator.current

    // Dialog Pilihan (Bottom Sheet)
    if (showListDialog) {
        // The sheet is composed only while showListDialog is true, so visible is always true here;
        // dismissing sets the flag false, which removes it.
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { showListDialog = false },
            sheetState = sheetState,
        ) {
            // Gets the same state holders as the main content, so a double-tap in the sheet fills
            // the form directly.
            LokasiDialogContent(
                showListDialog = showListDialogState,
                isWideScreen = isWideScreenState,
                searchText = searchTextState,
                filteredLokasi = filteredLokasiState,
                lokasiItem = lokasiItemState,
                isEdit = isEditState
            )
        }
    }

    // Top Bar with Desktop ESC/Back key handling
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.Escape || keyEvent.key == Key.Back)
                ) {
                    // Handles only KeyDown of Escape or Back that no focused child consumed; it
                    // calls onBack and consumes the event. Every other key returns false and
                    // passes on.
                    onBack()
                    true
                } else {
                    false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The action slot shows the help button for the lokasi topic.
        CommonTopAppBar(
            title = "Data Lokasi",
            subtitle = "Kelola Cabang/Outlet",
            onBack = onBack,
            actions = { LokasiTopBarActions() }
        )

        CommonSurfaceCard(
            modifier = Modifier.fillMaxSize(),
        ){
            // All state goes down as holders so this content can both read and write it.
            LokasiContent(
                snackbarHostState = snackbarHostState,
                navigator = navigator,
                isWideScreen = isWideScreenState,
                focusKode = focusKode,
                scope = scope,
                checkExisting = checkExisting,
                focusNama = focusNama,
                saveLokasi = saveLokasi,
                deleteLokasi = deleteLokasi,
                isEdit = isEditState,
                lokasiItem = lokasiItemState,
                showListDialog = showListDialogState,
                showDeleteConfirm = showDeleteConfirmState,
                searchText = searchTextState,
                filteredLokasi = filteredLokasiState,
                toastLevel = toastLevelState,
                showUpgradeDialog = showUpgradeDialogState,
                upgradeMessage = upgradeMessageState
            )
        }

    }

}

/* --- Accessors for the screen's delegated Compose state values --- */

internal fun isWideScreenValue(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

/**
 * Each accessor only reads or writes .value of the holder it receives.
 */
private fun toastLevelValue(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value
private fun setToastLevelValue(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }
private fun listLokasiValue(listLokasi: MutableState<List<LokasiModel>>): List<LokasiModel> = listLokasi.value
private fun setListLokasiValue(listLokasi: MutableState<List<LokasiModel>>, list: List<LokasiModel>) { listLokasi.value = list }
private fun filteredLokasiValue(filteredLokasi: MutableState<List<LokasiModel>>): List<LokasiModel> = filteredLokasi.value
private fun setFilteredLokasiValue(filteredLokasi: MutableState<List<LokasiModel>>, list: List<LokasiModel>) { filteredLokasi.value = list }
private fun searchTextValue(searchText: MutableState<String>): String = searchText.value
private fun setSearchTextValue(searchText: MutableState<String>, s: String) { searchText.value = s }
private fun lokasiItemValue(lokasiItem: MutableState<LokasiModel>): LokasiModel = lokasiItem.value
/**
 * Used by the update helpers and resetLokasiForm to replace the form item as a whole, as a new
 * copy, instead of changing fields in place.
 */
internal fun setLokasiItemValue(lokasiItem: MutableState<LokasiModel>, model: LokasiModel) { lokasiItem.value = model }
internal fun isEditValue(isEdit: MutableState<Boolean>): Boolean = isEdit.value
internal fun setIsEditValue(isEdit: MutableState<Boolean>, z: Boolean) { isEdit.value = z }
private fun showListDialogValue(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value
internal fun setShowListDialogValue(showListDialog: MutableState<Boolean>, z: Boolean) { showListDialog.value = z }
private fun showDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value
private fun setShowDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>, z: Boolean) { showDeleteConfirm.value = z }
private fun showUpgradeDialogValue(showUpgradeDialog: MutableState<Boolean>): Boolean = showUpgradeDialog.value
private fun setShowUpgradeDialogValue(showUpgradeDialog: MutableState<Boolean>, z: Boolean) { showUpgradeDialog.value = z }
private fun upgradeMessageValue(upgradeMessage: MutableState<String>): String = upgradeMessage.value
private fun setUpgradeMessageValue(upgradeMessage: MutableState<String>, s: String) { upgradeMessage.value = s }

/**
 * Shared list view: it sits beside the form on wide screens and inside the bottom sheet otherwise,
 * always working on the same state holders.
 */
@Composable
private fun LokasiListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    lokasiItem: MutableState<LokasiModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // Search bar
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each keystroke writes searchText, which restarts the search effect in LokasiScreen.
            CustomInput(
                value = searchText.value,
                onValueChange = { setSearchText(searchText, it) },
                label = "Cari Daftar Lokasi",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Kode atau nama...",
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                contentDescription = "Cari lokasi berdasarkan kode atau nama"
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Table Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 8.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The header columns use width weights 1 and 2, plus a fixed 48dp column for Aksi.
            Text(
                text = "Kode",
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Nama",
                modifier = Modifier.weight(2f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Aksi",
                modifier = Modifier.width(48.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        // Separates the header from the rows; each row adds its own divider above it.
        HorizontalDivider()

        // Scrollable List
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // Row content comes from lokasiItems, which also adds the empty-list message.
            lokasiItems(
                filteredLokasi = filteredLokasi,
                isWideScreen = isWideScreen,
                lokasiItem = lokasiItem,
                isEdit = isEdit,
                showListDialog = showListDialog
            )
        }
    }
}

/**
 * Body of the list sheet. The close button sets showListDialog false, and LokasiScreen then stops
 * composing the sheet.
 */
@Composable
private fun ColumnScope.LokasiDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    lokasiItem: MutableState<LokasiModel>,
    isEdit: MutableState<Boolean>
) {
    // Padding is applied here, around the header and the list together.
    Column(modifier = Modifier.padding(16.dp)) {
        // Header with close button
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Daftar Lokasi",
                style = MaterialTheme.typography.titleLarge
            )
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = {
                    writeShowListDialog(showListDialog, false)
                },
                tooltip = "Tutup",
                contentDescription = "Tutup dialog daftar lokasi"
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Content
        LokasiListSection(
            isWideScreen = isWideScreen,
            searchText = searchText,
            filteredLokasi = filteredLokasi,
            lokasiItem = lokasiItem,
            isEdit = isEdit,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Next action of the Kode field: it launches the existing-kode lookup and moves focus to Nama. The
 * lookup runs in a launched coroutine, so focus moves without waiting for it.
 */
private fun handleNamaDone(
    scope: CoroutineScope,
    focusNama: FocusRequester,
    checkExisting: suspend () -> Unit,
    keyboardScope: KeyboardActionScope
) {
    scope.launch { checkExisting() }
    focusNama.requestFocus()
}

/**
 * Runs on every keystroke, so the whole nama is passed through toProperCase each time and the form
 * item is replaced with the result.
 */
private fun updateNamaFromText(lokasiItem: MutableState<LokasiModel>, text: String) {
    setLokasiItemValue(lokasiItem, lokasiItemValue(lokasiItem).copy(nama = text.toProperCase()))
}

/**
 * Done on either the Nama or the Alamat field saves the form the same way the save button does.
 */
private fun handleSaveDone(
    scope: CoroutineScope,
    saveLokasi: suspend () -> Unit,
    keyboardScope: KeyboardActionScope
) {
    // Launched because keyboard actions are not suspend functions.
    scope.launch { saveLokasi() }
}

/**
 * Same per-keystroke toProperCase rewrite as for nama, applied to alamat.
 */
private fun updateAlamatFromText(lokasiItem: MutableState<LokasiModel>, text: String) {
    setLokasiItemValue(lokasiItem, lokasiItemValue(lokasiItem).copy(alamat = text.toProperCase()))
}

/**
 * BATAL action: leaves edit mode and empties the form. It does not reload the list or change the
 * search text.
 */
private fun resetLokasiForm(
    focusKode: FocusRequester,
    isEdit: MutableState<Boolean>,
    lokasiItem: MutableState<LokasiModel>
) {
    writeIsEdit(isEdit, false)
    setLokasiItemValue(lokasiItem, LokasiModel("", ""))
    if (AppState.isHardwareKeyboardAvailable()) {
        focusKode.requestFocus()
    }
}

/**
 * Reads the shared toast level when the snackbar renders, not when the message was queued.
 */
@Composable
private fun LokasiToastSnackbarContent(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    CustomToastSnackbar(data = data, level = toastLevelValue(toastLevel))
}

// Main content of the location screen: the form with its action buttons, the list
// section on wide screens, the snackbar host and the delete and upgrade dialogs.
@Composable
private fun LokasiContent(
    snackbarHostState: SnackbarHostState,
    navigator: Navigator?,
    isWideScreen: State<Boolean>,
    focusKode: FocusRequester,
    scope: CoroutineScope,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    saveLokasi: suspend () -> Unit,
    deleteLokasi: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    lokasiItem: MutableState<LokasiModel>,
    showListDialog: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    toastLevel: MutableState<ToastLevel>,
    showUpgradeDialog: MutableState<Boolean>,
    upgradeMessage: MutableState<String?>,
) {
    // A Box so the snackbar host and the upgrade dialog sit over the form and list.
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
        ) {
            // The form column scrolls on its own, so the buttons stay reachable on short screens.
            val scrollState = rememberScrollState()
            // Weight 0.4 against the list's 0.6 gives a 40/60 split on wide screens; on narrow
            // screens the form takes the whole row.
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen.value) 0.4f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState),
            ) {
                // The heading follows isEdit: "Edit Lokasi" in edit mode, "Tambah Lokasi Baru"
                // otherwise.
                Text(
                    text = if (isEdit.value) "Edit Lokasi" else "Tambah Lokasi Baru",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp),
                )

                // The Kode field normalises input as it is typed. Its key handler is remembered
                // once, so the same instance is kept across recompositions.
                CustomInput(
                    value = lokasiItem.value.kode,
                    onValueChange = { updateKodeFromText(lokasiItem, it) },
                    label = "Kode",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusKode)
                        .onKeyEvent(remember { lokasiKeyHandler(showListDialog) }),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onNext = { handleNamaDone(scope, focusNama, checkExisting, this) },
                    ),
                    placeholder = "Kode unik lokasi",
                )

                Spacer(modifier = Modifier.height(8.dp))

                // A null nama shows as an empty field.
                CustomInput(
                    value = lokasiItem.value.nama ?: "",
                    onValueChange = { updateNamaFromText(lokasiItem, it) },
                    label = "Nama Lokasi",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { handleSaveDone(scope, saveLokasi, this) },
                    ),
                    placeholder = "Nama lokasi atau cabang",
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Alamat is optional; a null value shows as empty.
                CustomInput(
                    value = lokasiItem.value.alamat ?: "",
                    onValueChange = { updateAlamatFromText(lokasiItem, it) },
                    label = "Alamat",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { handleSaveDone(scope, saveLokasi, this) },
                    ),
                    placeholder = "Alamat lokasi (opsional)",
                )

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One button for both modes: it reads "UPDATE" with an edit icon when isEdit
                    // is true and "SIMPAN" otherwise; saveLokasi picks add or update from isEdit.
                    CustomButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveLokasi() } },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        contentDescription = "Simpan data lokasi ke database",
                    )
                    // Clears the form through resetLokasiForm without saving.
                    CustomButton(
                        text = "BATAL",
                        onClick = { resetLokasiForm(focusKode, isEdit, lokasiItem) },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        containerColor = MaterialTheme.colorScheme.error,
                        contentDescription = "Batalkan dan reset form",
                    )
                }

                // Delete appears only in edit mode and goes through a confirmation dialog.
                if (isEdit.value) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CustomButton(
                        text = "HAPUS",
                        onClick = { showDeleteConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        containerColor = MaterialTheme.colorScheme.error,
                        contentDescription = "Hapus data lokasi dari database",
                    )
                }

                // On confirm, the delete is launched and the dialog closes right away without
                // waiting for the result.
                if (showDeleteConfirm.value) {
                    CustomDialog(
                        title = "Hapus Lokasi?",
                        message = "Yakin ingin menghapus lokasi ini?",
                        onConfirm = {
                            scope.launch { deleteLokasi() }
                            showDeleteConfirm.value = false
                        },
                        onDismiss = { showDeleteConfirm.value = false },
                        confirmText = "HAPUS",
                        dismissText = "BATAL",
                        buttonCount = 2,
                        dialogType = DialogType.QUESTION,
                    )
                }

                // Narrow screens have no side list, so this button opens the list sheet.
                if (!isWideScreen.value) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CustomButton(
                        text = "DAFTAR LOKASI",
                        onClick = { showListDialog.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.AutoMirrored.Filled.List,
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentDescription = "Tampilkan daftar semua lokasi",
                    )
                }
            }

            // On wide screens the list is laid out beside the form, so no sheet is needed.
            if (isWideScreen.value) {
                Spacer(modifier = Modifier.width(32.dp))
                LokasiListSection(
                    isWideScreen,
                    searchText,
                    filteredLokasi,
                    lokasiItem,
                    isEdit,
                    showListDialog,
                    Modifier
                        .weight(0.6f)
                        .fillMaxHeight(),
                )
            }
        }

        // Placed at the bottom centre of the Box, over the content; the toast level decides its
        // styling.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
        ) { data ->
            LokasiToastSnackbarContent(toastLevel, data)
        }

        // Shown when adding a record would exceed the tenant limit. Confirm opens SettingScreen if
        // a navigator exists and ignores any exception from the push; all three buttons hide the
        // dialog and clear the message.
        if (showUpgradeDialog.value) {
            CustomDialog(
                title = "Batas Paket Tercapai",
                message = upgradeMessage.value ?: "Batas paket tercapai untuk paket Anda.",
                onConfirm = {
                    try {
                        if (navigator != null) {
                            navigator.push(SettingScreen())
                        }
                    } catch (e: Exception) {
                    }
                    showUpgradeDialog.value = false
                    upgradeMessage.value = null
                },
                onDismiss = {
                    showUpgradeDialog.value = false
                    upgradeMessage.value = null
                },
                onAnotherAction = {
                    showUpgradeDialog.value = false
                    upgradeMessage.value = null
                },
                confirmText = "Upgrade",
                dismissText = "Tutup",
                anotherButtonTitle = "Batal",
            )
        }
    }
}

/**
 * A single tap and a double tap do different things: only the double tap loads the record into the
 * form (see lokasiItems).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LokasiListRow(
    item: LokasiModel,
    state: LokasiRowState,
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
) = ListItem(
    modifier = Modifier
        .fillMaxWidth()
        .combinedClickable(
            onClick = { onTap() },
            onDoubleClick = { onDoubleTap() },
        ),
    headlineContent = {
        Text(
            text = item.nama ?: "-",
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = state.contentColor,
        )
    },
    supportingContent = {
        Column {
            // The kode goes under the nama as secondary text in the small body style.
            Text(
                text = "Kode: ${item.kode}",
                color = state.secondaryTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    },
    colors = ListItemDefaults.colors(
        containerColor = state.background,
        headlineColor = state.contentColor,
        supportingColor = state.secondaryTextColor,
    ),
)

/**
 * Colours for one row, computed in lokasiItems from whether that row is the record in the form.
 */
private data class LokasiRowState(
    val isSelected: Boolean,
    val background: Color,
    val contentColor: Color,
    val secondaryTextColor: Color,
)

/**
 * Shown as the only list entry when nothing matches or nothing is loaded.
 */
@Composable
private fun EmptyLokasiMessage() =
    Text(
        text = "Belum ada lokasi",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
    )

/**
 * Only KeyDown of Q is consumed, opening the list; any other key or event type returns false and
 * passes on normally.
 */
private fun lokasiKeyHandler(showListDialog: MutableState<Boolean>): (KeyEvent) -> Boolean =
    { event ->
        if (event.type != KeyEventType.KeyDown || event.key != Key.Q) {
            false
        } else {
            showListDialog.value = true
            true
        }
    }

// Rows of the location list, followed by a placeholder entry when the list is empty.
private fun LazyListScope.lokasiItems(
    filteredLokasi: MutableState<List<LokasiModel>>,
    isWideScreen: State<Boolean>,
    lokasiItem: MutableState<LokasiModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
) {
    // A row is highlighted when its id equals the id of the form item. Example: after a
    // double-tap, that row uses the primaryContainer background until the form is cleared.
    items(filteredLokasi.value) { item ->
        val isSelected = lokasiItem.value.id == item.id
        val state = LokasiRowState(
            isSelected = isSelected,
            background = if (isSelected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
            contentColor = if (isSelected) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            secondaryTextColor = if (isSelected) {
                MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f)
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // A divider goes above every row, including the first, just under the header divider.
        HorizontalDivider()
        LokasiListRow(
            item = item,
            state = state,
            onTap = { if (!isWideScreen.value) showListDialog.value = false },
            onDoubleTap = {
                lokasiItem.value = item
                isEdit.value = true
                if (!isWideScreen.value) showListDialog.value = false
            },
        )
    }
    // Added after the rows, so it appears only when the filtered list is empty, whether from no
    // data or from a search with no match.
    if (filteredLokasi.value.isEmpty()) {
        item {
            EmptyLokasiMessage()
        }
    }
}

/**
 * The only writer of searchText used by the list search field.
 */
private fun setSearchText(
    searchText: MutableState<String>,
    value: String,
) {
    searchText.value = value
}

/**
 * The top bar action: a help button for the "Lokasi" keyword.
 */
@Composable
private fun LokasiTopBarActions() {
    HelpButton(keyword = "Lokasi")
}

/**
 * Runs on every keystroke; because of this normalisation, checkExisting and the search always see
 * the cleaned kode.
 */
private fun updateKodeFromText(lokasiItem: MutableState<LokasiModel>, text: String) {
    // Codes are kept upper case and without spaces, e.g. "tk 2" becomes "TK2".
    setLokasiItemValue(lokasiItem, lokasiItemValue(lokasiItem).copy(kode = text.uppercase().replace(" ", "")))
}

/**
 * The text depends on the isEdit value the caller passes; the call suspends until the snackbar is
 * dismissed.
 */
private suspend fun showLokasiSavedMessage(snackbarHostState: SnackbarHostState, isEdit: Boolean) {
    snackbarHostState.showSnackbar(if (isEdit) "Data lokasi diperbarui" else "Data lokasi tersimpan")
}

/**
 * Shown when a delete would remove the last loaded record.
 */
private suspend fun showDeleteBlockedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Lokasi terakhir tidak bisa dihapus. Minimal harus ada 1 lokasi.")
}

private suspend fun showLokasiDeletedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Data lokasi dihapus")
}

/**
 * Puts the exception message into the text; a null message shows as "null".
 */
private suspend fun showDeleteErrorSnackbar(snackbarHostState: SnackbarHostState, e: Exception) {
    snackbarHostState.showSnackbar("Error Delete: ${e.message}")
}
