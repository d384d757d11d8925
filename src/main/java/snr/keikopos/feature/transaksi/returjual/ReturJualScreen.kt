/*
 * Builds the Compose screen for entering and saving a return-sale (ReturJual) transaction and for
 * browsing its history. ReturJualScreen creates one ReturJualViewModel from the composition locals
 * and reads its state on every recomposition. Most user actions go back to the view model through
 * small forwarding functions. The only exceptions are three local dialog flags for the item
 * scanner, the customer search and the customer scanner. Focus moves by setting
 * state.focusRequesterTarget, which a LaunchedEffect turns into a request on one of the remembered
 * FocusRequesters. Keyboard shortcuts go through a preview key handler on the root Box of the
 * content. The layout picks a two-column or a single-column arrangement from
 * AppState.isWideScreenState().
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.ReturJualHeadModel
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.Alignment
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.v_BarangModel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.formatCurrency
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomOutlinedButton
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.global.CustomCard
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatNumber

/**
 * Entry composable of the screen. It wires back handling, shortcuts, focus moves and toasts. It
 * then draws the Scaffold, followed by the modal layers: item search, authorization, scanners,
 * customer search, and the variant and unit pickers. The overlays are declared after the Scaffold
 * and read the same state snapshot as the content.
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ReturJualScreen(
    onBack: () -> Unit
) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current

    // The remember key is only repositorySwitcher. A new switcher gives a new view model with
    // fresh state. A different sessionManager on its own keeps the old view model.
    val viewModel = remember(repositorySwitcher) {
        ReturJualViewModel(repositorySwitcher, sessionManager)
    }
    // The whole screen derives from this snapshot. onKeyEvent is re-remembered whenever it
    // changes, so shortcuts always see the current cart and view.
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()

    // A back press follows the same rule as the Escape key and the navigation icon. From the
    // history list it returns to the input form; only from the form does it leave the screen.
    BackHandler(enabled = true) {
        if (state.showList) viewModel.toggleView() else onBack()
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // The scope belongs to this composition. The history filter button launches its load here, so
    // the load is cancelled if the screen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The barcode, qty, harga and satuan requesters are attached to the matching fields in
    // ReturJualInputSectionContent. mainFocus is attached to the focusable root Box of the
    // content.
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

    // The effect is keyed on the target value, so it reruns only when the value changes. Asking
    // for Qty twice in a row would run it once unless the target moved in between. That is why the
    // target is handed back through resetFocus after use. Without a hardware keyboard the request
    // is skipped, but the reset still happens.
    LaunchedEffect(state.focusRequesterTarget) {
        when (state.focusRequesterTarget) {
            ReturJualState.FocusTarget.Barcode -> if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
            ReturJualState.FocusTarget.Qty -> if (AppState.isHardwareKeyboardAvailable()) qtyFocus.requestFocus()
            ReturJualState.FocusTarget.Harga -> if (AppState.isHardwareKeyboardAvailable()) hargaFocus.requestFocus()
            ReturJualState.FocusTarget.Satuan -> if (AppState.isHardwareKeyboardAvailable()) satuanFocus.requestFocus()
            else -> {}
        }
        // No reset is issued for None or null. This keeps the effect from calling resetFocus again
        // for an idle value.
        if (state.focusRequesterTarget != ReturJualState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // The handler returns true to consume a key and false to let it reach the focused field. It
    // reacts to KeyDown only, so each press acts once rather than again on release.
    val onKeyEvent = remember(state, viewModel, onBack, sessionManager) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    // Escape behaves like back: it closes the history list first and leaves the
                    // screen only from the form.
                    Key.Escape -> { if (state.showList) viewModel.toggleView() else onBack(); true }
                    // Insert either returns from the list to the form or starts a new transaction
                    // on the form.
                    Key.Insert -> { if (state.showList) viewModel.toggleView() else viewModel.newTransaction(); true }
                    // F5 is consumed in both views but opens the item search only on the form.
                    Key.F5 -> { if (!state.showList) viewModel.openFindBarang(); true }
                    // Delete removes the last cart row. With 3 rows it removes index 2. Because
                    // this is a preview handler on the parent, Delete never reaches a focused text
                    // field while the cart has rows. With an empty cart it passes through.
                    Key.Delete -> {
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.removeItem(state.cartItems.size - 1)
                            true
                        } else false
                    }
                    // F3 opens the batch dialog for the last cart row, index size - 1. With an
                    // empty cart the key passes through.
                    Key.F3 -> {
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.openBatchDialog(state.cartItems.size - 1)
                            true
                        } else false
                    }
                    // Ctrl+B opens the batch dialog only when the company tipeUsaha is APOTEK,
                    // MANUFAKTUR or RETAIL. A null company gives null, which is not in the list,
                    // so the key passes through. B without Ctrl also passes through, so typing the
                    // letter still works.
                    Key.B -> {
                        if (event.isCtrlPressed && state.cartItems.isNotEmpty()) {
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

    // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only after the
    // message has been shown. If toastMessage changes while one is showing, the effect is
    // cancelled and restarts with the new text.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // After each switch between list and form, the effect waits 300 ms before requesting focus.
    // The form then focuses the barcode field. The list focuses the root Box, so the shortcuts
    // still receive keys. No focus is requested without a hardware keyboard.
    LaunchedEffect(state.showList) {
        if (!state.showList) {
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) barcodeFocus.requestFocus()
        } else {
            delay(300)
            if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
        }
    }

    // On narrow screens the history is a separate sheet over the form layout. On wide screens
    // ReturJualScreenContent draws the list in place of the form instead.
    if (!isWideScreen && state.showList) {
        ReturJualHistoryMobileSheet(state, viewModel) { viewModel.toggleView() }
    }

    // The container is transparent. The content receives the Scaffold padding so it sits below the
    // top bar.
    Scaffold(
        topBar = { ReturJualTopBar(state, viewModel, onBack) },
        snackbarHost = { ReturJualSnackbarHost(snackbarHostState, state) },
        containerColor = Color.Transparent
    ) { paddingValues ->
        ReturJualScreenContent(
            mainFocus = mainFocus,
            onKeyEvent = onKeyEvent,
            state = state,
            viewModel = viewModel,
            scope = scope,
            isWideScreenState = AppState.isWideScreenState(),
            barcodeFocus = barcodeFocus,
            qtyFocus = qtyFocus,
            hargaFocus = hargaFocus,
            satuanFocus = satuanFocus,
            showScannerState = showScannerState,
            showCariCustomerState = showCariCustomerState,
            showCustomerScannerState = showCustomerScannerState,
            padding = paddingValues
        )
    }

    // === FIND BARANG MODAL (F5) ===
    FindBarangModal(
        visible = state.showFindBarangModal,
        currentLokasi = state.selectedLokasi,
        onClose = { viewModel.closeFindBarang() },
        onSelect = { barang -> barangSelected(viewModel, barang) },
        multiSelect = true,
        onMultiSelect = { result -> multipleBarangsAdded(viewModel, result) }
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
        // A scanned code goes through kodeScanned, which fills the barcode input, checks it and
        // closes this dialog.
        ScannerDialog(
            onDismiss = { showScanner = false },
            onResult = { kodeScanned(viewModel, showScannerState, it) }
        )
    }
    // The sheet state is created inside the if, so each opening starts from a fresh, fully
    // expanded state.
    if (showCariCustomer) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            visible = showCariCustomer,
            onDismiss = { showCariCustomer = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen,
            widthFraction = 0.6f
        ) {
            // The sheet body closes itself through the shared MutableState, both on close and
            // after a customer is picked.
            CariCustomerSheet(viewModel, showCariCustomerState)
        }
    }

    // The scanned text is passed on as the customer code without further parsing, and then this
    // dialog closes.
    if (showCustomerScanner) {
        ScannerDialog(
            onDismiss = { showCustomerScanner = false },
            onResult = { customerScanned(viewModel, showCustomerScannerState, it) }
        )
    }

    // === VARIAN SELECTION DIALOG ===
    if (state.showVarianSelector) {
        // The sheet stays composed while showVarianSelector is true. With no selected item the
        // title falls back to an empty name.
        VarianListSheet(
            visible = true,
            onDismiss = { viewModel.dismissVarian() },
            varianList = state.varianOptions,
            onSelect = { varianSelected(viewModel, it) },
            barangNama = state.selectedBarang?.nama ?: ""
        )
    }

    // === UNIT SELECTION DIALOG ===
    if (state.showUnitSelector) {
        // Every unitId already in the cart is collected into a set, and rows with a null unitId
        // add nothing. Example: cart unitIds {U1} and options U1 and U2 leave only U2 in the
        // sheet.
        val usedUnitIds = state.cartItems.mapNotNull { it.unitId }.toSet()
        val availableUnits = state.unitOptions.filter { it.id !in usedUnitIds }
        // With no selected item the sheet gets an empty name and a price of 0.0.
        UnitListSheet(
            visible = true,
            onDismiss = { viewModel.dismissUnit() },
            unitList = availableUnits,
            onSelect = { unitSelected(viewModel, it) },
            barangNama = state.selectedBarang?.nama ?: "",
            barangHarga = state.selectedBarang?.harga ?: 0.0
        )
    }
}

/**
 * The expansion of the info card is kept in view model state through toggleSectionExpanded with
 * CUSTOMER_INFO, not in local UI state.
 */
@Composable
fun ReturJualInfoSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onSearchCustomer: () -> Unit = {},
    onScanCustomer: () -> Unit = {},
) {
    CommonExpandableCard(
        title = "Informasi Umum",
        isExpanded = state.isCustomerInfoExpanded,
        onExpandChange = { expanded -> viewModel.toggleSectionExpanded(ReturJualSection.CUSTOMER_INFO, expanded) }
    ) {
        ReturJualInfoContent(state, onSearchCustomer, onScanCustomer)
    }
}

/**
 * Wraps the input fields in a surface card. The focus requesters and the scanner callback are only
 * passed through to ReturJualInputSectionContent.
 */
@Composable
fun ReturJualInputSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    barcodeFocus: FocusRequester,
    /* Focus states khusus kolom input (dipakai ReturJualInputSectionContent) */
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    isWideScreen: Boolean,
    onShowScanner: () -> Unit,
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        // The arguments are positional and follow the callee's order: isWideScreen, state,
        // viewModel, barcodeFocus, onShowScanner, satuanFocus, qtyFocus, hargaFocus. That order
        // differs from this function's own parameter list, so keep the two in step when editing
        // either one.
        ReturJualInputSectionContent(
            isWideScreen, state, viewModel, barcodeFocus,
            onShowScanner, satuanFocus, qtyFocus, hargaFocus
        )
    }
}

@Composable
fun ReturJualCartSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a weight from the parent column still applies before
    // fillMaxWidth.
    CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        ReturJualCartSectionContent(state, viewModel, onBatch)
    }
}

@Composable
fun ReturJualSummarySection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        ReturJualSummarySectionContent(state, viewModel)
    }
}

// Top bar and snackbar composables, plus small callbacks that forward actions to the view model.

@Composable
private fun ReturJualTopBar(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBack: () -> Unit,
) {
    // Draws the app bar inside the shared gradient background. The bar itself is transparent, see
    // ReturJualAppBar.
    CommonTopBarGradient {
        ReturJualAppBar(state, viewModel, onBack)
    }
}

/**
 * The level is read from the current state when the snackbar is drawn, not when the message was
 * queued.
 */
@Composable
private fun ReturJualSnackbarHost(snackbarHostState: SnackbarHostState, state: ReturJualState) {
    SnackbarHost(hostState = snackbarHostState, snackbar = { data ->
        ReturJualSnackbarContent(state, data)
    })
}

@Composable
private fun ReturJualSnackbarContent(state: ReturJualState, data: SnackbarData) {
    CustomToastSnackbar(
        data = data,
        level = state.toastLevel
    )
}

/**
 * These forwarders let the remembered history and cart callbacks capture only the view model, not
 * the changing state.
 */
private fun onDeleteHistory(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.deleteHistory(head)
}

private fun onUndeleteHistory(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.undeleteHistory(head)
}

private fun onHistoryExpand(viewModel: ReturJualViewModel, id: String) {
    viewModel.onHistoryExpand(id)
}

private fun onOpenBatchDialog(viewModel: ReturJualViewModel, index: Int) {
    viewModel.openBatchDialog(index)
}

private fun onOpenBatchDialogAlt(viewModel: ReturJualViewModel, index: Int) {
    viewModel.openBatchDialog(index)
}

// Scaffold content of the return-sale screen: the history list when wide and showing the list,
// otherwise the input, cart, info and summary sections in a two-column row (wide) or a single column.
@Composable
internal fun ReturJualScreenContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    mainFocus: FocusRequester,
    onKeyEvent: (KeyEvent) -> Boolean,
    isWideScreenState: State<Boolean>,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    showScannerState: MutableState<Boolean>,
    showCariCustomerState: MutableState<Boolean>,
    showCustomerScannerState: MutableState<Boolean>,
    padding: PaddingValues,
    scope: CoroutineScope,
) {
    val isWideScreen by isWideScreenState
    // focusRequester comes before focusable, so mainFocus attaches to this Box. The Box can then
    // take focus itself. Because onPreviewKeyEvent sits on the parent, the shortcuts see key
    // presses before any focused child field does.
    Box(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        if (isWideScreen) {
            if (state.showList) {
                // A null historyResult shows an empty list. Each callback is wrapped in
                // remember(viewModel), so the list receives the same function instances across
                // recompositions.
                ReturJualHistoryList(
                    historyList = state.historyResult?.items ?: emptyList(),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    onDelete = remember(viewModel) {
                        { transaction: ReturJualHeadModel ->
                            onDeleteHistory(viewModel, transaction)
                        }
                    },
                    onUndelete = remember(viewModel) {
                        { transaction: ReturJualHeadModel ->
                            onUndeleteHistory(viewModel, transaction)
                        }
                    },
                    selectedDate = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onDateChange = remember(viewModel) { viewModel::onHistoryDateFilterChange },
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateChange = remember(viewModel) { viewModel::onHistoryStartDateChange },
                    onEndDateChange = remember(viewModel) { viewModel::onHistoryEndDateChange },
                    onApplyDateRange = remember(viewModel) { viewModel::applyCustomDateRange },
                    searchQuery = state.searchTerm,
                    onSearchQueryChange = remember(viewModel) { viewModel::onSearchTermChange },
                    onFilterClick = remember(scope, viewModel) {
                        {
                            // The history load runs in the screen's coroutine scope, outside the
                            // click handler.
                            scope.launch { loadReturJualHistory(viewModel) }
                        }
                    },
                    expandedNoTrx = state.expandedNoTrx,
                    expandedDetails = state.expandedDetails,
                    onExpand = remember(viewModel) {
                        { trx: String ->
                            onHistoryExpand(viewModel, trx)
                        }
                    },
                    totalSum = state.totalSum
                )
            } else {
                // The wide form uses two columns with weights 2:1, so roughly two thirds of the
                // width go to input and cart and one third to info and summary.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                ) {
                    Column(
                        modifier = Modifier.weight(2f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // The remember blocks without keys are stable because showScannerState and
                        // the other flags are remembered once in ReturJualScreen and never
                        // replaced.
                        ReturJualInputSection(
                            state = state,
                            viewModel = viewModel,
                            barcodeFocus = barcodeFocus,
                            qtyFocus = qtyFocus,
                            hargaFocus = hargaFocus,
                            satuanFocus = satuanFocus,
                            isWideScreen = true,
                            onShowScanner = remember {
                                { showScannerState.value = true }
                            }
                        )
                        // weight(1f) gives the cart whatever height is left below the input
                        // section in the left column.
                        ReturJualCartSection(
                            state = state,
                            viewModel = viewModel,
                            onBatch = remember(viewModel) {
                                { index: Int -> onOpenBatchDialog(viewModel, index) }
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // The right column stacks the customer info card above the payment summary.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        ReturJualInfoSection(
                            state = state,
                            viewModel = viewModel,
                            onSearchCustomer = remember {
                                { showCariCustomerState.value = true }
                            },
                            onScanCustomer = remember {
                                { showCustomerScannerState.value = true }
                            }
                        )
                        ReturJualSummarySection(state = state, viewModel = viewModel)
                    }
                }
            }
        } else {
            // The narrow layout is one column: info, input, cart and summary. The cart takes the
            // leftover height through weight(1f).
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                ReturJualInfoSection(
                    state = state,
                    viewModel = viewModel,
                    onSearchCustomer = remember {
                        { showCariCustomerState.value = true }
                    },
                    onScanCustomer = remember {
                        { showCustomerScannerState.value = true }
                    }
                )
                ReturJualInputSection(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hargaFocus = hargaFocus,
                    satuanFocus = satuanFocus,
                    isWideScreen = false,
                    onShowScanner = remember {
                        { showScannerState.value = true }
                    }
                )
                ReturJualCartSection(
                    state = state,
                    viewModel = viewModel,
                    onBatch = remember(viewModel) {
                        { index: Int -> onOpenBatchDialogAlt(viewModel, index) }
                    },
                    modifier = Modifier.weight(1f)
                )
                ReturJualSummarySection(state = state, viewModel = viewModel)
            }
        }
    }
}

// ============== Barang Handlers ==============
private fun barangSelected(viewModel: ReturJualViewModel, barang: v_BarangModel) {
    // Forwards a single pick from the item search modal.
    viewModel.onBarangSelected(barang)
}

/**
 * Items from the multi-select search arrive as a map. Each value pairs an item with a Double, and
 * the map is passed whole to the view model.
 */
private fun multipleBarangsAdded(viewModel: ReturJualViewModel, items: Map<String, Pair<v_BarangModel, Double>>) {
    viewModel.addMultipleBarangs(items)
}

/**
 * The scanned code is written to the barcode input before checkBarang is called. checkBarang is
 * the same call the barcode field's Next action makes. The dialog closes last.
 */
private fun kodeScanned(viewModel: ReturJualViewModel, showScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onKodeBrgChanged(barcode)
    viewModel.checkBarang()
    showScanner.value = false
}

// ============== Customer Handlers ==============
private fun customerSelected(viewModel: ReturJualViewModel, showCariCustomer: MutableState<Boolean>, customer: CustomerModel) {
    // The customer's kode goes through the same onCustomerChange that the customer scanner calls
    // with raw scanned text. The sheet closes afterwards.
    viewModel.onCustomerChange(customer.kode)
    showCariCustomer.value = false
}

/**
 * Declared on ColumnScope, so it can only be called from a column content lambda such as the
 * responsive sheet's body.
 */
@Composable
private fun ColumnScope.CariCustomerSheet(viewModel: ReturJualViewModel, showCariCustomer: MutableState<Boolean>) {
    // Customer Search Bottom Sheet
    CariCustomer(
        onClose = { showCariCustomer.value = false },
        onItemSelect = { customer -> customerSelected(viewModel, showCariCustomer, customer) }
    )
}

/**
 * The raw scanned text is used as the customer code, and then the scanner dialog closes.
 */
private fun customerScanned(viewModel: ReturJualViewModel, showCustomerScanner: MutableState<Boolean>, barcode: String) {
    viewModel.onCustomerChange(barcode)
    showCustomerScanner.value = false
}

// ============== Popup Handlers ==============
private fun varianSelected(viewModel: ReturJualViewModel, it: BarangVarianEntity) {
    viewModel.selectVarian(it)
}

/**
 * Forwards the picked unit to the view model.
 */
private fun unitSelected(viewModel: ReturJualViewModel, it: BarangUnitEntity) {
    viewModel.selectUnit(it)
}
private fun customerInfoToggled(viewModel: ReturJualViewModel, it: Boolean) {
    viewModel.toggleCustomerInfo()
}

private fun infoFieldChanged(it: String) {
}

private fun infoFieldChanged2(it: String) {
}

/** Tombol scan dan cari pelanggan untuk Retur Jual. */
@Composable
private fun ReturJualInfoButtons(
    onScanCustomer: () -> Unit,
    onSearchCustomer: () -> Unit
) {
    // The scan button is first and the search button second, both placed as the trailing icon of
    // the customer field.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onScanCustomer,
            tooltip = "Scan barcode",
            contentDescription = "Scan barcode pelanggan"
        )
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onSearchCustomer,
            tooltip = "Cari",
            contentDescription = "Cari pelanggan"
        )
    }
}

// Transaction number and customer fields of the info section; tapping the customer field opens the search.
@Composable
private fun ReturJualInfoContent(
    state: ReturJualState,
    onSearchCustomer: () -> Unit,
    onScanCustomer: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Changes to this field go to a handler with an empty body, so the shown text always comes
        // from state.returHead.noTrx.
        CustomInput(
            value = state.returHead.noTrx,
            onValueChange = { infoFieldChanged(it) },
            label = "No. Transaksi",
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            contentDescription = "Nomor transaksi retur jual",
        )
        // Shows the code and the name, joined by a dash. A null code shows "000" and a null name
        // shows nothing, so code "C01" with no name reads "C01 — ". Tapping the field opens the
        // customer search. Typed text goes to an empty handler and is not kept.
        CustomInput(
            value = "${state.returHead.customer ?: "000"} — ${state.returHead.namaCustomer ?: ""}",
            onValueChange = { infoFieldChanged2(it) },
            label = "Customer (F5)",
            enabled = true,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSearchCustomer() },
            trailingIcon = { ReturJualInfoButtons(onScanCustomer, onSearchCustomer) },
            contentDescription = "Pilih atau cari customer",
        )
    }
}

/**
 * Next action of the wide barcode field. It makes the same checkBarang call as onBarcodeAction in
 * the compact layout.
 */
private fun ReturJualInputSectionDone(viewModel: ReturJualViewModel, keyboardActions: KeyboardActionScope) {
    viewModel.checkBarang()
}

// Scan and search buttons plus the keyboard and text handlers for the
// barcode, quantity and price fields of the return-sale input section.
@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel: ReturJualViewModel
) {
    // Trailing icons of the compact barcode field: the camera scanner, then the item search that
    // F5 also opens.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            tooltip =  "Scan barcode barang"
        )

        // Remembered per view model, so the click lambda stays the same instance across
        // recompositions.
        val onOpenFindBarang = remember(viewModel) {
            {
                viewModel.openFindBarang()
            }
        }
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onOpenFindBarang,
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            tooltip =  "Cari barang"
        )
    }
}

/**
 * Trailing icons of the wide barcode field, with the same two buttons and actions as
 * ScanAndSearchRow.
 */
@Composable
private fun ScanAndSearchRowWide(
    onShowScanner: () -> Unit,
    viewModel: ReturJualViewModel
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        CustomIconButton(
            icon = Icons.Default.QrCode,
            onClick = onShowScanner,
            contentDescription = "Scan barcode",
            tooltip =  "Scan barcode barang"
        )

        val onOpenFindBarang = remember(viewModel) {
            {
                viewModel.openFindBarang()
            }
        }
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = onOpenFindBarang,
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            tooltip =  "Cari barang"
        )
    }
}

// The barcode text is ignored on change; it is read when the keyboard action fires.
private val onBarcodeValueChange: (String) -> Unit = { }

/**
 * Next on the compact barcode field checks the typed code or name.
 */
private fun onBarcodeAction(viewModel: ReturJualViewModel): KeyboardActionScope.() -> Unit = {
    viewModel.checkBarang()
}

/**
 * Next on the qty field only sets the focus target to Harga. The LaunchedEffect in ReturJualScreen
 * turns that into a focus request when a hardware keyboard is present.
 */
private fun onQtyAction(viewModel: ReturJualViewModel): KeyboardActionScope.() -> Unit = {
    viewModel.updateFocusTarget(ReturJualState.FocusTarget.Harga)
}

// Text that is not a number counts as 0.
private fun onQtyValueChange(viewModel: ReturJualViewModel): (String) -> Unit = {
    viewModel.onQtyChange(it.toDoubleOrNull() ?: 0.0)
}

/**
 * Done on the price field adds the current item to the cart, like the TAMBAH button.
 */
private fun onHargaAction(viewModel: ReturJualViewModel): KeyboardActionScope.() -> Unit = {
    viewModel.addItem()
}

// Text that is not a number counts as 0.
private fun onHargaValueChange(viewModel: ReturJualViewModel): (String) -> Unit = {
    viewModel.onHargaChange(it.toDoubleOrNull() ?: 0.0)
}

// Summary totals block of the return-sale screen and the handlers that forward
// payment, BG and bank input changes to the view model.

@Composable
private fun SummaryTotals(state: ReturJualState) {
    // Totals banner with white text. The subtotal and PPN line shows only when ppnAmount is above
    // 0.
    Row(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("TOTAL RETUR", color = Color.White, style = MaterialTheme.typography.labelSmall)
            // With PPN the shown total includes the tax; otherwise it is the plain grand total.
            val amountToShow = if (state.ppnAmount > 0) state.totalBayar else state.grandTotal
            Text(
                formatCurrency(amountToShow),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold
            )
            // ppnRate.toInt() drops the fraction, so a rate of 11.5 is labelled as 11%.
            if (state.ppnAmount > 0) {
                Text(
                    "Subtotal: ${formatCurrency(state.grandTotal)} + PPN ${state.ppnRate.toInt()}%: ${formatCurrency(state.ppnAmount)}",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Builds a tab callback that passes true only for the "non_tunai" key. Any other key, including
 * "tunai", passes false.
 */
private fun onToggleCardPayment(viewModel: ReturJualViewModel): (String) -> Unit = { key -> viewModel.toggleCardPayment(key == "non_tunai") }
/**
 * Each of these builders changes one field of the head through updateReturHead with a copy,
 * leaving the other fields as they are.
 */
private fun onNoBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { v -> viewModel.updateReturHead { it.copy(noBG = v) } }
private fun onBankBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { v -> viewModel.updateReturHead { it.copy(bankBG = v) } }
private fun onTglBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { v -> viewModel.updateReturHead { it.copy(tglBG = v) } }
private fun onJatuhTempoBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { v -> viewModel.updateReturHead { it.copy(jatuhTempoBG = v) } }
private fun onBankChange(viewModel: ReturJualViewModel): (String) -> Unit = { v -> viewModel.updateReturHead { it.copy(bank = v) } }

// Summary section: totals card, optional DPP/PPN breakdown, payment tabs,
// BG or EDC bank fields, and the save button.
@Composable
fun ReturJualSummarySectionContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel
) {
    // Lays out the summary: totals card, DPP/PPN rows, payment tabs, BG or EDC fields, then the
    // save button.
    Surface {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(CommonUiDimens.cornerSm)
            ) {
                ReturJualSummaryCardContent(state)
            }

            // Tampilkan breakdown PPN jika rate > 0
            if (state.ppnRate > 0) {
                // DPP and PPN come straight from state and are only formatted here.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    Text("DPP (Dasar Pengenaan Pajak)", style = MaterialTheme.typography.labelMedium)
                    Text(formatCurrency(state.dpp), style = MaterialTheme.typography.bodySmall)
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                    Text(
                        "PPN (${state.ppnRate.toInt()}%)",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        formatCurrency(state.ppnAmount),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }

            // The ids "tunai" and "non_tunai" must match selectedId below and the key test in
            // onPaymentTabSelected.
            val methodOptions = listOf(
                ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
                ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
            )
            // The selected tab is derived from isCardPayment on each recomposition. No local tab
            // state is kept.
            ModernTab(
                items = methodOptions,
                selectedId = if (state.isCardPayment) "non_tunai" else "tunai",
                onTabSelected = remember(viewModel) { { key -> onPaymentTabSelected(viewModel, key) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                scrollable = false,
                true
            )

            // The BG fields depend on metodeBayar, while the EDC dropdown depends on
            // isCardPayment. The two conditions are checked separately.
            if (state.metodeBayar == "bg") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each BG field writes its text into the head as typed. The date placeholders
                    // show a pattern, but nothing here parses or checks the text.
                    CustomInput(
                        value = state.returHead.noBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgNumberChanged(viewModel, v) } },
                        label = "No. BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Nomor Bilyet Giro"
                    )
                    CustomInput(
                        value = state.returHead.bankBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgBankChanged(viewModel, v) } },
                        label = "Bank BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Nama bank penerbit BG"
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        value = state.returHead.tglBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgDateChanged(viewModel, v) } },
                        label = "Tanggal BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Tanggal BG (yyyy-MM-dd)"
                    )
                    CustomInput(
                        value = state.returHead.jatuhTempoBG ?: "",
                        onValueChange = remember(viewModel) { { v -> onBgDueDateChanged(viewModel, v) } },
                        label = "Jatuh Tempo BG",
                        modifier = Modifier.weight(1f),
                        placeholder = "Jatuh tempo BG (yyyy-MM-dd)"
                    )
                }
            }

            if (state.isCardPayment) {
                // The bank choices come from viewModel.availableBanks, and the pick is stored in
                // returHead.bank.
                CustomExposedDropdown(
                    value = state.returHead.bank ?: "",
                    onValueChange = remember(viewModel) { { v -> onEdcBankSelected(viewModel, v) } },
                    label = "Bank (EDC)",
                    options = viewModel.availableBanks,
                    placeholder = "Pilih bank untuk pembayaran non-tunai",
                    isRequired = true
                )
            }

            // Saving is possible only with at least one cart row. isLoading reflects
            // state.isSaving.
            CustomButton(
                text = "SIMPAN TRANSAKSI",
                onClick = remember(viewModel) { { viewModel.saveTransaction() } },
                modifier = Modifier.fillMaxWidth(),
                isLoading = state.isSaving,
                enabled = state.cartItems.isNotEmpty()
            )
        }
    }
}

@Composable
private fun ReturJualSummaryCardContent(state: ReturJualState) {
    // Card inside the primary-coloured surface, with item count, return source, item status,
    // return method and total.
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Total Item", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
            Text("Sumber Retur", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${state.cartItems.size} item", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            // A null or blank bySupervisor shows "Belum ditentukan".
            Text(state.returHead.bySupervisor?.takeIf { it.isNotBlank() } ?: "Belum ditentukan", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        }

        // Analisis Status Retur
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Status Item", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
            Text("Cara Pengembalian", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Rows are grouped by lowercased remark, and a null remark counts as "unknown". Groups
            // keep their order of first appearance, and a null qty counts as 0. Example: remarks
            // "Baik", "baik" and null with qty 2, 3 and 1 give "Baik: 5.0, Unknown: 1.0". An empty
            // cart gives an empty string.
            val statusSummary = state.cartItems.groupBy { it.remark?.lowercase() ?: "unknown" }
                .entries.joinToString(", ") { (status, list) ->
                    "${status.replaceFirstChar { it.uppercase() }}: ${list.sumOf { it.qty ?: 0.0 }}"
                }
            Text(text = statusSummary, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)

            // Underscores become spaces and the text is uppercased, so "tukar_barang" shows as
            // "TUKAR BARANG". Null shows "Belum ditentukan".
            Text(text = state.returHead.caraPengembalian?.replace("_", " ")?.uppercase() ?: "Belum ditentukan", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = CommonUiDimens.spacingXs), color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.3f))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Total Retur", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            // This card always shows grandTotal, while SummaryTotals shows totalBayar once
            // ppnAmount is above 0.
            Text(formatCurrency(state.grandTotal), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * It reads viewModel.state at call time, not a captured snapshot. This keeps the
 * remember(viewModel) lambda in ModernTab correct after the state changes. Picking the tab that is
 * already active does nothing.
 */
private fun onPaymentTabSelected(viewModel: ReturJualViewModel, key: String) {
    val isNonTunai = key == "non_tunai"
    if (isNonTunai != viewModel.state.isCardPayment) {
        viewModel.toggleCardPayment()
    }
}

/**
 * These forwarders each replace one BG or bank field of the head with the given text.
 */
private fun onBgNumberChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(noBG = value) }
}

private fun onBgBankChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(bankBG = value) }
}

private fun onBgDateChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(tglBG = value) }
}

private fun onBgDueDateChanged(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(jatuhTempoBG = value) }
}

private fun onEdcBankSelected(viewModel: ReturJualViewModel, value: String) {
    viewModel.updateReturHead { it.copy(bank = value) }
}

// Composables that build the top app bar of the return-sales screen: its title,
// its back button and its action buttons.
@Composable
private fun ReturJualTitle(state: ReturJualState) {
    // The title follows the view. On the form the current noTrx is shown below it.
    Column {
        Text(
            state.let { if (it.showList) "Riwayat Retur Jual" else "Retur Jual" },
            fontWeight = FontWeight.Bold,
            style      = MaterialTheme.typography.titleMedium
        )
        if (!state.showList) {
            Text(
                state.returHead.noTrx,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun ReturJualNavIcon(state: ReturJualState, viewModel: ReturJualViewModel, onBack: () -> Unit) {
    // The same rule as the back handler and the Escape key.
    CustomIconButton(
        Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = {
            // From the history list go back to the input form; otherwise leave the screen
            if (state.showList) viewModel.toggleView() else onBack()
        },
        contentDescription = "Kembali",
        tint        = MaterialTheme.colorScheme.primary,
        size        = 60.dp,
        cornerRadius = 12.dp,
        tooltip = "Kembali",
    )
}

@Composable
private fun RowScope.ReturJualActions(state: ReturJualState, viewModel: ReturJualViewModel) {
    HelpButton("Retur Penjualan")
    // Only the label and icon depend on the view. Both buttons call toggleView.
    if (state.showList) CustomOutlinedButton(
        text    = "INPUT BARU",
        onClick = { viewModel.toggleView() },
        icon    = Icons.Filled.AddCircle,
        contentDescription = "Buat retur jual baru",
    )
    else CustomOutlinedButton(
        text    = "RIWAYAT",
        onClick = { viewModel.toggleView() },
        icon    = Icons.AutoMirrored.Filled.List,
        contentDescription = "Lihat riwayat retur jual",
    )
    Spacer(Modifier.width(CommonUiDimens.spacingSm))
}

@Composable
private fun ReturJualAppBar(state: ReturJualState, viewModel: ReturJualViewModel, onBack: () -> Unit) {
    // The bar is transparent so the gradient from CommonTopBarGradient shows through.
    val colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    TopAppBar(
        title          = { ReturJualTitle(state) },
        navigationIcon = { ReturJualNavIcon(state, viewModel, onBack) },
        actions        = { ReturJualActions(state, viewModel) },
        colors         = colors
    )
}

// Input section of the return-sale screen: location, barcode, item name, unit,
// quantity and price fields, laid out in a wide or compact arrangement.
@Composable
private fun ReturJualInputSectionContent(
    isWideScreen: Boolean,
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Renders the location, barcode and item-name row. Once an item is selected it adds the unit,
    // qty and price inputs with an add action.
    CustomCard(modifier = modifier) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            if (isWideScreen) {
                // Desktop / Tablet Layout
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The location dropdown appears only when there is more than one location.
                    // With the dropdown, the wide row weights 0.2, 0.6 and 1.4 sum to 2.2, so the
                    // barcode field gets about 27%. Without it the barcode gets 0.6 of 2.0, or
                    // 30%.
                    if (state.listLokasi.size > 1) {
                        CustomExposedDropdown(
                            value = state.selectedLokasi,
                            onValueChange = viewModel::onLokasiSelected,
                            options = state.listLokasi.map { it.kode },
                            label = "Lok",
                            modifier = Modifier.weight(0.2f),
                            fontSize = 14,
                            placeholder = "Pilih lokasi"
                        )
                    }
                    // Every keystroke goes to onKodeBrgChanged. The view model's preview key
                    // handler sees keys before the field does.
                    CustomInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::onKodeBrgChanged,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(0.6f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodePreviewKey),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { ReturJualInputSectionDone(viewModel, this) }),
                        trailingIcon = { ScanAndSearchRowWide(onShowScanner, viewModel) },
                        placeholder = "Scan atau ketik barcode/nama barang"
                    )
                    // Read-only display of the selected item's name, or empty before a pick.
                    CustomInput(
                        value = state.selectedBarang?.nama ?: "",
                        onValueChange = onBarcodeValueChange,
                        label = "Nama Barang",
                        modifier = Modifier.weight(1.4f),
                        readOnly = true,
                        placeholder = "Nama barang terpilih"
                    )
                }
            } else {
                // MOBILE (Phone): Kolom Barcode dipenuhi (weight(1f)), Lok ramping (weight(0.35f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // On phones the weights 0.35 and 1 give the barcode field about 74% of the row
                    // when the location dropdown shows.
                    if (state.listLokasi.size > 1) {
                        CustomExposedDropdown(
                            value = state.selectedLokasi,
                            onValueChange = viewModel::onLokasiSelected,
                            options = state.listLokasi.map { it.kode },
                            label = "Lok",
                            modifier = Modifier.weight(0.35f),
                            fontSize = 14,
                            placeholder = "Pilih lokasi"
                        )
                    }
                    CustomInput(
                        value = state.inputKodeBrg,
                        onValueChange = viewModel::onKodeBrgChanged,
                        label = "Barcode / Nama Barang (F5)",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent(viewModel::onBarcodePreviewKey),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = onBarcodeAction(viewModel)),
                        trailingIcon = { ScanAndSearchRow(onShowScanner, viewModel) },
                        placeholder = "Scan atau ketik barcode/nama barang"
                    )
                }
            }

            // The unit, qty and price inputs appear only after an item is selected.
            if (state.selectedBarang != null) {
                // The unit choices come from the item's primary satuan plus the multi-price list.
                // They are split into the labels shown and the values the dropdown reports.
                val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(
                    primary = state.selectedBarang.satuan,
                    multiPrices = state.listMultiPrice
                )
                // On phones the item name is shown as bold text here, since there is no name field
                // in the top row.
                if (!isWideScreen) {
                    Text(
                        text = state.selectedBarang.nama ?: "",
                        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                if (isWideScreen) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both confirming a unit and the Done action move the focus target to Qty.
                        // With qty Next going to Harga and Done adding the item, the keyboard path
                        // is unit, qty, price, add.
                        CustomExposedDropdown(
                            value = state.satuan2 ?: "",
                            onValueChange = viewModel::onSatuanSelected,
                            options = satuanLabels,
                            optionValues = satuanValues,
                            label = "Satuan",
                            modifier = Modifier.weight(0.4f),
                            focusRequester = satuanFocus,
                            onDone = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            onSelectionConfirmed = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            placeholder = "Pilih satuan barang"
                        )
                        // A qty of 0.0 shows as an empty field. Text that does not parse also
                        // becomes 0.0, so typing "abc" leaves the field blank again. Only qty uses
                        // the thousand-separator transformation.
                        CustomInput(
                            value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                            onValueChange = onQtyValueChange(viewModel),
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.3f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyPreviewKey),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = onQtyAction(viewModel)),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            placeholder = "Jumlah barang retur"
                        )
                        // Same zero-to-blank rule as qty, but without a thousand separator. Done
                        // adds the item.
                        CustomInput(
                            value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                            onValueChange = onHargaValueChange(viewModel),
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(0.5f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaPreviewKey),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = onHargaAction(viewModel)),
                            isPassword = false,
                            textAlign = TextAlign.End,
                            placeholder = "Harga retur per satuan"
                        )
                        // Adds the item just like Done on the price field.
                        CustomButton(
                            text = "TAMBAH",
                            onClick = { viewModel.addItem() },
                            icon = Icons.Default.AddCircle,
                            contentDescription = "Tambah item ke keranjang",
                            modifier = Modifier
                                .height(56.dp)
                                .padding(top = 8.dp)
                        )
                    }
                } else {
                    // MOBILE (Phone): Kolom 1 (Satuan & Qty) & Kolom 2 (Harga)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // On phones the unit and qty share one row with weights 1 and 0.7, so qty
                        // gets about 41%.
                        CustomExposedDropdown(
                            value = state.satuan2 ?: "",
                            onValueChange = viewModel::onSatuanSelected,
                            options = satuanLabels,
                            optionValues = satuanValues,
                            label = "Satuan",
                            modifier = Modifier.weight(1f),
                            focusRequester = satuanFocus,
                            onDone = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            onSelectionConfirmed = { viewModel.updateFocusTarget(ReturJualState.FocusTarget.Qty) },
                            placeholder = "Pilih satuan barang"
                        )
                        CustomInput(
                            value = if (state.inputQty == 0.0) "" else formatNumber(state.inputQty),
                            onValueChange = onQtyValueChange(viewModel),
                            label = "Qty",
                            modifier = Modifier
                                .weight(0.7f)
                                .focusRequester(qtyFocus)
                                .onPreviewKeyEvent(viewModel::onQtyPreviewKey),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = onQtyAction(viewModel)),
                            visualTransformation = ThousandSeparatorTransformation(),
                            textAlign = TextAlign.End,
                            placeholder = "Jumlah barang retur"
                        )
                    }

                    // Mobile Row: Harga Retur + Tombol Tambah (48dp)

                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    // The price field and a 48 dp add button share a second row below the unit and
                    // qty row.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CustomInput(
                            value = if (state.inputHarga == 0.0) "" else formatNumber(state.inputHarga),
                            onValueChange = onHargaValueChange(viewModel),
                            label = "Harga Retur",
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(hargaFocus)
                                .onPreviewKeyEvent(viewModel::onHargaPreviewKey),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = onHargaAction(viewModel)),
                            isPassword = false,
                            textAlign = TextAlign.End,
                            placeholder = "Harga retur per satuan"
                        )

                        CustomIconButton(
                            onClick = { viewModel.addItem() },
                            icon = Icons.Default.AddCircle,
                            contentDescription = "Tambah",
                            tint = MaterialTheme.colorScheme.primary,
                            size = 48.dp,
                            tooltip = "Tambah item ke keranjang"
                        )
                    }
                }
            }
        }
    }
}

// Isi keranjang: pesan kosong atau daftar baris (ReturJualCartSectionItem).
@Composable
private fun ReturJualCartSectionContent(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBatch: ((Int) -> Unit)?,
) {
    // With no rows, a centred empty-cart message fills the card instead of the list.
    if (state.cartItems.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Keranjang Kosong", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        // ReturJualCartSectionItem is called once per composition and gives a function for each
        // row. That function is called with the list's item scope and the row index.
        val itemContent = ReturJualCartSectionItem(state.cartItems, onBatch, viewModel)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are indexed by position and have no keys. After a removal, the rows that follow
            // shift up by one index.
            items(state.cartItems.size) { index -> itemContent(this, index) }
        }
    }
}
