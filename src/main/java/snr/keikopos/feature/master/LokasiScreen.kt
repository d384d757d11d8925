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

// Sets up the screen's remembered state, the data loading, search filtering and
// save/delete flows, and then lays out the top bar, the list sheet and the page content.
@Composable
fun LokasiScreen(
    onBack: () -> Unit
) {

    val scope = rememberCoroutineScope()
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember  { mutableStateOf(ToastLevel.Info) }

    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current


    BackHandler(onBack = { onBack() })

    val lokasiRepo = repositorySwitcher.lokasiRepository

    var listLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var filteredLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }

    var searchText by remember { mutableStateOf("") }
    var lokasiItem by remember { mutableStateOf(LokasiModel("", "")) }
    var isEdit by remember { mutableStateOf(false) }

    var showListDialog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeMessage by remember { mutableStateOf<String?>(null) }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Load the lokasi list from the repository
    val loadData = suspend {
        try {
             listLokasi = lokasiRepo.getLokasiList()
        } catch (e: Exception) {
            // A failed load leaves the previous list in place instead of clearing it.
            println("Error loading Lokasi: ${e.message}")
        }
    }

    // Search Logic
    LaunchedEffect(searchText, listLokasi) {
        // Runs again whenever the query or the loaded list changes; a blank query shows every
        // lokasi, and both branches sort by kode.
        filteredLokasi = if (searchText.isBlank()) {
            listLokasi.sortedBy { it.kode }
        } else {
            listLokasi.filter {
                it.kode.contains(searchText, ignoreCase = true) ||
                        (it.nama?.contains(searchText, ignoreCase = true) == true)
            }.sortedBy { it.kode }
        }
    }

    val saveLokasi = suspend {
        try {
            val currentUserId = sessionManager.getUserId()
            // Saving needs a logged-in user; a null or empty id stops before any validation or
            // write.
            if (currentUserId.isNullOrEmpty()) {
                toastLevel = ToastLevel.Warning
                snackbarHostState.showSnackbar("Sesi tidak valid")
                return@suspend
            }

            if (lokasiItem.kode.isBlank()) {
                toastLevel = ToastLevel.Warning
                snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                return@suspend
            }

            // Tenant location limit: blok tambah lokasi (bukan edit) jika melebihi batas paket
            var canSave = true
            if (!isEdit) {
                try {
                    val limits = TenantLimitService.getLimitsFromSession()
                    val currentLocations = lokasiRepo.getLokasiList().size
                    // The count is re-read from the repository rather than taken from listLokasi,
                    // and checked as count + 1 because the new row is not saved yet; with 3 stored
                    // and a limit of 3, 4 fails and the upgrade dialog opens instead of saving.
                    if (!TenantLimitService.isWithinLocationsLimit(currentLocations + 1, limits)) {
                        toastLevel = ToastLevel.Warning
                        upgradeMessage = "Batas jumlah lokasi tercapai untuk paket Anda. ${TenantLimitService.describeLimits(limits)}"
                        showUpgradeDialog = true
                        canSave = false
                    }
                } catch (e: Exception) {
                    println("Tenant location limit check failed: ${e.message}")
                }
            }

            if (canSave) {
                val finalItem = lokasiItem.copy(
                    id = if (isEdit) lokasiItem.id else UUID.randomUUID().toString()
                )
                lokasiRepo.saveLokasi(finalItem)

                toastLevel = ToastLevel.Success
                // The snackbar is launched separately because showSnackbar suspends until it is
                // dismissed, which would otherwise hold back the reset and reload below. isEdit is
                // read here before it is cleared, so the message still tells an edit from a new
                // entry.
                scope.launch { showLokasiSavedMessage(snackbarHostState, isEdit) }

                // The form is reset before reloading so the next entry starts blank in add mode.
                isEdit = false
                lokasiItem = LokasiModel("", "")
                // Reloading refreshes listLokasi, which also re-runs the search filter.
                loadData()

                // Desktop: Fokus balik ke Kode
                if (AppState.isHardwareKeyboardAvailable()) {
                    focusKode.requestFocus()
                }

                scope.launch { afterLokasiSave() }
            }
        } catch (e: Exception) {
            // Any failure in the save flow, including the repository write, ends up here as a
            // Danger snackbar with the exception message.
            toastLevel = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        }
    }

    val deleteLokasi = suspend {
        // Delete only applies to a record that was loaded for editing; with a fresh form there is
        // no id to remove.
        if (!isEdit) return@suspend

        // At least one lokasi must always remain, so deleting the last one is refused before the
        // repository is called.
        if (listLokasi.size <= 1) {
            toastLevel = ToastLevel.Warning
            scope.launch {
                showDeleteBlockedSnackbar(snackbarHostState)
            }
            return@suspend
        }

        try {
            lokasiRepo.deleteLokasi(lokasiItem.id)
            toastLevel = ToastLevel.Success
            scope.launch { showLokasiDeletedSnackbar(snackbarHostState) }

            // Reset State
            isEdit = false
            lokasiItem = LokasiModel("", "")
            loadData()

            // Fokus balik ke Kode
            if (AppState.isHardwareKeyboardAvailable()) {
                focusKode.requestFocus()
            }

            scope.launch { afterLokasiDelete() }
        } catch (e: Exception) {
            toastLevel = ToastLevel.Danger
            // The error snackbar is launched in its own coroutine so this delete call returns
            // without waiting for it to be dismissed.
            scope.launch {
                showDeleteErrorSnackbar(snackbarHostState, e)
            }
        }
    }

    val checkExisting = suspend {
        // Skipped while already editing, so changing the kode of a loaded record does not swap in
        // another record.
        if (!isEdit && lokasiItem.kode.isNotBlank()) {
            // Typing an existing kode switches the form into edit mode with that record, so saving
            // updates it instead of creating a duplicate kode. Matching is exact and
            // case-sensitive, unlike the search filter.
            val existing = listLokasi.find { it.kode == lokasiItem.kode }
            if (existing != null) {
                lokasiItem = existing
                isEdit = true
            }
        }
    }

    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) {
            focusKode.requestFocus()
        }
    }

    val navigator = LocalNavigator.current

    // Dialog Pilihan (Bottom Sheet)
    if (showListDialog) {
        CommonResponsiveSheet(
            isOpen = true,
            onDismiss = { showListDialog = false },
            sheetState = sheetState,
            centerMobileSheet = isWideScreen,
            maxHeightFraction = 0.9f
        ) {
            LokasiListSheetContent(
                showListDialog = showListDialog,
                isWideScreen = isWideScreen,
                searchText = searchText,
                filteredLokasi = filteredLokasi,
                lokasiItem = lokasiItem,
                isEdit = isEdit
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
                    onBack()
                    true
                } else {
                    false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CommonTopAppBar(
            title = "Data Lokasi",
            subtitle = "Kelola Cabang/Outlet",
            onBack = onBack,
            actions = { LokasiTopBarActions() }
        )

        CommonSurfaceCard(
            modifier = Modifier.fillMaxSize(),
        ){
            LokasiPageContent(
                snackbarHostState = snackbarHostState,
                navigator = navigator,
                isWideScreen = isWideScreen,
                focusKode = focusKode,
                scope = scope,
                checkExisting = checkExisting,
                focusNama = focusNama,
                saveLokasi = saveLokasi,
                deleteLokasi = deleteLokasi,
                isEdit = isEdit,
                lokasiItem = lokasiItem,
                showListDialog = showListDialog,
                showDeleteConfirm = showDeleteConfirm,
                searchText = searchText,
                filteredLokasi = filteredLokasi,
                toastLevel = toastLevel,
                showUpgradeDialog = showUpgradeDialog,
                upgradeMessage = upgradeMessage
            )
        }

    }

}
