/*
 * Builds the customer master-data screen: a form to add, edit and delete customers, a searchable
 * customer list, a barcode scanner and a sheet for managing customer price types. CustomerScreen
 * owns the form and list state as remembered MutableState objects and defines the suspend actions
 * for load, auto code, save, delete and lookup. It then passes those State objects and actions
 * down to the private composables, which read and write them directly. Customers flow from the
 * repository into listCustomer, through the search filter into filteredCustomer and the list. A
 * row click copies a customer into the form in edit mode, while save and delete write through the
 * repository, reset the form and reload the list.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.DialogType
import snr.keikopos.global.ThousandSeparatorTransformation
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.SnackbarData
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.toProperCase
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Add
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerTypeEntity

/**
 * With showList true the screen shows the top bar, a full-height form and the customer list
 * (beside the form on wide screens, in a sheet on narrow ones). With showList false it renders a
 * compact, centered new-customer form without the header, filling only the width on wide screens.
 * onBack is reached through BackHandler, the Escape/Back keys and, in that compact mode, through
 * BATAL.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerScreen(
    onBack: () -> Unit,
    showList: Boolean = true
) {
    // Handlers launch the suspend actions in this scope; because it is tied to the composition,
    // anything still running is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // A single level shared by every snackbar: each message sets it just before showing, and
    // CustomerSnackbar reads the current value when it draws.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val navigator = LocalNavigator.currentOrThrow
    // Kept as a State object as well as a delegated value, so child composables receive the State
    // and read the current width class themselves on recomposition.
    val isWideScreenState = AppState.isWideScreenState()
    val isWideScreen by isWideScreenState

    BackHandler { onBack() }

    // Read from the switcher on each composition; loadData, getAutoCode, saveCustomer and
    // deleteCustomer are remembered with this repository as a key, so a different repository gives
    // them new lambdas bound to it.
    val customerRepo = repositorySwitcher.customerRepository

    // Full customer list as last loaded; only loadData writes it. It feeds both the search filter
    // below and the lookups in checkExisting.
    var listCustomer by remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    // The list actually shown. Only the filter LaunchedEffect writes it, and the State object is
    // handed to the list composables so they recompose when it changes.
    val filteredCustomerState = remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    var filteredCustomer by filteredCustomerState
    // Shared by the search field in CustomerListSection and the filter effect; typing in either
    // the side panel or the sheet writes this one state.
    val searchTextState = remember { mutableStateOf("") }
    var searchText by searchTextState
    
    // Working copy behind every form field. A model with blank id, kode and nama means a new
    // customer, and the same blank model is written back after save, delete and BATAL, so all
    // three reset the form the same way.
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
    
    // True while the form holds a stored customer. It decides whether save keeps id and registered
    // or creates new ones, whether HAPUS is shown, whether deleteCustomer does anything, and it
    // stops checkExisting from replacing the form.
    val isEditState = remember { mutableStateOf(false) }
    var isEdit by isEditState
    val showListDialogState = remember { mutableStateOf(false) }
    var showListDialog by showListDialogState
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    val showCustomerTypeSheetState = remember { mutableStateOf(false) }
    var showCustomerTypeSheet by showCustomerTypeSheetState
    // Busy flag: it drives the loading look of SIMPAN and HAPUS and disables BATAL. getAutoCode
    // also checks it and returns at once while it is set, including while a save or delete runs.
    val isProcessingState = remember { mutableStateOf(false) }
    var isProcessing by isProcessingState

    // Focus Requesters
    val requesterNama = remember { FocusRequester() }
    val requesterAlamat = remember { FocusRequester() }

    // Each field's keyboard Next action requests the following requester, giving the order Kode,
    // Nama, Alamat, Region, Telepon, Email, Saldo Awal, NPWP; Done on NPWP saves.
    val requesterKode = remember { FocusRequester() }
    val requesterRegion = remember { FocusRequester() }
    val requesterTelepon = remember { FocusRequester() }
    val requesterEmail = remember { FocusRequester() }
    val requesterSaldoAwal = remember { FocusRequester() }
    val requesterNPWP = remember { FocusRequester() }

    // Load data
    val loadData = remember(customerRepo) {
        // A failed load is only printed and listCustomer keeps its previous contents. A successful
        // load replaces the list, which re-runs the filter effect so the shown list follows.
        suspend {
            try {
                listCustomer = customerRepo.getCustomerList()
            } catch (e: Exception) {
                println("Error loading Customer: ${e.message}")
            }
        }
    }

    // Keyed on searchText and listCustomer, so it re-runs, cancelling the previous run, when
    // either changes. Blank text shows all customers; otherwise a customer matches if kode or nama
    // contains the text ignoring case, e.g. "c00" matches kode "C0012". Both branches sort by nama
    // with String natural order, which is case-sensitive, so "budi" sorts after "Zaki".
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

    // Fetches a fresh list from the repository instead of using listCustomer, so the next number
    // is computed from what the repository returns at that moment.
    val getAutoCode = remember(customerRepo) {
        suspend {
            // The flag check makes a second tap while a call is running return without doing
            // anything; the finally below clears the flag on success and on error.
            if (!isProcessing) {
                isProcessing = true
                try {
                    val all = customerRepo.getCustomerList()
                    val prefix = "C"
                    // Only codes starting with an upper-case "C" count, since startsWith is
                    // case-sensitive here. A suffix that is not a plain integer, or is too large
                    // for Int, parses to null and counts as 0.
                    var maxNum = 0
                    all.forEach {
                        if (it.kode.startsWith(prefix)) {
                            val numStr = it.kode.substring(prefix.length)
                            val num = numStr.toIntOrNull() ?: 0
                            if (num > maxNum) maxNum = num
                        }
                    }
                    // Example: codes C0007, C0012 and CABC give maxNum 12, so the new code is
                    // C0013; with no C codes it is C0001. padStart only pads and never cuts, so
                    // after C9999 comes C10000.
                    val nextNum = maxNum + 1
                    // Only kode changes; every other field the user has typed stays as it is.
                    customerItem = customerItem.copy(kode = prefix + nextNum.toString().padStart(4, '0'))
                } catch (e: Exception) {
                    println("Error getting auto code: ${e.message}")
                } finally {
                    isProcessing = false
                }
            }
        }
    }

    // The remember keys cover only the captured objects. Form values are read through the
    // delegated states each time the lambda runs, so it sees the current form and edit mode, not
    // the values from when it was remembered.
    val saveCustomer = remember(sessionManager, customerRepo, scope, loadData) {
        // The label lets each validation failure return early; the finally still runs on those
        // returns and clears isProcessing.
        suspend save@{
            try {
            val currentUserId = sessionManager.userId
            // Checks run in the order session, kode, nama, and only the first failure is shown.
            // These showSnackbar calls are awaited, so the coroutine stays suspended until the
            // message is dismissed.
            if (currentUserId.isNullOrEmpty()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Sesi tidak valid")
                return@save
            }

            if (customerItem.kode.isBlank()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                return@save
            }

            if (customerItem.nama.isBlank()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Nama tidak boleh kosong")
                return@save
            }

            // Set only after validation passes, so a rejected save never shows the buttons as
            // loading.
            isProcessing = true
            val now = DateTimeUtils.getCurrentDateTimeString()
            // New customers get a random UUID and registered = now; edits keep their id and
            // registered. updated is now and createdBy is the current user on every save, edits
            // included. A blank NPWP is replaced by a fixed default string, null nonPoint becomes
            // 0 and null saldoAwal becomes 0.0, so an empty Saldo Awal field is stored as 0.0.
            val finalItem = customerItem.copy(
                id = if (isEdit) customerItem.id else UUID.randomUUID().toString(),
                npwp = customerItem.npwp.takeIf { !it.isNullOrBlank() } ?: "00.000.000.0-000.000",
                nonPoint = customerItem.nonPoint ?: 0,
                saldoAwal = customerItem.saldoAwal ?: 0.0,
                registered = if (isEdit) customerItem.registered else now,
                updated = now,
                createdBy = currentUserId
            )

            // If this throws, the catch shows the error and skips the reset below, so the form
            // keeps its values and edit mode and the user can retry.
            customerRepo.saveCustomer(finalItem)
            
            toastLevel.value = ToastLevel.Success
            // Launched on its own because showSnackbar suspends until the message is dismissed;
            // awaiting it here would hold back the reset and reload.
            scope.launch { snackbarHostState.showSnackbar("Data tersimpan") }
            
            // The form is reset before the reload. loadData catches its own errors, so a failed
            // reload after a good save still leaves the success message and the cleared form.
            isEdit = false
            customerItem = CustomerModel(id = "", kode = "", nama = "")
            loadData()
            if (AppState.isHardwareKeyboardAvailable()) {
                requesterKode.requestFocus()
            }
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            isProcessing = false
        }
        }
    }

    // Nothing happens unless a stored customer is being edited, so a new, unsaved form never
    // reaches the repository's delete. On success it deletes by id, then resets and reloads
    // exactly like save.
    val deleteCustomer = remember(customerRepo, scope, loadData) {
        suspend {
            if (isEdit) {
                try {
                    isProcessing = true
                    customerRepo.deleteCustomer(customerItem.id)
                    toastLevel.value = ToastLevel.Success
                    scope.launch { snackbarHostState.showSnackbar("Data dihapus") }
                    
                    isEdit = false
                    customerItem = CustomerModel(id = "", kode = "", nama = "")
                    loadData()
                    if (AppState.isHardwareKeyboardAvailable()) {
                        requesterKode.requestFocus()
                    }
                } catch (e: Exception) {
                    // Unlike save's error path, this message is launched rather than awaited, so
                    // the finally clears isProcessing right away.
                    toastLevel.value = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
                } finally {
                    isProcessing = false
                }
            }
        }
    }

    // Remembered without keys; it reads listCustomer, customerItem and isEdit through their
    // delegates, so each call sees their latest values. It searches the already loaded
    // listCustomer and makes no repository call.
    val checkExisting = remember { 
        suspend {
            // The kode match is exact and case-sensitive. On a hit the whole form is replaced by
            // the stored customer and edit mode turns on; on a miss the typed values stay, so
            // saving creates a new customer with that code. Because of the else-if, the barcode
            // branch is reached only when kode is blank.
            if (!isEdit && customerItem.kode.isNotBlank()) {
                val existing = listCustomer.find { it.kode == customerItem.kode }
                if (existing != null) {
                    customerItem = existing
                    isEdit = true
                }
            } else if (!isEdit && !customerItem.barcode.isNullOrBlank()) {
                // A scanned member card with no kode typed finds its customer by barcode.
                listCustomer.find { it.barcode == customerItem.barcode }?.let {
                    // The stored record replaces the form as a whole, so from here the barcode and
                    // every other field come from the stored customer.
                    customerItem = it
                    isEdit = true
                }
            }
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition: the first load, then
    // focus on Kode when a hardware keyboard is present.
    LaunchedEffect(Unit) { 
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) {
            requesterKode.requestFocus()
        }
    }

    // Remembered outside the if, so the list sheet keeps one state object across openings; the
    // type sheet's state below is created inside its if and starts fresh each time that sheet
    // opens.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    if (showListDialog) {
        CommonResponsiveSheet(
            true,
            onDismiss = { showListDialog = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
        ) {
            // Gets the State objects themselves, so a row click or the close button inside the
            // sheet writes the screen's state and can close the sheet.
            CustomerListSheetContent(showListDialogState, isWideScreenState, searchTextState, filteredCustomerState, customerItemState, isEditState)
        }
    }

    if (showCustomerTypeSheet) {
        val ctSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            true,
            onDismiss = { showCustomerTypeSheet = false },
            sheetState = ctSheetState,
            isWideScreen = isWideScreen,
        ) {
            // The close button writes showCustomerTypeSheetState, the key of the Tipe Harga
            // LaunchedEffect in the form, so closing the sheet reloads the dropdown options.
            CustomerTypeSheetContent(snackbarHostState, showCustomerTypeSheetState)
        }
    }

    Column(
        modifier = (if (isWideScreen && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize()).onKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                // Only key-down events are handled: Escape or Back calls onBack and consumes the
                // event, any other key returns false. Since onKeyEvent receives events that
                // focused children do not consume, this also catches keys typed while a field has
                // focus.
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
            // The header appears only in list mode; the compact mode shows its own title inside
            // the form instead.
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
            // Every piece of state goes down as a State or MutableState, not as a value, so the
            // form writes straight into the screen's state and no callbacks are needed for field
            // changes.
            CustomerFormContent(showList, isWideScreenState, snackbarHostState, requesterNama, requesterAlamat, requesterSaldoAwal, requesterNPWP, scope, saveCustomer, deleteCustomer, isEditState, requesterKode, getAutoCode, checkExisting, customerItemState, showListDialogState, showScannerState, requesterRegion, requesterTelepon, requesterEmail, showCustomerTypeSheetState, onBack, isProcessingState, showDeleteConfirmState, searchTextState, filteredCustomerState, toastLevel)
        }

        if (showScanner) {
            // The callback is remembered on scope and checkExisting, so ScannerDialog gets the
            // same lambda instance across recompositions while those two stay the same.
            ScannerDialog(
                onDismiss = { showScanner = false },
                onResult = remember(scope, checkExisting) { { code ->
                    onBarcodeScanned(scope, customerItemState, checkExisting, requesterNama, showScannerState, code)
                } }
            )
        }
    }
}

/**
 * Lays out the form column, the optional list panel beside it on wide screens in list mode, and a
 * snackbar host drawn over both.
 */
@Composable
private fun CustomerFormContent(
    showList: Boolean,
    isWideScreen: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    focusNama: FocusRequester,
    focusAlamat: FocusRequester,
    focusSaldoAwal: FocusRequester,
    focusNPWP: FocusRequester,
    scope: CoroutineScope,
    saveCustomer: suspend () -> Unit,
    deleteCustomer: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    focusKode: FocusRequester,
    getAutoCode: suspend () -> Unit,
    checkExisting: suspend () -> Unit,
    customerItem: MutableState<CustomerModel>,
    showListDialog: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    focusRegion: FocusRequester,
    focusTelepon: FocusRequester,
    focusEmail: FocusRequester,
    showCustomerTypeSheet: MutableState<Boolean>,
    onBack: () -> Unit,
    isProcessing: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    toastLevel: MutableState<ToastLevel>
) {
    // A Box so the SnackbarHost at the end can be aligned to the bottom center on top of the form.
    Box(
        modifier = if (isWideScreen.value && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize()
    ) {
        Row(
            modifier = if (showList) Modifier.fillMaxSize().padding(16.dp) else Modifier.padding(16.dp)
        ) {
            // The form column scrolls by itself; in list mode it fills the height, so the side
            // panel keeps its own scrolling list next to it.
            val scrollState = rememberScrollState()
            // On wide screens the form shares the row with the customer list
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen.value && showList) 0.45f else 1f)
                    .then(if (showList) Modifier.fillMaxHeight() else Modifier.wrapContentHeight())
                    .verticalScroll(scrollState)
            ) {
                // The compact mode always titles the form as new, even after a kode lookup has
                // loaded a stored customer; list mode switches between Edit and Tambah by isEdit.
                if (!showList) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Tambah Customer Baru",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                } else {
                    Text(
                        text = if (isEdit.value) "Edit Customer" else "Tambah Customer Baru",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CustomInput(
                        value = customerItem.value.kode,
                        onValueChange = { customerItem.value = customerItem.value.copy(kode = it) },
                        label = "Kode",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusKode)
                            .onKeyEvent {
                                // F2 on key down opens the list sheet at any screen width; other
                                // keys are left for the field and its parents.
                                if (it.type == KeyEventType.KeyDown && it.key == Key.F2) {
                                    showListDialog.value = true
                                    true
                                } else {
                                    false
                                }
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = {
                            scope.launch {
                                // Next on an empty kode generates one; otherwise it looks the code
                                // up, which may load a stored customer. Both run in the same
                                // coroutine as the focus request, so focus moves to Nama only
                                // after the code or lookup is done.
                                if (customerItem.value.kode.isBlank()) getAutoCode() else checkExisting()
                                focusNama.requestFocus()
                            }
                        }),
                        trailingIcon = {
                            Row {
                                // Always generates a new code, overwriting one that was already
                                // typed or loaded.
                                IconButton(onClick = {
                                    scope.launch {
                                        getAutoCode()
                                        focusNama.requestFocus()
                                    }
                                }) {
                                    Icon(Icons.Default.Refresh, contentDescription = "Kode otomatis")
                                }
                                IconButton(onClick = { showScanner.value = true }) {
                                    Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan kode")
                                }
                                // The list button appears only on narrow screens, where the list
                                // is not shown beside the form.
                                if (!isWideScreen.value) {
                                    IconButton(onClick = { showListDialog.value = true }) {
                                        Icon(Icons.Default.List, contentDescription = "Daftar customer")
                                    }
                                }
                            }
                        },
                        placeholder = "Kode unik customer"
                    )
                }
                Spacer(Modifier.height(8.dp))

                // updateNama passes every change through toProperCase before storing it, so the
                // field shows the transformed text as it is typed; Alamat and Region below do the
                // same.
                CustomInput(
                    value = customerItem.value.nama,
                    onValueChange = { updateNama(customerItem, it) },
                    label = "Nama Customer",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusAlamat.requestFocus() }),
                    placeholder = "Nama lengkap customer"
                )
                Spacer(Modifier.height(8.dp))

                CustomInput(
                    value = customerItem.value.alamat ?: "",
                    onValueChange = { updateAlamat(customerItem, it) },
                    label = "Alamat",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusAlamat),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusRegion.requestFocus() }),
                    placeholder = "Alamat lengkap customer"
                )
                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CustomInput(
                        value = customerItem.value.region ?: "",
                        onValueChange = { updateRegion(customerItem, it) },
                        label = "Region",
                        modifier = Modifier.weight(1f).focusRequester(focusRegion),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusTelepon.requestFocus() }),
                        placeholder = "Wilayah atau region customer"
                    )
                    // Telepon and Email store the text exactly as typed, with no case change.
                    CustomInput(
                        value = customerItem.value.telepon ?: "",
                        onValueChange = { customerItem.value = customerItem.value.copy(telepon = it) },
                        label = "Telepon",
                        modifier = Modifier.weight(1f).focusRequester(focusTelepon),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusEmail.requestFocus() }),
                        textAlign = TextAlign.End,
                        placeholder = "Nomor telepon customer"
                    )
                }
                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CustomInput(
                        value = customerItem.value.email ?: "",
                        onValueChange = { customerItem.value = customerItem.value.copy(email = it) },
                        label = "Email",
                        modifier = Modifier.weight(1f).focusRequester(focusEmail),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusSaldoAwal.requestFocus() }),
                        placeholder = "Alamat email customer"
                    )

                    // Names of the active customer types for the dropdown; starts empty until the
                    // first load below finishes.
                    val tipeOptions = remember { mutableStateOf(emptyList<String>()) }
                    // Runs on first composition and each time the type sheet opens or closes, so
                    // types added or deactivated there show up once the sheet is closed.
                    LaunchedEffect(showCustomerTypeSheet.value) {
                        tipeOptions.value = loadCustomerTypes()
                    }

                    // The options are type names only, and the chosen name is stored as text in
                    // tipeHarga.
                    CustomExposedDropdown(
                        value = customerItem.value.tipeHarga ?: "",
                        label = "Tipe Harga",
                        options = tipeOptions.value,
                        onValueChange = { customerItem.value = customerItem.value.copy(tipeHarga = it) },
                        modifier = Modifier.weight(1f),
                        placeholder = "Pilih tipe harga untuk customer"
                    )

                    CustomOutlinedButton(
                        text = "Kelola Tipe",
                        onClick = { showCustomerTypeSheet.value = true },
                        modifier = Modifier.padding(top = 8.dp),
                        icon = Icons.Default.Edit,
                        color = MaterialTheme.colorScheme.primary,
                        contentDescription = "Kelola tipe customer"
                    )
                }
                Spacer(Modifier.height(8.dp))

                // Zero and null both show an empty field, so the placeholder appears instead of
                // "0". Input that is not a number, including an empty field, is stored as null,
                // which save turns into 0.0. ThousandSeparatorTransformation is passed as a visual
                // transformation, so it only changes how the digits look, not the stored text.
                CustomInput(
                    value = if (customerItem.value.saldoAwal != null && customerItem.value.saldoAwal != 0.0) {
                        // toLong drops any fraction, e.g. a stored 1500.75 is shown as 1500; as
                        // long as the field is not edited, the stored value itself keeps its
                        // fraction.
                        customerItem.value.saldoAwal!!.toLong().toString()
                    } else {
                        ""
                    },
                    onValueChange = { customerItem.value = customerItem.value.copy(saldoAwal = it.toDoubleOrNull()) },
                    label = "Saldo Awal",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusSaldoAwal),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNPWP.requestFocus() }),
                    visualTransformation = ThousandSeparatorTransformation(),
                    textAlign = TextAlign.End,
                    placeholder = "Saldo awal pembukaan rekening customer"
                )
                Spacer(Modifier.height(8.dp))

                // Done on NPWP saves right away; the barcode field below does the same.
                CustomInput(
                    value = customerItem.value.npwp ?: "",
                    onValueChange = { customerItem.value = customerItem.value.copy(npwp = it) },
                    label = "NPWP",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNPWP),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveCustomer() } }),
                    placeholder = "Nomor Pokok Wajib Pajak customer"
                )
                Spacer(Modifier.height(8.dp))

                // Filled by the scanner; a card number can also be typed.
                CustomInput(
                    value = customerItem.value.barcode ?: "",
                    onValueChange = { customerItem.value = customerItem.value.copy(barcode = it) },
                    label = "Barcode / Kartu Member",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveCustomer() } }),
                    placeholder = "Barcode kartu member customer"
                )
                Spacer(Modifier.height(8.dp))

                // Checked only when nonPoint is exactly 1; null or any other value shows as off.
                // Toggling always writes 1 or 0.
                CommonCompactSwitch(
                    checked = customerItem.value.nonPoint == 1,
                    onCheckedChange = { customerItem.value = customerItem.value.copy(nonPoint = if (it) 1 else 0) },
                    label = "Non Point",
                    description = "Pelanggan ini tidak mendapat poin dari transaksi"
                )
                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The same save action serves both modes; only the label and icon change with
                    // isEdit.
                    CustomButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveCustomer() } },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        isLoading = isProcessing.value,
                        contentDescription = "Simpan data customer ke database"
                    )
                    // Disabled while a save or delete runs, so the form cannot be reset in the
                    // middle of one.
                    CustomButton(
                        text = "BATAL",
                        onClick = {
                            handleBack(showList, focusKode, onBack, isEdit, customerItem)
                        },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        enabled = !isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error,
                        contentDescription = "Batalkan dan reset form"
                    )
                }

                // HAPUS exists only in edit mode and first opens the confirm dialog; the delete
                // itself runs from that dialog.
                if (isEdit.value) {
                    Spacer(Modifier.height(8.dp))
                    CustomButton(
                        text = "HAPUS",
                        onClick = { showDeleteConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        isLoading = isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error,
                        contentDescription = "Hapus data customer dari database"
                    )
                }

                if (showDeleteConfirm.value) {
                    // onConfirm launches the delete and hides the dialog at once, without waiting
                    // for the delete to finish; progress shows through isProcessing on the
                    // buttons.
                    CustomDialog(
                        title = "Hapus Customer?",
                        message = "Yakin ingin menghapus customer ini?",
                        onConfirm = {
                            scope.launch { deleteCustomer() }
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

            // Only wide screens in list mode get the side panel; the form takes 0.45 of the row's
            // width and the list 0.55.
            if (isWideScreen.value && showList) {
                Spacer(Modifier.width(32.dp))
                CustomerListSection(
                    isWideScreen,
                    searchText,
                    filteredCustomer,
                    customerItem,
                    isEdit,
                    showListDialog,
                    Modifier.weight(0.55f).fillMaxHeight()
                )
            }
        }

        // Each snackbar is drawn by CustomerSnackbar with the current toastLevel, so all the
        // form's messages share one look per level.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data ->
            CustomerSnackbar(toastLevel, data)
        }
    }
}

// Puts the scanned barcode into the form, looks up an existing customer and closes the scanner.
private fun onBarcodeScanned(
    scope: CoroutineScope,
    customerItem: MutableState<CustomerModel>,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>,
    barcode: String,
) {
    // The barcode is written before the lookup so that checkExisting's barcode branch can find the
    // card; if a kode is already typed, the kode lookup runs instead.
    customerItem.value = customerItem.value.copy(barcode = barcode)
    scope.launch {
        checkExisting()
        focusNama.requestFocus()
    }
    // The scanner closes right after the lookup is launched.
    showScanner.value = false
}

private fun onSearchTextChange(searchText: MutableState<String>, text: String) {
    searchText.value = text
}

// Customer rows, followed by an empty-state card when the filtered list is empty.
private fun LazyListScope.customerListContent(
    filteredCustomer: MutableState<List<CustomerModel>>,
    isWideScreen: State<Boolean>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
) {
    // The rows, their count and their keys all come from this one snapshot of the filtered list.
    val data = filteredCustomer.value
    val rowContent = CustomerListItemContent(data, isWideScreen, customerItem, isEdit, showListDialog)
    // Keys use the id, or the kode when the id is empty. LazyColumn requires keys to be unique
    // within the list, so each customer must have a distinct id, or a distinct kode when its id is
    // empty. The row content comes from CustomerListItemContent, invoked per index.
    items(count = data.size, key = { data[it].id.ifEmpty { data[it].kode } }) { index -> rowContent(this, index) }

    // With zero customers no rows are emitted, so this card is then the only item in the list.
    if (filteredCustomer.value.isEmpty()) {
        item {
            Box(
                Modifier.fillMaxSize(1f).padding(15.dp),
                Alignment.Center,
            ) {
                Card(
                    shape = RoundedCornerShape(20.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    modifier = Modifier.padding(30.dp)
                ) {
                    Column(
                        Modifier.padding(
                            horizontal = 30.dp,
                            vertical = 40.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Outlined.Group,
                            "Warning",
                            modifier = Modifier.size(50.dp),
                            tint = Color(0xFF023667),
                        )
                        Text(
                            "Data kosong",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

// Accessors for the delegated Compose state of the customer screen.
// Each pair reads or writes one piece of state.
private fun readTipeOptions(tipeOptionsDelegate: MutableState<List<String>>): List<String> {
    val tipeOptions = tipeOptionsDelegate.value
    return tipeOptions
}

fun writeTipeOptions(tipeOptionsDelegate: MutableState<List<String>>, list: List<String>) {
    val tipeOptions = list
    tipeOptionsDelegate.value = tipeOptions
}

private fun readToastLevel(toastLevelDelegate: MutableState<ToastLevel>): ToastLevel {
    val toastLevel = toastLevelDelegate.value
    return toastLevel
}

private fun writeToastLevel(toastLevelDelegate: MutableState<ToastLevel>, level: ToastLevel) {
    val toastLevel = level
    toastLevelDelegate.value = toastLevel
}

private fun readListCustomer(listCustomerDelegate: MutableState<List<CustomerModel>>): List<CustomerModel> {
    val listCustomer = listCustomerDelegate.value
    return listCustomer
}

private fun writeListCustomer(
    listCustomerDelegate: MutableState<List<CustomerModel>>,
    list: List<CustomerModel>
) {
    val listCustomer = list
    listCustomerDelegate.value = listCustomer
}

private fun readFilteredCustomer(filteredCustomerDelegate: MutableState<List<CustomerModel>>): List<CustomerModel> {
    val filteredCustomer = filteredCustomerDelegate.value
    return filteredCustomer
}

private fun writeFilteredCustomer(
    filteredCustomerDelegate: MutableState<List<CustomerModel>>,
    list: List<CustomerModel>
) {
    val filteredCustomer = list
    filteredCustomerDelegate.value = filteredCustomer
}

private fun readSearchText(searchTextDelegate: MutableState<String>): String {
    val searchText = searchTextDelegate.value
    return searchText
}

private fun writeSearchText(searchTextDelegate: MutableState<String>, s: String) {
    val searchText = s
    searchTextDelegate.value = searchText
}

fun readCustomerItem(customerItemDelegate: MutableState<CustomerModel>): CustomerModel {
    val customerItem = customerItemDelegate.value
    return customerItem
}

fun writeCustomerItem(customerItemDelegate: MutableState<CustomerModel>, model: CustomerModel) {
    val customerItem = model
    customerItemDelegate.value = customerItem
}

private fun readShowListDialog(showListDialogDelegate: MutableState<Boolean>): Boolean {
    val showListDialog = showListDialogDelegate.value
    return showListDialog
}

private fun readShowScanner(showScannerDelegate: MutableState<Boolean>): Boolean {
    val showScannerDialog = showScannerDelegate.value
    return showScannerDialog
}

private fun writeShowScanner(showScannerDelegate: MutableState<Boolean>, value: Boolean) {
    val showScannerDialog = value
    showScannerDelegate.value = showScannerDialog
}

private fun readShowDeleteConfirm(showDeleteConfirmDelegate: MutableState<Boolean>): Boolean {
    val showDeleteConfirmDialog = showDeleteConfirmDelegate.value
    return showDeleteConfirmDialog
}

private fun writeShowDeleteConfirm(showDeleteConfirmDelegate: MutableState<Boolean>, value: Boolean) {
    val showDeleteConfirmDialog = value
    showDeleteConfirmDelegate.value = showDeleteConfirmDialog
}

private fun readShowCustomerTypeSheet(showCustomerTypeSheetDelegate: MutableState<Boolean>): Boolean {
    val showCustomerTypeSheet = showCustomerTypeSheetDelegate.value
    return showCustomerTypeSheet
}

private fun writeShowCustomerTypeSheet(showCustomerTypeSheetDelegate: MutableState<Boolean>, value: Boolean) {
    val showCustomerTypeSheet = value
    showCustomerTypeSheetDelegate.value = showCustomerTypeSheet
}

private fun readIsProcessing(isProcessingDelegate: MutableState<Boolean>): Boolean {
    val isProcessing = isProcessingDelegate.value
    return isProcessing
}

private fun writeIsProcessing(isProcessingDelegate: MutableState<Boolean>, value: Boolean) {
    val isProcessing = value
    isProcessingDelegate.value = isProcessing
}

// Customer list section: a search field above a header row of column labels
// and the scrollable list of customers.
@Composable
private fun CustomerListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    // The search field writes searchText directly, which re-runs the screen's filter effect and
    // updates filteredCustomer for every list showing it.
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CustomInput(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                placeholder = "Kode atau nama...",
                modifier = Modifier.fillMaxWidth(),
                label = "Cari Daftar Customer",
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                contentDescription = "Cari customer berdasarkan kode atau nama"
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Header Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The column weights 1, 2, 0.7, 1.2, 0.8 and 0.7 plus the fixed 48 dp Aksi column set
            // the header layout; Saldo and Point are right-aligned.
            Text("Kode", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            Text("Nama", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(2f))
            Text("Tipe", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.7f))
            Text("Telepon", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1.2f))
            Text("Saldo", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.8f), textAlign = TextAlign.End)
            Text("Point", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.7f), textAlign = TextAlign.End)
            Text("Aksi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(48.dp), textAlign = TextAlign.Center)
        }
        HorizontalDivider()

        // Takes all the height left in the column after the search field and header.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            customerListContent(filteredCustomer, isWideScreen, customerItem, isEdit, showListDialog)
        }
    }
}

@Composable
private fun CustomerActionButtons(
    scope: CoroutineScope,
    getAutoCode: suspend () -> Unit,
    showScanner: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    showListDialog: MutableState<Boolean>,
    focusNama: FocusRequester
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        CustomIconButton(
            Icons.Default.QrCode,
            { showScanner.value = true },
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode pelanggan"
        )
        // On narrow screens the customer list is opened as a dialog instead of a side panel
        if (!isWideScreen.value) CustomIconButton(
            Icons.Default.Search,
            { showListDialog.value = true },
            tint = MaterialTheme.colorScheme.primary,
            contentDescription = "Cari",
            tooltip = "Cari pelanggan"
        )
        CustomIconButton(
            Icons.Default.FlashAuto,
            {
                scope.launch {
                    getAutoCode()
                    focusNama.requestFocus()
                }
            },
            tint = MaterialTheme.colorScheme.tertiary,
            contentDescription = "Auto",
            tooltip = "Generate kode customer secara otomatis"
        )
    }
}

private fun KeyboardActionScope.moveFocusFromNama(focusAlamat: FocusRequester) {
    focusAlamat.requestFocus()
}

private fun updateNama(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(nama = input.toProperCase())
}

private fun KeyboardActionScope.moveFocusFromAlamat(focusRegion: FocusRequester) {
    focusRegion.requestFocus()
}

private fun updateAlamat(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(alamat = input.toProperCase())
}

private fun KeyboardActionScope.moveFocusFromRegion(focusTelepon: FocusRequester) {
    focusTelepon.requestFocus()
}

private fun updateRegion(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(region = input.toProperCase())
}

private fun KeyboardActionScope.moveFocusFromTelepon(focusEmail: FocusRequester) {
    focusEmail.requestFocus()
}

private fun updateTelepon(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(telepon = input)
}

private fun KeyboardActionScope.moveFocusFromEmail(focusSaldoAwal: FocusRequester) {
    focusSaldoAwal.requestFocus()
}

private fun updateEmail(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(email = input)
}

private fun updateKeterangan(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(keterangan = input)
}

private fun KeyboardActionScope.moveFocusFromSaldoAwal(focusNPWP: FocusRequester) {
    focusNPWP.requestFocus()
}

private fun updateSaldoAwal(customerItem: MutableState<CustomerModel>, input: String) {
    // Thousands separators are stripped; unparsable input becomes 0
    val raw = input.replace(".", "")
    // Example: "1.500.000" becomes "1500000" and then 1500000.0; "12,5" keeps its comma, fails to
    // parse and gives 0.0.
    customerItem.value = customerItem.value.copy(saldoAwal = raw.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActionScope.submitFromNpwp(scope: CoroutineScope, saveCustomer: suspend () -> Unit) {
    scope.launch { saveCustomer() }
}

private fun updateNPWP(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(npwp = input)
}

private fun updateIsMember(customerItem: MutableState<CustomerModel>, checked: Boolean) {
    customerItem.value = customerItem.value.copy(isMember = if (checked) 1 else 0)
}

// With the list shown, back resets the form to a new customer instead of leaving the screen
private fun handleBack(
    showList: Boolean,
    focusKode: FocusRequester,
    onBack: () -> Unit,
    isEdit: MutableState<Boolean>,
    customerItem: MutableState<CustomerModel>
) {
    // In list mode BATAL only leaves edit mode and blanks the form; the search text and list are
    // left as they are. In the compact mode it calls onBack and leaves the form values untouched.
    if (showList) {
        isEdit.value = false
        customerItem.value = CustomerModel("", "", "")
        if (AppState.isHardwareKeyboardAvailable()) {
            focusKode.requestFocus()
        }
    } else {
        onBack()
    }
}

@Composable
private fun CustomerSnackbar(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    // The level is read when the snackbar is composed, so it follows the value set by whichever
    // action ran last.
    CustomToastSnackbar(data, toastLevel.value)
}

// Content of the list sheet on narrow screens: a title row with a close button above the list.
@Composable
private fun CustomerListSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>
) {
    // A title row with a close button over the shared CustomerListSection, which fills the rest of
    // the sheet.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Daftar Customer", style = MaterialTheme.typography.titleLarge)
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { writeShowListDialog(showListDialog, false) },
                contentDescription = "Tutup dialog daftar customer",
                tooltip = "Tutup"
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        CustomerListSection(
            isWideScreen,
            searchText,
            filteredCustomer,
            customerItem,
            isEdit,
            showListDialog,
            Modifier.fillMaxSize()
        )
    }
}

// Sheet for the customer types (price tiers): the active types with their discount, a form to
// add one and a button to deactivate one. Closing it reloads the Tipe Harga options of the form.
@Composable
private fun CustomerTypeSheetContent(
    snackbarHostState: SnackbarHostState,
    showCustomerTypeSheet: MutableState<Boolean>
) {
    // The sheet keeps its own state. The caller composes the sheet only while its flag is true, so
    // each opening starts with an empty form and a fresh load.
    val scope = rememberCoroutineScope()
    // Holds only active types, since the load uses selectAllActive; deactivated types never appear
    // here.
    val types = remember { mutableStateOf(emptyList<CustomerTypeEntity>()) }
    val newNama = remember { mutableStateOf("") }
    val newDiskon = remember { mutableStateOf("") }

    // A failed load is only printed and the previously shown types stay.
    val reload: suspend () -> Unit = {
        try {
            types.value = DatabaseHelper.database.customerTypeDao().selectAllActive()
        } catch (e: Exception) {
            println("Error loading customer types: ${e.message}")
        }
    }
    LaunchedEffect(Unit) { reload() }

    // Checks run after trimming: a blank name is rejected first, then a duplicate. On success both
    // inputs are cleared, the list reloads and the success message is shown.
    val addType: suspend () -> Unit = add@{
        val nama = newNama.value.trim()
        if (nama.isBlank()) {
            snackbarHostState.showSnackbar("Nama tipe tidak boleh kosong")
            return@add
        }
        // The duplicate check is case-insensitive but only covers the loaded active types, e.g.
        // "grosir" is rejected if "Grosir" is active, while a name that matches only a deactivated
        // type passes.
        if (types.value.any { it.nama.equals(nama, ignoreCase = true) }) {
            snackbarHostState.showSnackbar("Tipe '$nama' sudah ada")
            return@add
        }
        try {
            // The new type goes after the current last one: sort orders 1, 2 and 5 give 6, and an
            // empty list gives 1.
            val maxSortOrder = types.value.maxOfOrNull { it.sortOrder } ?: 0
            // An empty Diskon field gives 0; the input filter keeps at most three digits, so the
            // percentage runs from 0 to 999. The unnamed arguments after sortOrder follow the
            // constructor's parameter order.
            DatabaseHelper.database.customerTypeDao().upsert(
                CustomerTypeEntity(
                    id = UUID.randomUUID().toString(),
                    nama = nama,
                    diskonPersen = newDiskon.value.toIntOrNull() ?: 0,
                    sortOrder = maxSortOrder + 1,
                    1,
                    System.currentTimeMillis(),
                    0,
                    0
                )
            )
            // Inputs are cleared before the reload, and the success message is awaited last, so
            // the new type is already in the list while the message shows.
            newNama.value = ""
            newDiskon.value = ""
            reload()
            snackbarHostState.showSnackbar("Tipe '$nama' berhasil ditambahkan")
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("Gagal menambah tipe: ${e.message}")
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Tipe Customer", style = MaterialTheme.typography.titleLarge)
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { showCustomerTypeSheet.value = false },
                contentDescription = "Tutup tipe customer",
                tooltip = "Tutup"
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CustomInput(
                value = newNama.value,
                onValueChange = { newNama.value = it },
                label = "Nama Tipe",
                modifier = Modifier.weight(2f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { scope.launch { addType() } }),
                placeholder = "Contoh: Grosir"
            )
            // Non-digits are dropped and only the first three digits kept, e.g. typing "12a56"
            // leaves "125".
            CustomInput(
                value = newDiskon.value,
                onValueChange = { newDiskon.value = it.filter { c -> c.isDigit() }.take(3) },
                label = "Diskon %",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { scope.launch { addType() } }),
                textAlign = TextAlign.End,
                placeholder = "Diskon default tipe ini"
            )
            CustomButton(
                text = "TAMBAH",
                onClick = { scope.launch { addType() } },
                icon = Icons.Default.Add,
                contentDescription = "Tambah tipe customer"
            )
        }
        Spacer(Modifier.height(16.dp))
        HorizontalDivider()
        // Capped at 400 dp so a long list of types scrolls inside the sheet.
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
            items(types.value, key = { it.id }) { type ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(type.nama, modifier = Modifier.weight(2f), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "${type.diskonPersen}%",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.End
                    )
                    // Types stay in the database (prices and customers refer to them by name);
                    // removing one only deactivates it.
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = {
                            scope.launch {
                                // Deactivation writes the same record back with active = 0; the
                                // reload then drops it from the list because only active types are
                                // selected.
                                try {
                                    DatabaseHelper.database.customerTypeDao().upsert(type.copy(active = 0))
                                    reload()
                                    snackbarHostState.showSnackbar("Tipe '${type.nama}' dinonaktifkan")
                                } catch (e: Exception) {
                                    snackbarHostState.showSnackbar("Gagal menghapus tipe: ${e.message}")
                                }
                            }
                        },
                        contentDescription = "Nonaktifkan tipe",
                        tooltip = "Hapus"
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            }
        }
    }
}

// Names of the active customer types, in their sort order, for the Tipe Harga dropdown.
private suspend fun loadCustomerTypes(): List<String> =
    try {
        // Sorted by sortOrder here, so the dropdown follows that order whatever order the query
        // returns. On any error the result is an empty list, so the dropdown shows no options.
        DatabaseHelper.database.customerTypeDao().selectAllActive().sortedBy { it.sortOrder }.map { it.nama }
    } catch (e: Exception) {
        println("Error loading customer types: ${e.message}")
        emptyList()
    }

// Row click: loads the customer into the form for editing; narrow screens close the list sheet.
class CustomerItemClick(
    private val item: CustomerModel,
    private val customerItem: MutableState<CustomerModel>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * The form gets the list's own model object, and edit mode turns on. The sheet closes only on
     * narrow screens; on wide ones the list stays beside the form.
     */
    override fun invoke() {
        writeCustomerItem(customerItem, item)
        writeIsEdit(isEdit, true)
        if (!readIsWideScreen(isWideScreen)) writeShowListDialog(showListDialog, false)
    }
}

// Edit button of a row: the same as a row click.
class CustomerItemEdit(
    private val item: CustomerModel,
    private val customerItem: MutableState<CustomerModel>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * A new CustomerItemClick is built with the same arguments and invoked on every call.
     */
    override fun invoke() = CustomerItemClick(item, customerItem, isEdit, isWideScreen, showListDialog)()
}
