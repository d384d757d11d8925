package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.localSessionManager
import snr.keikopos.util.BackHandler

// Builds the return-purchase screen: it sets up the view model, focus requesters and dialogs,
// handles keyboard shortcuts and toasts, and lays out the scaffold with its sheets.
@Composable
fun ReturBeliScreen(onBack: () -> Unit) {
    val rs = localRepositorySwitcher.current
    val sm = localSessionManager.current

    // The view model survives recomposition and is rebuilt only when the repository switcher
    // changes. A different session manager alone does not rebuild it.
    val viewModel = remember(rs) { ReturBeliViewModel(rs, sm) }
    val state = viewModel.state

    val isWideScreen by AppState.isWideScreenState()

    // Handle Back Press linked to view state
    BackHandler(true) {
        // Back first closes the history list and leaves the screen only from the entry view.
        if (state.showList) viewModel.toggleView()
        else onBack()
    }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Focus Requesters untuk barang items
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }
    
    // Focus Requester untuk header section
    val mainFocus = remember { FocusRequester() }
    
    // Filter & Dialog States
    var showScanner by remember { mutableStateOf(false) }
    var showCariSupplier by remember { mutableStateOf(false) }
    var showSupplierScanner by remember { mutableStateOf(false) }

    LaunchedEffect(state.focusRequesterTarget) {
        when(state.focusRequesterTarget) {
            ReturBeliState.FocusTarget.Barcode -> {
                // Focus moves only when a hardware keyboard is present.
                if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            }

            ReturBeliState.FocusTarget.Qty -> {
                if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            }

            ReturBeliState.FocusTarget.Harga -> {
                if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            }

            ReturBeliState.FocusTarget.Satuan -> {
                if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            }

            else -> {}
        }
        // Only a real target is cleared. Resetting to None changes the key, so asking again for
        // the same target later restarts this effect.
        if (state.focusRequesterTarget != ReturBeliState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Keyboard Shortcuts
    val onKeyEvent: (KeyEvent) -> Boolean = { event ->
        var handled = false
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.Escape -> {
                    // Escape follows the same rule as the back handler.
                    if (state.showList) viewModel.toggleView()
                    else onBack()
                    handled = true
                }

                Key.B -> {
                    // Ctrl+B untuk View Batch - hanya untuk Apotek, Manufaktur dan Retail
                    if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
                        val tipeUsahaAllowed = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                        // A null company or tipeUsaha is not in the list, so the key is then left
                        // unhandled.
                        if (sm.currentPerusahaan?.tipeUsaha in tipeUsahaAllowed) {
                            // The batch dialog opens for the last cart item. The isNotEmpty check
                            // above keeps size - 1 from being -1.
                            viewModel.openBatchDialog(state.cartItems.size - 1)
                            handled = true
                        }
                    }
                }

                Key.Insert -> {
                    // In the list, Insert only returns to the entry view and does not start a new
                    // transaction.
                    if (state.showList) viewModel.toggleView()
                    else viewModel.newTransaction()
                    handled = true
                }
            }
        }
        handled
    }
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            // showSnackbar suspends until the snackbar is dismissed, so the toast is consumed only
            // afterwards. A new message changes the key and cancels the one being shown.
            viewModel.consumeToast()
        }
    }

    // Keyboard focus follows the view state
    LaunchedEffect(state.showList) {
        if (!state.showList) {
            // The 300 ms wait gives the newly shown view time to compose before its requester is
            // asked for focus.
            delay(300.toDuration(DurationUnit.MILLISECONDS))
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300.toDuration(DurationUnit.MILLISECONDS))
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // Only narrow screens get the history as a separate sheet. Dismissing it switches the view
    // back.
    if (!isWideScreen && state.showList) {
        ReturBeliHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleView() }
        )
    }

    Scaffold(
        topBar = {
            ReturBeliTopBar(
                state = state,
                viewModel = viewModel,
                onBack = onBack
            )
        },
        snackbarHost = {
            val snackbarModifier = Modifier
                .navigationBarsPadding()
                .then(
                    if (state.selectedBarang != null) Modifier.imePadding() else Modifier
                )
                .padding(bottom = 72.dp)
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = snackbarModifier
            )
        },
        containerColor = Color.Transparent
    ) { paddingValues ->
        ReturBeliMainContent(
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
            onShowScanner = { showScanner = true },
            onShowSupplier = { showCariSupplier = true },
            onShowSupplierScanner = { showSupplierScanner = true },
            paddingValues = paddingValues
        )
    }

    // Dialog Integration

    FindBarangModal(
        show = state.showFindBarangModal,
        locations = state.selectedLokasi,
        onDismiss = { viewModel.closeFindBarang() },
        onSelect = { barang ->
            viewModel.selectFromFindBarang(barang)
        },
        showSatuan = true,
        onMultiSelect = { batchItems ->
            viewModel.addBatchItems(batchItems)
        }
    )

    snr.keikopos.feature.shared.AuthorizationDialog(
        state = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth,
    )

    if (showScanner) {
        // The scanned code is written to the barcode field before the lookup, so the lookup reads
        // the new value.
        snr.keikopos.feature.tools.scanner.ScannerDialog(
            onDismiss = { showScanner = false },
            onResult = {
                viewModel.onBarcodeChange(it)
                showScanner = false
                viewModel.onLookupBarang()
            }
        )
    }

    if (showCariSupplier) {
        // The sheet skips the half-open state and opens fully.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            show = showCariSupplier,
            onDismiss = { showCariSupplier = false },
            sheetState = sheetState,
            isResponsive = isWideScreen,
            heightMultiplier = 0.6f
        ) {
            snr.keikopos.feature.transaksi.purchaseorder.FindSupplierPanel(
                repositorySwitcher = viewModel.repositorySwitcher,
                sessionManager = viewModel.sessionManager,
                currentSelected = viewModel.state.selectedSupplier,
                onDismiss = { showCariSupplier = false },
                onSelect = { supplier ->
                    viewModel.selectSupplier(supplier)
                    showCariSupplier = false
                }
            )
        }
    }

    if (showSupplierScanner) {
        snr.keikopos.feature.tools.scanner.ScannerDialog(
            onDismiss = { showSupplierScanner = false },
            onResult = { text ->
                // Search supplier by name/phone and auto-select if found
                CoroutineScope(Dispatchers.Main).launch {
                    // Without a current company nothing is looked up and the dialog stays open.
                    val perusahaanId = viewModel.sessionManager.currentPerusahaan?.id ?: return@launch
                    val suppliers = withContext(Dispatchers.IO) {
                        // The full supplier list is fetched off the main thread on every scan and
                        // filtered in memory.
                        viewModel.repositorySwitcher.repo.getSuppliersList(perusahaanId)
                    }
                    // The first match wins. Names compare ignoring case, phone numbers compare
                    // exactly, and a supplier with a null phone never matches by phone.
                    val found = suppliers.find {
                        it.nama.contains(text, ignoreCase = true) ||
                                (it.telepon?.contains(text) ?: false)
                    }
                    // With no match the scanner dialog stays open, so another code can be scanned.
                    if (found != null) {
                        viewModel.selectSupplier(found)
                        showSupplierScanner = false
                    }
                }
            }
        )
    }

    // Varian & Unit Selectors
    if (state.showVarianSelector) {
        snr.keikopos.feature.shared.VarianListSheet(
            show = true,
            onDismiss = { viewModel.dismissVarian() },
            varians = state.varianOptions,
            onSelect = { viewModel.onVarianSelected(it) },
            productName = state.selectedBarang?.nama ?: ""
        )
    }

    if (state.showUnitSelector) {
        // Filter out units that are already in the cart
        val unitIdsInCart = state.cartItems.mapNotNull { it.unitId }.toSet()
        val availableUnits = state.unitOptions.filter { it.id !in unitIdsInCart }

        snr.keikopos.feature.shared.UnitListSheet(
            show = true,
            onDismiss = { viewModel.dismissUnit() },
            units = availableUnits,
            onSelect = { viewModel.onUnitSelected(it) },
            productName = state.selectedBarang?.nama ?: "",
            hpp = state.selectedBarang?.hpp ?: 0.0
        )
    }

}
