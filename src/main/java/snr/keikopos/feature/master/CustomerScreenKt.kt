package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils
import java.util.UUID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerScreen(
    onBack: () -> Unit,
    showList: Boolean = true
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val navigator = LocalNavigator.currentOrThrow
    val isWideScreenState = AppState.isWideScreenState
    val isWideScreen by isWideScreenState

    BackHandler { onBack() }

    val customerRepo = repositorySwitcher.customerRepository

    var listCustomer by remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    val filteredCustomerState = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    var filteredCustomer by filteredCustomerState
    val searchTextState = remember { mutableStateOf("") }
    var searchText by searchTextState
    
    val customerItemState = remember { 
        mutableStateOf(
            CustomerModel(
                id = "",
                kode = "",
                nama = ""
            )
        ) 
    }
    var customerItem by customerItemState
    
    val isEditState = remember { mutableStateOf(false) }
    var isEdit by isEditState
    val showListDialogState = remember { mutableStateOf(false) }
    var showListDialog by showListDialogState
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    val showCustomerTypeSheetState = remember { mutableStateOf(false) }
    var showCustomerTypeSheet by showCustomerTypeSheetState
    val isProcessingState = remember { mutableStateOf(false) }
    var isProcessing by isProcessingState

    // Focus Requesters
    val requesterNama = remember { FocusRequester() }
    val requesterAlamat = remember { FocusRequester() }

    val requesterKode = remember { FocusRequester() }
    val requesterRegion = remember { FocusRequester() }
    val requesterTelepon = remember { FocusRequester() }
    val requesterEmail = remember { FocusRequester() }
    val requesterSaldoAwal = remember { FocusRequester() }
    val requesterNPWP = remember { FocusRequester() }

    // Load data
    val loadData = remember(customerRepo) {
        // Load failures are only printed, and listCustomer keeps its previous contents.
        suspend {
            try {
                listCustomer = customerRepo.getCustomerList()
            } catch (e: Exception) {
                println("Error loading Customer: ${e.message}")
            }
        }
    }

    // Re-filters whenever the search text or the loaded list changes. A blank search shows
    // everything. Otherwise kode or nama must contain the text, ignoring case. Results are always
    // sorted by nama.
    LaunchedEffect(searchText, listCustomer) {
        filteredCustomer = if (searchText.isBlank()) {
            listCustomer.sortedBy { it.nama }
        } else {
            listCustomer.filter {
                it.kode.contains(searchText, ignoreCase = true) ||
                it.nama.contains(searchText, ignoreCase = true)
            }.sortedBy { it.nama }
        }
    }

    // Next code is "C" plus the highest numeric suffix among existing "C" codes, plus one, padded
    // to four digits. For example, C0007, C0012 and CABC (which counts as 0) give C0013. Past
    // C9999 the result grows to five digits, because padStart never truncates.
    val getAutoCode = remember(customerRepo) {
        suspend {
            // Skips the call while another save, delete or code lookup holds isProcessing, so
            // overlapping taps run it only once.
            if (!isProcessing) {
                isProcessing = true
                try {
                    // Reads a fresh list from the repository rather than listCustomer, so codes
                    // added since the last load are counted.
                    val all = customerRepo.getCustomerList()
                    val prefix = "C"
                    var maxNum = 0
                    all.forEach {
                        if (it.kode.startsWith(prefix)) {
                            val numStr = it.kode.substring(prefix.length)
                            val num = numStr.toIntOrNull() ?: 0
                            if (num > maxNum) maxNum = num
                        }
                    }
                    val nextNum = maxNum + 1
                    customerItem = customerItem.copy(kode = prefix + nextNum.toString().padStart(4, '0'))
                } catch (e: Exception) {
                    println("Error getting auto code: ${e.message}")
                } finally {
                    isProcessing = false
                }
            }
        }
    }

    val saveCustomer = remember(sessionManager, customerRepo, scope, loadData) {
        suspend {
            try {
            val currentUserId = sessionManager.getUserId()
            // Checks run in order: session, then kode, then nama, and the first failure stops the
            // save. The finally block still clears isProcessing on these early returns.
            if (currentUserId.isNullOrEmpty()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Sesi tidak valid")
                return@suspend
            }

            if (customerItem.kode.isBlank()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                return@suspend
            }

            if (customerItem.nama.isBlank()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Nama tidak boleh kosong")
                return@suspend
            }

            isProcessing = true
            val now = DateTimeUtils.getCurrentDateTimeString()
            // On edit, the existing id and registered time are kept. A new record gets a random
            // UUID and registered = now. Blank npwp and null nonPoint or saldoAwal are replaced
            // with defaults before saving.
            val finalItem = customerItem.copy(
                id = if (isEdit) customerItem.id else UUID.randomUUID().toString(),
                npwp = customerItem.npwp.takeIf { !it.isNullOrBlank() } ?: "00.000.000.0-000.000",
                nonPoint = customerItem.nonPoint ?: 0,
                saldoAwal = customerItem.saldoAwal ?: 0.0,
                registered = if (isEdit) customerItem.registered else now,
                updated = now,
                createdBy = currentUserId
            )

            customerRepo.saveCustomer(finalItem)
            
            toastLevel.value = ToastLevel.Success
            // Launched separately because showSnackbar suspends until dismissed. Awaiting it here
            // would delay the form reset and reload.
            scope.launch { snackbarHostState.showSnackbar("Data tersimpan") }
            
            isEdit = false
            // Clears the form back to the empty model so the next entry starts as a new record.
            customerItem = CustomerModel(id = "", kode = "", nama = "")
            loadData()
            if (AppState.isHardwareKeyboardAvailable) {
                requesterKode.requestFocus()
            }
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            // This snackbar is awaited, so isProcessing stays true until it is dismissed.
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            isProcessing = false
        }
        }
    }

    val deleteCustomer = remember(customerRepo, scope, loadData) {
        suspend {
            // Delete only acts on a record loaded into the form, using its id.
            if (isEdit) {
                try {
                    isProcessing = true
                    customerRepo.deleteCustomer(customerItem.id)
                    toastLevel.value = ToastLevel.Success
                    scope.launch { snackbarHostState.showSnackbar("Data dihapus") }
                    
                    isEdit = false
                    customerItem = CustomerModel(id = "", kode = "", nama = "")
                    loadData()
                    if (AppState.isHardwareKeyboardAvailable) {
                        requesterKode.requestFocus()
                    }
                } catch (e: Exception) {
                    toastLevel.value = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
                } finally {
                    isProcessing = false
                }
            }
        }
    }

    val checkExisting = remember { 
        suspend {
            // Entering a kode that matches a loaded customer exactly (case-sensitive) loads that
            // record and switches to edit mode. The match is against listCustomer, so it only sees
            // the last loaded data.
            if (!isEdit && customerItem.kode.isNotBlank()) {
                val existing = listCustomer.find { it.kode == customerItem.kode }
                if (existing != null) {
                    customerItem = existing
                    isEdit = true
                }
            }
        }
    }

    // Runs once on first composition. Kode gets focus only when a hardware keyboard is present.
    LaunchedEffect(Unit) { 
        loadData()
        if (AppState.isHardwareKeyboardAvailable) {
            requesterKode.requestFocus()
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    if (showListDialog) {
        CommonResponsiveSheet(
            true,
            onDismissRequest = { showListDialog = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            heightFraction = 0.9f
        ) {
            customerScreenLambda53(showListDialogState, isWideScreenState, searchTextState, filteredCustomerState, customerItemState, isEditState)
        }
    }

    if (showCustomerTypeSheet) {
        // Remembered inside the if, so the sheet state is rebuilt each time the sheet opens. The
        // list sheet state at the outer level persists instead.
        val ctSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            true,
            onDismissRequest = { showCustomerTypeSheet = false },
            sheetState = ctSheetState,
            isWideScreen = isWideScreen,
            heightFraction = 0.6f
        ) {
            customerScreenLambda55(snackbarHostState, showCustomerTypeSheetState)
        }
    }

    Column(
        modifier = (if (isWideScreen && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize()).onKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                // Escape or Back on key-down leaves the screen and consumes the event. Key-up
                // events pass through.
                if (event.key == Key.Escape || event.key == Key.Back) {
                    onBack()
                    true
                } else false
            } else false
        },
        verticalArrangement = if (showList) Arrangement.Top else Arrangement.Center,
        horizontalAlignment = if (showList) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // Header - Hide if used in dialog mode
        if (showList) {
            CommonTopAppBar(
                title = "Data Customer",
                subtitle = "Kelola data pelanggan",
                onBack = onBack
            )
        }

        // Main Card
        CommonSurfaceCard(
            modifier = (if (isWideScreen && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
        ) {
            // State holders are passed rather than their values so the card content can both read
            // and write the shared form state.
            customerScreenLambda57_0(showList, isWideScreenState, snackbarHostState, requesterNama, requesterAlamat, requesterSaldoAwal, requesterNPWP, scope, saveCustomer, deleteCustomer, isEditState, requesterKode, getAutoCode, checkExisting, customerItemState, showListDialogState, showScannerState, requesterRegion, requesterTelepon, requesterEmail, showCustomerTypeSheetState, onBack, isProcessingState, showDeleteConfirmState, searchTextState, filteredCustomerState, toastLevel)
        }

        if (showScanner) {
            ScannerDialog(
                onDismiss = { showScanner = false },
                onResult = remember(scope, checkExisting) { { code ->
                    customerScreenLambda57_2_0(scope, customerItemState, checkExisting, requesterNama, showScannerState, code)
                } }
            )
        }
    }
}
