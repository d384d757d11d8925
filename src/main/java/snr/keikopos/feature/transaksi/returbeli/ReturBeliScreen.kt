/*
 * Builds the purchase-return (retur beli) screen in Compose. A single ReturBeliViewModel owns all
 * transaction data, and every composable here reads one ReturBeliState snapshot and sends user
 * actions back to view-model methods. The screen switches on state.showList between a history list
 * and an entry form. Wide screens lay the form out in two columns and show the history inline;
 * narrow screens stack the sections and show the history in a bottom sheet. Keyboard focus is
 * driven from the view model: it sets focusRequesterTarget, an effect here moves focus to the
 * matching field, and the target is then reset. Dialogs and sheets open either from state flags or
 * from local MutableState flags passed down to child composables. These cover finding goods,
 * authorization, barcode scanning, supplier search and variant and unit pickers.
 */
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
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Surface
import snr.keikopos.global.CustomButton
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomOutlinedButton
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatNumber

// Builds the return-purchase screen: it sets up the view model, focus requesters and dialogs,
// handles keyboard shortcuts and toasts, and lays out the scaffold with its sheets.
@Composable
fun ReturBeliScreen(onBack: () -> Unit) {
    // Both dependencies come from composition locals, so the screen only works under a provider
    // that supplies a repository switcher and a session manager.
    val rs = LocalRepositorySwitcher.current
    // The session manager is also read directly by the Ctrl+B shortcut to check the current
    // company's business type.
    val sm = LocalSessionManager.current

    // The view model is keyed only on the repository switcher. A new switcher instance builds a
    // fresh view model and drops the cart. A change to the session manager alone keeps the
    // existing instance.
    val viewModel = remember(rs) { ReturBeliViewModel(rs, sm) }
    // This snapshot is captured by the key handler and the callbacks built during this
    // composition, so they see the state as of the latest recomposition.
    val state = viewModel.state

    // Delegated state, so a change in screen width recomposes the screen and switches between the
    // two-column and stacked layouts.
    val isWideScreen by AppState.isWideScreenState()

    // Handle Back Press linked to view state
    BackHandler(true) {
        // The same rule is used by Escape and the toolbar back icon: from the history list, back
        // returns to the entry form; from the form, it leaves the screen.
        if (state.showList) viewModel.toggleView()
        else onBack()
    }

    // Remembered so that queued snackbars survive recomposition; the toast effect below feeds it.
    val snackbarHostState = remember { SnackbarHostState() }
    // Composition-bound scope, handed to the content so the history filter button can launch the
    // suspending loadHistory call.
    val scope = rememberCoroutineScope()

    // Focus Requesters untuk barang items
    val barcodeFocus = remember { FocusRequester() }
    // The quantity, price and unit requesters are attached only inside the block that runs while
    // state.selectedBarang is set. Before a barang is chosen, those fields do not exist.
    val qtyFocus = remember { FocusRequester() }
    // Bound to the Harga Retur field. The Qty field's Next action targets this, so pressing Next
    // moves from quantity to price.
    val hargaFocus = remember { FocusRequester() }
    // Bound to the Satuan dropdown. Confirming a unit there moves the target on to Qty.
    val satuanFocus = remember { FocusRequester() }
    
    // Focus Requester untuk header section
    val mainFocus = remember { FocusRequester() }
    
    // Filter & Dialog States
    val showScannerState = remember { mutableStateOf(false) }
    // The MutableState objects themselves are passed down so children can open the dialogs; the
    // delegated vars are used here to read and close them.
    var showScanner by showScannerState
    val showCariSupplierState = remember { mutableStateOf(false) }
    var showCariSupplier by showCariSupplierState
    val showSupplierScannerState = remember { mutableStateOf(false) }
    var showSupplierScanner by showSupplierScannerState

    // Keyed on the requested target, so the effect runs again only when that value changes.
    // Without a hardware keyboard, no focus is requested, so touch users are not given a field and
    // soft keyboard they did not tap.
    LaunchedEffect(state.focusRequesterTarget) {
        when(state.focusRequesterTarget) {
            // Each branch maps one FocusTarget to its requester. Any other value, including None
            // and null, falls through without moving focus.
            ReturBeliState.FocusTarget.Barcode -> {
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
        // Reset happens only after a real target, so the reset itself (which changes the key
        // again) does not cause an endless cycle of resets. Clearing the target also lets the same
        // target be requested again later, because the key must change for the effect to rerun.
        if (state.focusRequesterTarget != ReturBeliState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Keyboard Shortcuts
    val onKeyEvent: (KeyEvent) -> Boolean = { event ->
        var handled = false
        if (event.type == KeyEventType.KeyDown) {
            // Only key-down events are handled, so one press does not trigger twice on release.
            when (event.key) {
                // Escape always consumes the key, whether it leaves the history list or the whole
                // screen.
                Key.Escape -> {
                    if (state.showList) viewModel.toggleView()
                    else onBack()
                    handled = true
                }

                // Opens the batch dialog for the last cart item only. For example, with three
                // items the index passed is 2. The isNotEmpty guard keeps the index from becoming
                // -1. When Ctrl is not held or the business type is not allowed, handled stays
                // false and the B reaches the focused field as normal typing.
                Key.B -> {
                    // Ctrl+B untuk View Batch - hanya untuk Apotek, Manufaktur dan Retail
                    if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
                        // Matching is exact and case-sensitive. A null company or a null tipeUsaha
                        // is never in this list, so the shortcut does nothing in that case.
                        val tipeUsahaAllowed = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                        if (sm.currentPerusahaan?.tipeUsaha in tipeUsahaAllowed) {
                            viewModel.openBatchDialog(state.cartItems.size - 1)
                            handled = true
                        }
                    }
                }

                // Insert has two meanings: in the history list it returns to the form, and in the
                // form it starts a new transaction through newTransaction.
                Key.Insert -> {
                    if (state.showList) viewModel.toggleView()
                    else viewModel.newTransaction()
                    handled = true
                }
            }
        }
        handled
    }
    // showSnackbar suspends until the snackbar is dismissed, and only then is the message
    // consumed. If a new message arrives first, the effect restarts with it, and the earlier
    // message's consumeToast call never runs.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // Keyboard focus follows the view state
    LaunchedEffect(state.showList) {
        // Runs on every switch between list and form. The 300 ms delay gives the newly shown
        // layout time to compose before its requester is asked for focus.
        if (!state.showList) {
            delay(300.toDuration(DurationUnit.MILLISECONDS))
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300.toDuration(DurationUnit.MILLISECONDS))
            // In the list view, focus goes to the focusable content box that carries mainFocus, so
            // Escape and Insert keep working without any field focused.
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // Only narrow layouts show the history as a sheet. Wide layouts render it inline in
    // ReturBeliScreenContent, and the stacked form stays composed underneath this sheet.
    if (!isWideScreen && state.showList) {
        ReturBeliHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleView() }
        )
    }

    // The scaffold is transparent so the background behind the screen shows through. The snackbar
    // is lifted 72 dp above the navigation bar. It also follows the IME only while a barang is
    // selected, because that is when the quantity and price fields can raise the keyboard.
    Scaffold(
        topBar = {
            ReturBeliTopAppBar(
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
        ReturBeliScreenContent(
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
            showCariSupplier = showCariSupplierState,
            showSupplierScanner = showSupplierScannerState,
            padding = paddingValues
        )
    }

    // Dialog Integration

    FindBarangModal(
        visible = state.showFindBarangModal,
        currentLokasi = state.selectedLokasi,
        onClose = { viewModel.closeFindBarang() },
        onSelect = { barang ->
            viewModel.onBarangSelected(barang)
        },
        multiSelect = true,
        onMultiSelect = { batchItems ->
            viewModel.addMultipleBarangs(batchItems)
        }
    )

    // The dialog is driven entirely by state.authState; every callback goes straight to the view
    // model, which decides when the dialog shows and what confirming does.
    snr.keikopos.feature.shared.AuthorizationDialog(
        authState = state.authState,
        onUserSelected = viewModel::onAuthUserSelected,
        onPasswordChange = viewModel::onAuthPasswordChange,
        onConfirm = viewModel::confirmAuth,
        onDismiss = viewModel::closeAuth,
    )

    // Order matters on a scan: the code is written into the input first, so checkBarang looks up
    // the scanned value and not the previous text. The dialog is closed before the lookup.
    if (showScanner) {
        snr.keikopos.feature.tools.scanner.ScannerDialog(
            onDismiss = { showScanner = false },
            onResult = {
                viewModel.onKodeInputChange(it)
                showScanner = false
                viewModel.checkBarang()
            }
        )
    }

    // Composed only while the flag is true. As a result, the sheet state is created fresh and
    // fully expanded (skipPartiallyExpanded) each time the sheet opens. On wide screens the sheet
    // takes 60% of the width.
    if (showCariSupplier) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            visible = showCariSupplier,
            onDismiss = { showCariSupplier = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            widthFraction = 0.6f
        ) {
            // Both closing the search and picking a supplier clear the same flag, which removes
            // this whole block from composition.
            CariSupplierSheet(viewModel, showCariSupplierState)
        }
    }

    // The scanned text is treated as a search term against supplier name or phone, not as a
    // supplier code.
    if (showSupplierScanner) {
        snr.keikopos.feature.tools.scanner.ScannerDialog(
            onDismiss = { showSupplierScanner = false },
            onResult = { text ->
                // Search supplier by name/phone and auto-select if found
                CoroutineScope(Dispatchers.Main).launch {
                    // With no current company the scan result is dropped and the scanner stays
                    // open.
                    val perusahaanId = viewModel.sessionManager.currentPerusahaan?.id ?: return@launch
                    // The repository call runs on the IO dispatcher; the search and the state
                    // updates after it run back on the main dispatcher.
                    val suppliers = withContext(Dispatchers.IO) {
                        viewModel.repositorySwitcher.supplierRepository.getSupplierList()
                    }
                    // The first match in list order wins. Names match as a case-insensitive
                    // substring; phone numbers match case-sensitively, and a null phone never
                    // matches. For example, scanning "ani" selects the first supplier whose name
                    // contains "Ani" or "ANI". An empty scan text matches the first supplier,
                    // because every string contains the empty string.
                    val found = suppliers.find {
                        it.nama.orEmpty().contains(text, ignoreCase = true) ||
                                (it.telepon?.contains(text) ?: false)
                    }
                    // On a match, the supplier's kode goes to onSupplierChange and the scanner
                    // closes. With no match nothing is selected and the scanner dialog stays open
                    // for another scan.
                    if (found != null) {
                        viewModel.onSupplierChange(found.kode)
                        showSupplierScanner = false
                    }
                }
            }
        )
    }

    // Varian & Unit Selectors
    if (state.showVarianSelector) {
        // visible is fixed to true because the flag check above already controls whether the sheet
        // exists; dismissing goes through the view model so the flag is cleared there.
        snr.keikopos.feature.shared.VarianListSheet(
            visible = true,
            onDismiss = { viewModel.dismissVarian() },
            varianList = state.varianOptions,
            onSelect = { viewModel.selectVarian(it) },
            barangNama = state.selectedBarang?.nama ?: ""
        )
    }

    // The exclusion uses the unit ids of every cart line, whichever barang it belongs to. Cart
    // lines with a null unitId exclude nothing. For example, with units 4 and 7 in the cart and
    // options 4, 5 and 7, only unit 5 is offered.
    if (state.showUnitSelector) {
        // Filter out units that are already in the cart
        val unitIdsInCart = state.cartItems.mapNotNull { it.unitId }.toSet()
        val availableUnits = state.unitOptions.filter { it.id !in unitIdsInCart }

        // The price shown with the unit list is the barang's hpp, or 0.0 when no barang is
        // selected or it has no hpp.
        snr.keikopos.feature.shared.UnitListSheet(
            visible = true,
            onDismiss = { viewModel.dismissUnit() },
            unitList = availableUnits,
            onSelect = { viewModel.selectUnit(it) },
            barangNama = state.selectedBarang?.nama ?: "",
            barangHarga = state.selectedBarang?.hpp ?: 0.0
        )
    }

}

private fun selectBarang(viewModel: ReturBeliViewModel, barang: v_BarangModel) {
    viewModel.onBarangSelected(barang)
}

private fun addBarangs(viewModel: ReturBeliViewModel, items: Map<String, Pair<v_BarangModel, Double>>) {
    viewModel.addMultipleBarangs(items)
}

private fun onScanBarcode(viewModel: ReturBeliViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    setShowScanner(showScanner, false)
}

/**
 * Applies the supplier by its kode first and then hides the search sheet, so the header updates in
 * the same pass that closes it.
 */
private fun onSupplierPicked(viewModel: ReturBeliViewModel, showCariSupplier: MutableState<Boolean>, supplier: SupplierModel) {
    viewModel.onSupplierChange(supplier.kode)
    setShowCariSupplier(showCariSupplier, false)
}

/**
 * Declared on ColumnScope because it is called as the content lambda of CommonResponsiveSheet at
 * the supplier-search call site.
 */
@Composable
private fun ColumnScope.CariSupplierSheet(viewModel: ReturBeliViewModel, showCariSupplier: MutableState<Boolean>) {
    // Both closing the search and clicking an item clear the same sheet flag; only the item path
    // also changes the supplier.
    CariSupplier(
        onClose = { setShowCariSupplier(showCariSupplier, false) },
        onItemClick = { onSupplierPicked(viewModel, showCariSupplier, it) }
    )
}

private fun onSupplierScanned(viewModel: ReturBeliViewModel, showSupplierScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onSupplierChange(barcode)
    setShowSupplierScanner(showSupplierScanner, false)
}

private fun selectVarian(viewModel: ReturBeliViewModel, it: BarangVarianEntity) {
    viewModel.selectVarian(it)
}

private fun selectUnit(viewModel: ReturBeliViewModel, it: BarangUnitEntity) {
    viewModel.selectUnit(it)
}

private fun toggleSupplierInfo(viewModel: ReturBeliViewModel, it: Boolean) {
    viewModel.toggleSupplierInfo()
}

// Input is ignored.
private fun acceptText(it: String) {
}

// Input is ignored.
private fun acceptOtherText(it: String) {
}

@Composable
private fun SupplierIconButtons(onScanSupplier: () -> Unit, onSearchSupplier: () -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onScanSupplier,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode supplier"
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onSearchSupplier,
            contentDescription = "Cari",
            tooltip = "Cari supplier"
        )
    }
}

private fun selectTipePpn(tipePpnLabels: List<String>, viewModel: ReturBeliViewModel, tipePpnValues: List<String>, label: String) {
    val idx = tipePpnLabels.indexOf(label)
    if (idx >= 0) viewModel.onTipePpnChange(tipePpnValues[idx])
}

/**
 * Header fields of the return: the transaction number, the supplier picker and the PPN type. The
 * caller supplies the supplier search and scan callbacks, which just raise screen-level dialog
 * flags.
 */
@Composable
private fun ReturBeliInfoSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onSearchSupplier: () -> Unit,
    onScanSupplier: () -> Unit = {}
) {
    // The No. Transaksi field above discards edits, because its onValueChange is empty; it only
    // displays returHead.noTrx.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // No. Transaksi
        CustomInput(
            value = state.returHead.noTrx,
            onValueChange = { },
            label = "No. Transaksi",
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            contentDescription = "Nomor transaksi retur beli"
        )

        // Supplier — click to search
        val supplierText = "${state.returHead.supplier ?: "000"} — ${state.returHead.namaSupplier ?: ""}"
        // The text is built as "kode — nama". With no supplier it shows "000 — ", and with a kode
        // but no name it shows "kode — ". Typed edits are dropped, so the supplier can only change
        // through the search sheet or the scanner. Clicking anywhere on the field opens the
        // search.
        CustomInput(
            value = supplierText,
            onValueChange = { },
            label = "Supplier (F5)",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSearchSupplier() },
            enabled = true,
            contentDescription = "Pilih atau cari supplier",
            trailingIcon = {
                Row {
                    // Opens the supplier scanner, whose result is matched by name or phone in
                    // ReturBeliScreen.
                    IconButton(
                        onClick = { onScanSupplier() },
                        modifier = Modifier.size(20.dp)
                    ) {
                        Icon(Icons.Filled.QrCodeScanner, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                    // Does the same as clicking the field body: raises the supplier search sheet.
                    IconButton(
                        onClick = { onSearchSupplier() },
                        modifier = Modifier.size(20.dp)
                    ) {
                        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                }
            }
        )

        // Tipe PPN — selection forwarded to viewModel
        run {
            // Maps each stored PPN type to the label shown in the dropdown.
            val tipePpnDisplay = mapOf(
                "EXCLUDED" to "PPN Excl (harga + PPN)",
                "INCLUDED" to "PPN Incl (harga sudah termasuk PPN)",
                "NON_PPN" to "Non PPN"
            )
            // This list fixes the option order, and the labels below are built in the same order,
            // so one index refers to the same option in both lists.
            val tipePpnValues = listOf("EXCLUDED", "INCLUDED", "NON_PPN")
            // A value with no display text would fall back to the raw value as its label; all
            // three values here have labels.
            val tipePpnLabels = tipePpnValues.map { tipePpnDisplay[it] ?: it }
            // An unknown or unset state.inputTipePpn displays as the Excl label. On selection, the
            // label is mapped back by index; for example, "Non PPN" is at index 2, which gives
            // "NON_PPN". A label not in the list is passed through unchanged.
            CustomExposedDropdown(
                value = tipePpnDisplay[state.inputTipePpn] ?: "PPN Excl (harga + PPN)",
                label = "Tipe PPN",
                options = tipePpnLabels,
                onValueChange = { displayLabel ->
                    val idx = tipePpnLabels.indexOf(displayLabel)
                    val value = if (idx >= 0) tipePpnValues[idx] else displayLabel
                    viewModel.onTipePpnChange(value)
                },
                contentDescription = "Included = harga sudah termasuk PPN. Excluded = harga + PPN terpisah.",
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel: ReturBeliViewModel
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            Icons.Default.QrCode,
            onShowScanner,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )
        CustomIconButton(
            Icons.Default.Search,
            { viewModel.openFindBarang() },
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            tooltip = "Cari barang"
        )
    }
}

@Composable
private fun ScanAndSearchRowLabeled(
    onShowScanner: () -> Unit,
    viewModel: ReturBeliViewModel
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            Icons.Default.QrCode,
            onShowScanner,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode barang"
        )
        CustomIconButton(
            Icons.Default.Search,
            { viewModel.openFindBarang() },
            contentDescription = "Cari Barang",
            tooltip = "Cari barang"
        )
    }
}

// Text changes on this field are ignored.
private fun KeypadClick_ignoreText(it: kotlin.String) {
}

private fun KeyboardActions_checkBarangOnDone(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.checkBarang()
}

private fun KeyboardActions_moveFocusToHargaFromScanField(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun KeypadClick_qtyFromText(viewModel: ReturBeliViewModel, text: kotlin.String) {
    viewModel.onQtyChange(text.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActions_addItemOnDone(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.addItem()
}

private fun KeypadClick_hargaFromText(viewModel: ReturBeliViewModel, text: kotlin.String) {
    viewModel.onHargaChange(text.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActions_moveFocusToHargaFromQty(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun KeypadClick_qtyFromTextInQtyField(viewModel: ReturBeliViewModel, text: kotlin.String) {
    viewModel.onQtyChange(text.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActions_addItemFromQtyField(
    viewModel: ReturBeliViewModel,
    scope: KeyboardActionScope
) {
    viewModel.addItem()
}

private fun KeypadClick_hargaFromTextInHargaField(viewModel: ReturBeliViewModel, text: kotlin.String) {
    viewModel.onHargaChange(text.toDoubleOrNull() ?: 0.0)
}

// Cart content: an empty notice or a scrollable list of cart items.
@Composable
private fun ReturBeliCartContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBatch: ((Int) -> Unit)?
) {
    // An empty cart shows a centred notice instead of an empty list.
    if (state.cartItems.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Keranjang Kosong", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        // Fills the height given by the caller; in the form layouts that is the space left after
        // the other sections.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows carry no explicit keys, so they are identified by position.
            // ReturBeliCartItemContent builds a row renderer from the whole cart, and that
            // renderer is then called with this item scope and index.
            itemsIndexed(state.cartItems) { index, item ->
                ReturBeliCartItemContent(state.cartItems, onBatch, viewModel)(this, index)
            }
        }
    }
}

// Total-return block: shows the amount to pay, with the PPN breakdown when PPN applies.
@Composable
private fun ReturBeliSummaryContent(state: ReturBeliState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("TOTAL RETUR", style = MaterialTheme.typography.labelSmall, color = Color.White)
            Text(
                if (state.ppnAmount > 0) formatCurrency(state.totalBayar) else formatCurrency(state.grandTotal),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = Color.White
            )
            if (state.ppnAmount > 0) {
                Text(
                    "Subtotal: ${formatCurrency(state.grandTotal)} + PPN ${state.ppnRate.toInt()}%: ${formatCurrency(state.ppnAmount)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(0.8f)
                )
            }
        }
    }
}

// Extension handlers for ReturBeliViewModel
private fun ReturBeliViewModel.toggleCardPaymentHandler(key: String) {
    toggleCardPayment(key == "non_tunai")
}

private fun ReturBeliViewModel.noBgChangeHandler(it: String) { onNoBGChange(it) }
private fun ReturBeliViewModel.bankBgChangeHandler(it: String) { onBankBGChange(it) }
private fun ReturBeliViewModel.tglBgChangeHandler(it: String) { onTglBGChange(it) }
private fun ReturBeliViewModel.jatuhTempoBgChangeHandler(it: String) { onJatuhTempoBGChange(it) }
private fun ReturBeliViewModel.bankChangeHandler(it: String) { onBankChange(it) }

// Summary of the return-purchase: total, tax rows, payment method, giro/bank inputs and the save button.
@Composable
fun ReturBeliSummarySection(state: ReturBeliState, viewModel: ReturBeliViewModel) {
    // Shows the return totals, the payment method and the save button. The headline figure is
    // always grandTotal; the DPP and PPN rows appear only when a PPN rate is set.
    Surface {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CommonUiDimens.cornerSm),
                color = MaterialTheme.colorScheme.primary
            ) {
                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                    Text(
                        "TOTAL RETUR",
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Shows grandTotal regardless of PPN type; the tax parts appear in the rows
                    // below.
                    Text(
                        formatCurrency(state.grandTotal),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }

            // Tax breakdown is only shown when PPN applies
            if (state.ppnRate > 0.0) {
                // Shows the taxable base as computed by the view model; this screen does no tax
                // arithmetic itself.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("DPP (Dasar Pengenaan Pajak)", style = MaterialTheme.typography.labelMedium)
                    Text(formatCurrency(state.dpp), style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The rate is truncated, not rounded, for the label; for example, 11.5 is
                    // shown as "PPN (11%)".
                    Text(
                        "PPN (${state.ppnRate.toInt()}%)",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        formatCurrency(state.ppnAmount),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Positional arguments, in order: the tabs, the selected key, the change callback and
            // the modifier, followed by two flags defined by ModernTab. The selected tab comes
            // from isCardPayment. Picking a tab sends true only for the "non_tunai" key.
            ModernTab(
                listOf(
                    ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
                    ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
                ),
                if (state.isCardPayment) "non_tunai" else "tunai",
                { key -> viewModel.toggleCardPayment(key == "non_tunai") },
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                false,
                true
            )

            // Bilyet giro details
            if (state.metodeBayar == "bg") {
                // The giro fields appear only when metodeBayar is exactly "bg". Null values are
                // shown as empty text, and every edit goes straight to its own view-model setter.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        state.noBG ?: "",
                        { viewModel.onNoBGChange(it) },
                        "No. BG",
                        Modifier.weight(1f),
                        placeholder = "Nomor Bilyet Giro"
                    )
                    CustomInput(
                        state.bankBG ?: "",
                        { viewModel.onBankBGChange(it) },
                        "Bank BG",
                        Modifier.weight(1f),
                        placeholder = "Nama bank penerbit BG"
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Dates are kept as raw strings. The placeholder suggests yyyy-MM-dd, but
                    // nothing here parses or checks the format.
                    CustomInput(
                        state.tglBG ?: "",
                        { viewModel.onTglBGChange(it) },
                        "Tanggal BG",
                        Modifier.weight(1f),
                        placeholder = "Tanggal BG (yyyy-MM-dd)"
                    )
                    CustomInput(
                        state.jatuhTempoBG ?: "",
                        { viewModel.onJatuhTempoBGChange(it) },
                        "Jatuh Tempo BG",
                        Modifier.weight(1f),
                        placeholder = "Jatuh tempo BG (yyyy-MM-dd)"
                    )
                }
            }

            // Bank choice appears only for non-cash payment. Its options come from
            // viewModel.availableBanks, and the search box filters them.
            if (state.isCardPayment) {
                CustomExposedDropdown(
                    state.returHead.bank ?: "",
                    "Bank (EDC)",
                    viewModel.availableBanks,
                    { viewModel.onBankChange(it) },
                    placeholder = "Pilih bank untuk pembayaran non-tunai",
                    searchable = true
                )
            }

            // Saving is possible only with at least one cart line. The button shows a spinner
            // while state.isSaving is true; saveTransaction does the actual work.
            CustomButton(
                "SIMPAN TRANSAKSI",
                { viewModel.saveTransaction() },
                Modifier.fillMaxWidth(),
                isLoading = state.isSaving,
                enabled = state.cartItems.isNotEmpty()
            )
        }
    }
}

// Top app bar pieces of the retur beli screen: the bar's title, its back
// navigation icon and its action buttons.
@Composable
private fun TopAppBarTitle(state: ReturBeliState) {
    // The title tells the two modes apart; the transaction number subtitle appears only on the
    // entry form.
    Column {
        Text(
            text = if (state.showList) "Riwayat Retur Beli" else "Retur Beli",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        if (!state.showList) {
            Text(
                text = state.returHead.noTrx,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

// Back leaves the history list first; from the input form it leaves the screen
@Composable
private fun TopAppBarNavigationIcon(state: ReturBeliState, viewModel: ReturBeliViewModel, onBack: () -> Unit) {
    // The click lambda is remembered with state as a key, so it is rebuilt whenever the state
    // changes and always tests the current showList value.
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = remember(state, viewModel, onBack) { {
            if (state.showList) viewModel.toggleView() else onBack()
        } },
        contentDescription = "Kembali",
        tint = MaterialTheme.colorScheme.primary,
        size = 60.dp,
        cornerRadius = 12.dp,
        tooltip = "Kembali"
    )
}

/**
 * The help button is always shown. A single outlined button toggles between the two views, and its
 * label and icon show where it leads.
 */
@Composable
private fun RowScope.TopAppBarActions(state: ReturBeliState, viewModel: ReturBeliViewModel) {
    // Tombol Bantuan
    HelpButton(keyword = "Retur Pembelian")

    when {
        state.showList -> {
            // The lambda does not read state, so keying it on the view model alone is enough.
            CustomOutlinedButton(
                onClick = remember(viewModel) { { viewModel.toggleView() } },
                text = "INPUT BARU",
                icon = Icons.Default.AddCircle,
                contentDescription = "Buat retur beli baru"
            )
        }
        else -> {
            CustomOutlinedButton(
                onClick = remember(viewModel) { { viewModel.toggleView() } },
                text = "RIWAYAT",
                icon = Icons.AutoMirrored.Filled.List,
                contentDescription = "Lihat riwayat retur beli"
            )
        }
    }

    Spacer(modifier = Modifier.width(CommonUiDimens.spacingSm))
}

// Transparent top app bar of the retur beli screen
@Composable
private fun ReturBeliTopAppBar(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBack: () -> Unit
) {
    // A transparent container matches the transparent Scaffold, so the bar sits on the same
    // background as the content.
    TopAppBar(
        title = { TopAppBarTitle(state) },
        navigationIcon = { TopAppBarNavigationIcon(state, viewModel, onBack) },
        actions = { TopAppBarActions(state, viewModel) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}

// Lays out the history list or the input, cart, info and summary sections,
// and wires the callbacks to the view model.
@Composable
private fun ReturBeliScreenContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    isWideScreen: Boolean,
    mainFocus: FocusRequester,
    onKeyEvent: (androidx.compose.ui.input.key.KeyEvent) -> Boolean,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    showScanner: MutableState<Boolean>,
    showCariSupplier: MutableState<Boolean>,
    showSupplierScanner: MutableState<Boolean>,
    padding: PaddingValues,
    scope: CoroutineScope
) {
    // Every layout sits inside this box. focusRequester comes before focusable so that mainFocus
    // targets this box's own focus node. The preview key handler then catches shortcuts from any
    // focused field inside it.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        // Four layouts in total: wide history, wide form, and narrow form. In narrow mode the form
        // is drawn even when showList is true, because the history then appears as a sheet from
        // ReturBeliScreen.
        if (isWideScreen) {
            // A null historyResult is shown as an empty list. Date, search and expand changes go
            // to the view model. Only the filter button triggers a reload, launched in the
            // screen's coroutine scope.
            if (state.showList) {
                // FULL LIST HISTORY
                ReturBeliHistoryList(
                    historyList = state.historyResult?.items ?: emptyList(),
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    onDelete = { item -> viewModel.deleteHistory(item) },
                    onUndelete = { item -> viewModel.undeleteHistory(item) },
                    selectedDate = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onDateChange = { viewModel.onDateFilterChange(it) },
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateChange = { viewModel.onStartDateChange(it) },
                    onEndDateChange = { viewModel.onEndDateChange(it) },
                    onApplyDateRange = { from, to -> viewModel.applyCustomDateRange(from, to) },
                    searchQuery = state.searchTerm,
                    onSearchQueryChange = { viewModel.onSearchTermChange(it) },
                    onFilterClick = { scope.launch { viewModel.loadHistory() } },
                    expandedNoTrx = state.expandedNoTrx,
                    expandedDetails = state.expandedDetails,
                    onExpand = { viewModel.onHistoryExpand(it) },
                    totalSum = state.totalSum,
                )
            } else {
                // The weights split the width 2:1. The left column (item input and cart) gets two
                // thirds and the right column (header and summary) gets one third.
                Row(
                    modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(2f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ReturBeliInputSection(
                            state = state,
                            viewModel = viewModel,
                            barcodeFocus = barcodeFocus,
                            qtyFocus = qtyFocus,
                            hargaFocus = hargaFocus,
                            satuanFocus = satuanFocus,
                            isWideScreen = true,
                            onShowScanner = { showScanner.value = true }
                        )
                        // Weight 1 makes the cart take the column height left after the input
                        // section, so the cart list scrolls instead of pushing the layout.
                        ReturBeliCartSection(
                            state = state,
                            viewModel = viewModel,
                            onBatch = { viewModel.openBatchDialog(it) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ReturBeliInfoSection(
                            state = state,
                            viewModel = viewModel,
                            onSearchSupplier = { showCariSupplier.value = true },
                            onScanSupplier = { showSupplierScanner.value = true },
                        )
                        ReturBeliSummarySection(state = state, viewModel = viewModel)
                    }
                }
            }
        } else {
            // The narrow order is header, item input, cart, then summary. The cart again takes the
            // remaining height.
            Column(
                modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                horizontalAlignment = Alignment.Start,
            ) {
                ReturBeliInfoSection(
                    state = state,
                    viewModel = viewModel,
                    onSearchSupplier = { showCariSupplier.value = true },
                    onScanSupplier = { showSupplierScanner.value = true },
                )
                ReturBeliInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    isWideScreen = false,
                    onShowScanner = { showScanner.value = true },
                )
                ReturBeliCartSection(
                    state = state,
                    viewModel = viewModel,
                    onBatch = { viewModel.openBatchDialog(it) },
                    modifier = Modifier.weight(1f)
                )
                ReturBeliSummarySection(state = state, viewModel = viewModel)
            }
        }
    }
}

// Item input fields of the return form: the location, barcode, name, unit, quantity and
// price fields, and the add-item buttons, in wide or narrow layout.
@Composable
private fun ReturBeliInputSection(
    isWideScreen: Boolean,
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester
) {
    // Entry fields for one cart line. The barcode row is always shown. The unit, quantity and
    // price fields and the add button appear only once a barang is selected.
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        val spacingSm = CommonUiDimens.spacingSm
        if (isWideScreen) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingSm)
            ) {
                // The location picker appears only with more than one location. With a single
                // location the row shows no picker, and the selection stays as the view model set
                // it.
                if (state.listLokasi.size > 1) {
                    CustomExposedDropdown(
                        label = "Lok",
                        value = state.selectedLokasi,
                        options = state.listLokasi.map { it.kode },
                        onValueChange = viewModel::onLokasiChange,
                        modifier = Modifier.weight(0.2f),
                        fontSize = 14,
                        placeholder = "Pilih lokasi"
                    )
                }
                // Typing updates the code input. IME Next runs checkBarang on the typed text. Key
                // presses go first to onBarcodeKeyEvent in the view model. The scan button also
                // requests focus back on this field once the scanner closes.
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onKodeInputChange,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                    placeholder = "Scan atau ketik barcode/nama barang",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { viewModel.checkBarang() }),
                    trailingIcon = {
                        IconButton(onClick = { onShowScanner(); viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Barcode) }) {
                            Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan QR")
                        }
                    }
                )
                // Read-only echo of the chosen barang's name; it is empty before a selection.
                CustomInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = {},
                    label = "Nama Barang",
                    readOnly = true,
                    modifier = Modifier.weight(1.4f),
                    placeholder = "Nama barang terpilih"
                )
            }
        } else {
            // The narrow row has no name field; the selected name is printed as bold text below
            // instead.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Same single-location rule as the wide row, with a wider share for the picker on
                // small screens.
                if (state.listLokasi.size > 1) {
                    CustomExposedDropdown(
                        label = "Lok",
                        value = state.selectedLokasi,
                        options = state.listLokasi.map { it.kode },
                        onValueChange = viewModel::onLokasiChange,
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14,
                        placeholder = "Pilih lokasi"
                    )
                }
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = viewModel::onKodeInputChange,
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(viewModel::onBarcodeKeyEvent),
                    placeholder = "Scan atau ketik barcode/nama barang",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { viewModel.checkBarang() }),
                    trailingIcon = {
                        IconButton(onClick = { onShowScanner(); viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Barcode) }) {
                            Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan QR")
                        }
                    }
                )
            }
        }

        // Copied to a local val so the null check smart-casts it for the fields below.
        val selectedBarang = state.selectedBarang
        if (selectedBarang != null) {
            // Builds the unit dropdown's display labels and their matching values from the
            // barang's base unit and the multi-price list. Both lists go to the dropdown so a
            // chosen label can be turned back into its value.
            val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(selectedBarang.satuan, state.listMultiPrice)

            if (!isWideScreen) {
                Text(
                    text = selectedBarang.nama ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            Spacer(modifier = Modifier.height(spacingSm))
            
            if (isWideScreen) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacingSm)
                ) {
                    // Confirming a unit, or pressing Done, moves the focus target to Qty. Together
                    // with the Next and Done actions below, this gives the keyboard flow: unit,
                    // then quantity, then price, then add.
                    CustomExposedDropdown(
                        label = "Satuan",
                        value = state.satuan2 ?: "",
                        options = satuanLabels,
                        onValueChange = viewModel::onSatuanChange,
                        modifier = Modifier.weight(0.4f),
                        focusRequester = satuanFocus,
                        onSelectionConfirmed = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        onDone = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        placeholder = "Pilih satuan barang",
                        optionValues = satuanValues
                    )

                    // Zero is shown as an empty field, not "0". Text that does not parse becomes
                    // 0.0; for example, clearing the field or typing "abc" stores 0.0 and the
                    // field shows empty. The thousand separators are only drawn by the visual
                    // transformation.
                    CustomInput(
                        value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                        onValueChange = { viewModel.onQtyChange(it.toDoubleOrNull() ?: 0.0) },
                        label = "Qty",
                        modifier = Modifier.weight(0.3f).focusRequester(qtyFocus).onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                        placeholder = "Jumlah barang retur",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )

                    // Same empty-for-zero and parse-to-0.0 rule as Qty. IME Done adds the line
                    // directly with addItem, just like the TAMBAH button.
                    CustomInput(
                        value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                        onValueChange = { viewModel.onHargaChange(it.toDoubleOrNull() ?: 0.0) },
                        label = "Harga Retur",
                        modifier = Modifier.weight(0.5f).focusRequester(hargaFocus).onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                        placeholder = "Harga retur per satuan",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )

                    // Top padding lines the button up with the labelled input fields beside it.
                    // The loading state is fixed off because adding an item shows no progress.
                    CustomButton(
                        text = "TAMBAH",
                        onClick = { viewModel.addItem() },
                        modifier = Modifier.height(56.dp).padding(top = 8.dp),
                        icon = Icons.Default.AddCircle,
                        contentDescription = "Tambah item ke keranjang",
                        isLoading = false
                    )
                }
            } else {
                // The narrow form splits the same fields over two rows: unit and quantity first,
                // then price with an icon add button. The focus and IME chain is the same as in
                // the wide layout.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacingSm)
                ) {
                    CustomExposedDropdown(
                        label = "Satuan",
                        value = state.satuan2 ?: "",
                        options = satuanLabels,
                        onValueChange = viewModel::onSatuanChange,
                        modifier = Modifier.weight(1f),
                        focusRequester = satuanFocus,
                        onSelectionConfirmed = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        onDone = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) },
                        placeholder = "Pilih satuan barang",
                        optionValues = satuanValues
                    )

                    CustomInput(
                        value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                        onValueChange = { viewModel.onQtyChange(it.toDoubleOrNull() ?: 0.0) },
                        label = "Qty",
                        modifier = Modifier.weight(0.7f).focusRequester(qtyFocus).onPreviewKeyEvent(viewModel::onQtyKeyEvent),
                        placeholder = "Jumlah barang retur",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )
                }

                Spacer(modifier = Modifier.height(spacingSm))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(spacingSm)
                ) {
                    // Same value handling as the wide price field; IME Done adds the line.
                    CustomInput(
                        value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                        onValueChange = { viewModel.onHargaChange(it.toDoubleOrNull() ?: 0.0) },
                        label = "Harga Retur",
                        modifier = Modifier.weight(1f).focusRequester(hargaFocus).onPreviewKeyEvent(viewModel::onHargaKeyEvent),
                        placeholder = "Harga retur per satuan",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.addItem() }),
                        visualTransformation = snr.keikopos.global.ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End
                    )

                    // A compact icon does the same as the wide TAMBAH button: addItem with the
                    // current inputs.
                    CustomIconButton(
                        icon = Icons.Default.AddCircle,
                        onClick = { viewModel.addItem() },
                        contentDescription = "Tambah",
                        containerColor = MaterialTheme.colorScheme.primary,
                        size = 48.dp,
                        tooltip = "Tambah item ke keranjang"
                    )
                }
            }
        }
    }
}

// Keranjang retur: kartu berisi daftar item (ReturBeliCartContent).
@Composable
private fun ReturBeliCartSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a weight set by the parent column is kept and full
    // width is added on top.
    snr.keikopos.global.CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        ReturBeliCartContent(state, viewModel, onBatch)
    }
}

private fun setShowScanner(showScanner: MutableState<Boolean>, value: Boolean) { showScanner.value = value }

/**
 * Setting false removes the supplier sheet from composition in ReturBeliScreen, because that block
 * is composed only while this flag is true.
 */
private fun setShowCariSupplier(showCariSupplier: MutableState<Boolean>, value: Boolean) { showCariSupplier.value = value }

private fun setShowSupplierScanner(showSupplierScanner: MutableState<Boolean>, value: Boolean) { showSupplierScanner.value = value }
