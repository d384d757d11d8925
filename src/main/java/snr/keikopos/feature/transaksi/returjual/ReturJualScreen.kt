package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.util.BackHandler

@OptIn(ExperimentalComposeUiApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ReturJualScreen(
    onBack: () -> Unit
) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current

    // The view model is rebuilt only when repositorySwitcher changes. A different sessionManager
    // alone keeps the old instance.
    val viewModel = remember(repositorySwitcher) {
        ReturJualViewModel(repositorySwitcher, sessionManager)
    }
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState

    // Back first closes the history list and only leaves the screen when the list is hidden.
    // Escape follows the same rule.
    BackHandler(enabled = true) {
        if (state.showList) viewModel.toggleView() else onBack()
    }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    val mainFocus = remember { FocusRequester() }

    // The state holders are handed on as-is so the screen parts can open and close these dialogs.
    val showScannerState = remember { mutableStateOf(false) }
    var showScanner by showScannerState
    val showCariCustomerState = remember { mutableStateOf(false) }
    var showCariCustomer by showCariCustomerState
    val showCustomerScannerState = remember { mutableStateOf(false) }
    var showCustomerScanner by showCustomerScannerState

    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            // Focus moves only with a hardware keyboard, so the on-screen keyboard is not raised.
            ReturJualState.FocusTarget.Barcode -> if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            ReturJualState.FocusTarget.Qty -> if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            ReturJualState.FocusTarget.Harga -> if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            ReturJualState.FocusTarget.Satuan -> if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            else -> {}
        }
        // Clearing the target after each request lets a later request for the same field start
        // this effect again, since it only reruns when the key changes. The clear also happens
        // when no hardware keyboard is present, so no request is left pending.
        if (state.focusRequesterTarget != ReturJualState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Keyed on state so the handler always reads the current cart and view. Returning false lets
    // an unhandled key travel on to other handlers.
    val onKeyEvent = remember(state, viewModel, onBack, sessionManager) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.Escape -> { if (state.showList) viewModel.toggleView() else onBack(); true }
                    // Insert closes the list when it is open. Otherwise it starts a new
                    // transaction.
                    Key.Insert -> { if (state.showList) viewModel.toggleView() else viewModel.newTransaction(); true }
                    Key.F5 -> { if (!state.showList) viewModel.openFindBarang(); true }
                    Key.Delete -> {
                        if (state.cartItems.isNotEmpty()) {
                            // Delete always acts on the last cart line. An empty cart leaves the
                            // key unhandled.
                            viewModel.removeItem(state.cartItems.size - 1)
                            true
                        } else false
                    }
                    Key.F3 -> {
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.openBatchDialog(state.cartItems.size - 1)
                            true
                        } else false
                    }
                    Key.B -> {
                        if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
                            // Ctrl+B opens batches only for these business types. F3 opens them
                            // for every type.
                            val tipeApotek = sessionManager.currentPerusahaan?.tipeUsaha in listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                            if (tipeApotek) {
                                viewModel.openBatchDialog(state.cartItems.size - 1)
                                true
                            } else false
                        } else false
                    }
                    else -> false
                }
            } else false
        }
    }

    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            // showSnackbar suspends until the snackbar is dismissed, so the message is cleared
            // only after it has been seen. A repeat of the same text then counts as a new key.
            viewModel.consumeToast()
        }
    }

    LaunchedEffect(state.showList) {
        if (!state.showList) {
            // Waiting first gives the newly shown view time to attach its focus target. Requesting
            // focus on a FocusRequester that is not yet attached throws.
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // The history sheet is shown only on narrow screens.
    if (!isWideScreen && state.showList) {
        ReturJualHistoryMobileSheet(state, viewModel) { viewModel.toggleView() }
    }

    Scaffold(
        topBar = { returJualTopBar(state, viewModel, onBack) },
        snackbarHost = { returJualSnackbar(snackbarHostState, state) },
        containerColor = Color.Transparent
    ) { paddingValues ->
        returJualBody(
            mainFocus = mainFocus,
            onKeyEvent = onKeyEvent,
            state = state,
            viewModel = viewModel,
            scope = scope,
            isWideScreen = isWideScreen,
            barcodeFocus = barcodeFocus,
            qtyFocus = qtyFocus,
            hargaFocus = hargaFocus,
            satuanFocus = satuanFocus,
            showScanner = showScannerState,
            showCariCustomer = showCariCustomerState,
            showCustomerScanner = showCustomerScannerState,
            paddingValues = paddingValues
        )
    }

    // === FIND BARANG MODAL (F5) ===
    FindBarangModal(
        show = state.showFindBarangModal,
        selectedLokasi = state.selectedLokasi,
        onDismiss = { viewModel.closeFindBarang() },
        onOpen = { barang -> returJualFindBarangOpen(viewModel, barang) },
        isWideScreen = true,
        onSelectBarang = { result -> returJualFindBarangSelect(viewModel, result) }
    )

    // === AUTHORIZATION DIALOG ===
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = { viewModel.onAuthUserSelected(it) },
        onPasswordChange = { viewModel.onAuthPasswordChange(it) },
        onConfirm = { viewModel.confirmAuth() },
        onDismiss = { viewModel.closeAuth() }
    )

    // === OVERLAY DIALOGS ===
    if (showScanner) {
        ScannerDialog(
            onDismiss = { showScanner = false },
            onScan = { returJualScanResult(viewModel, showScannerState, it) }
        )
    }
    if (showCariCustomer) {
        // The sheet state lives only while the customer search is open, so each opening starts
        // fully expanded.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            showBottomSheet = showCariCustomer,
            onDismiss = { showCariCustomer = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            wideScale = 0.6f
        ) {
            returJualCariCustomer(viewModel, showCariCustomerState, this)
        }
    }

    if (showCustomerScanner) {
        ScannerDialog(
            onDismiss = { showCustomerScanner = false },
            onScan = { returJualCustomerScanResult(viewModel, showCustomerScannerState, it) }
        )
    }

    // === VARIAN SELECTION DIALOG ===
    if (state.showVarianSelector) {
        VarianListSheet(
            show = true,
            onDismiss = { viewModel.dismissVarian() },
            varianList = state.varianOptions,
            onVarianSelected = { returJualVarianPick(viewModel, it) },
            productName = state.selectedBarang?.nama ?: ""
        )
    }

    // === UNIT SELECTION DIALOG ===
    if (state.showUnitSelector) {
        // Units whose id is on any cart line are left out, so a unit cannot be added twice. Lines
        // with a null unitId exclude nothing.
        val usedUnitIds = state.cartItems.mapNotNull { it.unitId }.toSet()
        val availableUnits = state.unitOptions.filter { it.id !in usedUnitIds }
        UnitListSheet(
            show = true,
            onDismiss = { viewModel.dismissUnit() },
            units = availableUnits,
            onUnitSelected = { returJualUnitPick(viewModel, it) },
            productName = state.selectedBarang?.nama ?: "",
            baseHarga = state.selectedBarang?.harga ?: 0.0
        )
    }
}
