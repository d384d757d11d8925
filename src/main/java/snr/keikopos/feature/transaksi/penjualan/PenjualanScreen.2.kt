package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.LocalSessionManager
import snr.keikopos.getPlatform
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.ui.ChangeModal
import snr.keikopos.feature.transaksi.penjualan.ui.EditItemModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindMopulPriceModal
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryMobileSheet
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidDetailModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPrepaidListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingListModal
import snr.keikopos.feature.transaksi.penjualan.ui.PendingSaveConfirmModal
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonOutlinedTextField
import snr.keikopos.global.CommonPasswordOutlinedTextField
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.util.BackHandler

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanScreen(
    onBack: () -> Unit,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel(),
    onCartChanged: (Boolean) -> Unit = {},
    requestClose: MutableState<Boolean>? = null,
    onCloseCompleted: (() -> Unit)? = null
) {
    val state = viewModel.state
    // Notify parent when cart state changes
    LaunchedEffect(state.cartItems.size) {
        // Keyed on item count only, and it reports only empty vs non-empty. Editing an item in
        // place does not re-notify the parent.
        onCartChanged(state.cartItems.isNotEmpty())
    }
    val isWideScreenState by AppState.isWideScreenState

    // Computed once per composition entry from the platform name. Any name containing "desktop" or
    // "java" counts as desktop.
    val isDesktop = remember {
        val name = getPlatform().name.lowercase()
        name.contains("desktop") || name.contains("java")
    }

    val snackbarHostState = remember { SnackbarHostState() }

    // BackPress Handler
    BackHandler(enabled = true) {
        // An open history view takes the first back press. Only a second press closes or leaves
        // the screen. Escape at the root Box follows the same order.
        if (state.showHistory) {
            viewModel.toggleHistory()
        } else {
            // With requestClose supplied, back does not leave the screen directly. The effect
            // keyed on requestClose finishes the close through onCloseCompleted.
            if (requestClose != null) {
                requestClose.value = true
            } else {
                onBack()
            }
        }
    }

    // FocusRequesters
    val kodeFocusRequester = remember { FocusRequester() }
    // One requester per field. Each is attached by the panel it is passed to and targeted through
    // the FocusTarget mapping below.
    val qtyFocusRequester = remember { FocusRequester() }
    val hargaFocusRequester = remember { FocusRequester() }
    val discFocusRequester = remember { FocusRequester() }
    val satuanFocusRequester = remember { FocusRequester() }
    val cashFocusRequester = remember { FocusRequester() }
    val customerFocusRequester = remember { FocusRequester() }
    val discAkhirFocusRequester = remember { FocusRequester() }
    val noHpFocusRequester = remember { FocusRequester() }
    val cardFocusRequester = remember { FocusRequester() }
    val bankFocusRequester = remember { FocusRequester() }
    val noKartuFocusRequester = remember { FocusRequester() }
    val simpanFocusRequester = remember { FocusRequester() }
    val cetakFocusRequester = remember { FocusRequester() }
    val pendingFocusRequester = remember { FocusRequester() }
    val dialogFocusRequester = remember { FocusRequester() }
    val historyFocusRequester = remember { FocusRequester() }

    // SheetState
    val ppobSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // dialogSheetState is shared by the add-customer sheet, while ppob and payment each keep their
    // own.
    val paymentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val dialogSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // These flags are local UI state, not part of PenjualanState. The view model never sees or
    // resets them.
    var showPpobSheet by remember { mutableStateOf(false) }
    var showPaymentSheet by remember { mutableStateOf(false) }
    var showResepSheet by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showCustomerScanner by remember { mutableStateOf(false) }

    // State untuk service ppob
    var serviceTFV by remember { mutableStateOf(TextFieldValue(state.selectedService, selection = TextRange.Zero)) }
    // Text is replaced only when it differs, so the user's own edits keep their cursor. An outside
    // change puts the caret at the end, e.g. "PLN" gives selection 3..3.
    LaunchedEffect(state.selectedService) {
        if (serviceTFV.text != state.selectedService) {
            serviceTFV = TextFieldValue(state.selectedService, selection = TextRange(state.selectedService.length))
        }
    }

    // --- Fokus awal ke input kode ---
    LaunchedEffect(Unit) {
        // The kode field gets focus at start only when a hardware keyboard is present.
        if (AppState.isHardwareKeyboardAvailable()) {
            viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
        }
    }

    // Handle Modal Change Focus
    LaunchedEffect(state.showChangeModal) {
        // The payment sheet is closed first. After 100 ms, focus goes to the change modal's
        // requester, which ChangeModal attaches once it is composed.
        if (state.showChangeModal) {
            showPaymentSheet = false
            delay(100.milliseconds)
            dialogFocusRequester.requestFocus()
        }
    }

    // Handle Request Focus
    LaunchedEffect(state.focusRequesterTarget) {
        // Focus moves only happen when a hardware keyboard is present. Without one, no field is
        // focused from the view model.
        if (AppState.isHardwareKeyboardAvailable()) {
            when (state.focusRequesterTarget) {
                PenjualanState.FocusTarget.Kode -> kodeFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Qty -> qtyFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Harga -> hargaFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Disc -> discFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Satuan -> satuanFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Cash -> cashFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Card -> cardFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Bank -> bankFocusRequester.requestFocus()
                PenjualanState.FocusTarget.NoKartu -> noKartuFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Customer -> customerFocusRequester.requestFocus()
                PenjualanState.FocusTarget.DiscAkhir -> discAkhirFocusRequester.requestFocus()
                PenjualanState.FocusTarget.NoHp -> noHpFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Simpan -> simpanFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Cetak -> cetakFocusRequester.requestFocus()
                PenjualanState.FocusTarget.Pending -> pendingFocusRequester.requestFocus()
                // The history panel is composed only after the state change that asks for this
                // focus. The 100 ms wait gives its requester time to attach, because requesting
                // focus on an unattached FocusRequester throws.
                PenjualanState.FocusTarget.History -> {
                    // Tunggu panel History tampil
                    delay(100.milliseconds)
                    historyFocusRequester.requestFocus()
                }
                else -> {}
            }
        }
        // Resetting the target after every non-None request lets the same target fire again later.
        // This runs even when the hardware-keyboard check skipped the focus call, so requests on
        // touch-only devices are dropped rather than queued.
        if (state.focusRequesterTarget != PenjualanState.FocusTarget.None) {
            viewModel.consumeFocus()
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, and only then is the toast consumed.
    // A new message arriving meanwhile restarts this effect and cancels the one being shown.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            viewModel.consumeToast()
        }
    }

    // Each change of totalBayar rewrites the cash field with its formatted text. This is skipped
    // during card payment so the card entry is left alone.
    LaunchedEffect(state.totalBayar) {
        if (!state.isCardPayment) {
            viewModel.onCashInputChange(formatInputNumber(state.totalBayar))
        }
    }

    // The navigator may be null. Every push below is guarded against that.
    val currentScreen = LocalNavigator.current

    // Flag: panel PPOB hanya ditampilkan jika kredensial IAK sudah diisi
    val sessionManager = LocalSessionManager.current
    // With no current company, tipeUsaha is null. Every "in listOf(...)" check below is then
    // false, so resep, retail and apotek options stay off.
    val currentPerusahaan = sessionManager.currentPerusahaan
    val currentTipeUsaha = currentPerusahaan?.tipeUsaha
    // PPOB availability reads the SessionManager singleton, not the sessionManager from the
    // composition local above. A null or blank key hides the panel.
    val showPpobPanel = !SessionManager.instance.iakApiKey.isNullOrBlank()

    // --- BOTTOM SHEETS ---

    // Sheet PPOB
    if (showPpobSheet) {
        CommonManagedModalBottomSheet(
            true,
            onDismissRequest = { showPpobSheet = false },
            sheetState = ppobSheetState
        ) {

            PpobTransactionPanel(
                state = state,
                viewModel = viewModel,
                noHpFocusRequester = noHpFocusRequester,
                serviceTFV = serviceTFV,
                onServiceChange = { newValue ->
                    serviceTFV = newValue
                    val upper = newValue.text.uppercase()
                    if (upper != newValue.text) {
                        // The text is upper-cased but the caller's selection is kept, so the caret
                        // stays where the user typed.
                        serviceTFV = TextFieldValue(upper, newValue.selection)
                    }
                    if (AppState.isHardwareKeyboardAvailable()) {
                        // The view model hears about the service text only when a hardware
                        // keyboard is present. Otherwise the value lives only in serviceTFV.
                        viewModel.onServiceHpChange(serviceTFV)
                    }
                }
            )

        }
    }

    // Sheet PAYMENT (Mobile Only)
    if (showPaymentSheet) {
        CommonManagedModalBottomSheet(
            true,
            onDismissRequest = { showPaymentSheet = false },
            sheetState = paymentSheetState
        ) {
            // Mirrors the wide-screen PaymentPanel, including shared focus requesters. The save
            // and print callbacks ignore all six result arguments.
            PaymentPanel(
                totalTransaksi = state.totalTransaksi,
                totalBayar = state.totalBayar,
                onTotalBayarChange = { viewModel.onCashInputChange(it) },
                discountInput = state.discountAkhirInput,
                totalDebitSementara = state.totalDebitSementara,
                totalCreditSementara = state.totalCreditSementara,
                onDiscountChange = { viewModel.onDiscountAkhirChange(it) },
                selectedPaymentMethod = state.paymentMethod,
                onPaymentMethodChange = { viewModel.onPaymentMethodSelected(it) },
                noKartuInput = state.noKartuInput,
                selectedBank = state.selectedBank,
                customerNameInput = state.customerName,
                noHpInput = state.customerHp,
                defaultAfterFinishOption = state.defaultAfterFinishOption,
                onDefaultAfterFinishOptionChange = {
                    viewModel.onDefaultAfterFinishOptionChange(it)
                },
                isSaving = state.isSaving,
                isDesktop = isDesktop,
                totalBayarFocusRequester = cashFocusRequester,
                discountFocusRequester = discAkhirFocusRequester,
                bankFocusRequester = bankFocusRequester,
                noKartuFocusRequester = noKartuFocusRequester,
                cardPaymentFocusRequester = cardFocusRequester,
                cashPaymentFocusRequester = cashFocusRequester,
                simpanFocusRequester = simpanFocusRequester,
                cetakFocusRequester = cetakFocusRequester,
                pendingFocusRequester = pendingFocusRequester,
                onSimpanClick = {
                    viewModel.simpanTransaksi { _, _, _, _, _, _ -> }
                },
                onCetakClick = {
                    viewModel.cetakTransaksi { _, _, _, _, _, _ -> }
                },
                onSimpanPending = { viewModel.showPendingSave() },
                onSimpanDanDraft = { viewModel.simpanDanDraft() }
            )
        }
    }

    // --- PANEL HISTORY (Mobile Only) ---
    if (!isWideScreenState && state.showHistory) {
        // Narrow screens use this sheet for history. Wide screens show PenjualanHistoryPanel
        // inside the Row instead, so only one of the two is ever composed.
        PenjualanHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onClose = { viewModel.toggleHistory() },
            closeFocusRequester = historyFocusRequester
        )
    }

    // --- MODALS & DIALOGS ---
    
    // Batch Dialog
    BatchDialog(
        show = state.showBatchDialog,
        isEditMode = false,
        noBatch = state.batchDialogNoBatch,
        tglExpired = state.batchDialogTglExpired,
        availableBatches = state.batchDialogAvailable,
        onSelect = { batch, exp -> viewModel.onBatchSelected(batch, exp, null) },
        onDismiss = { viewModel.closeBatchDialog() }
    )

    // Modal Resep
    if (showResepSheet && currentTipeUsaha in listOf("APOTEK", "MANUFAKTUR", "RETAIL")) {
        // This sheet state is remembered only while the branch is composed, so each reopening
        // starts from a fresh state. The sheet also needs a tipeUsaha of APOTEK, MANUFAKTUR or
        // RETAIL.
        val resepSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonManagedModalBottomSheet(
            true,
            onDismissRequest = { showResepSheet = false },
            sheetState = resepSheetState
        ) {
            ResepPanel(
                state = state,
                sessionManager = sessionManager,
                snackbarHostState = snackbarHostState,
                onClose = { showResepSheet = false }
            )
        }
    }

    // --- UI UTAMA (LAYOUT) ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    if (state.showHistory) viewModel.toggleHistory()
                    else {
                        if (requestClose != null) requestClose.value = true
                        else onBack()
                    }
                    // Escape is always consumed here, so it never reaches a focused field or
                    // dialog below this Box.
                    true
                } else false
            },
        contentAlignment = Alignment.TopStart
    ) {
        CommonGradientBackground(
            modifier = Modifier.fillMaxSize()
        ) {
            // This is checked twice: once to place the header above the content, and again to
            // choose the Row or single-column layout.
            if (isWideScreenState) {
            // On wide screens the header sits outside the scrolling Row. On narrow screens it is
            // the first child of the scrolling column, so it scrolls away with the content.
            PenjualanFloatingHeader(
                state = state,
                viewModel = viewModel,
                requestClose = requestClose,
                onBack = onBack,
                discAkhirFocusRequester = discAkhirFocusRequester,
                cashFocusRequester = cashFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                currentScreen = currentScreen,
                showPpobPanel = showPpobPanel,
                isWideScreenState = isWideScreenState,
                showPpobSheetSetter = { show -> showPpobSheet = show },
                showPaymentSheetSetter = { show -> showPaymentSheet = show },
                snackbarHostState = snackbarHostState,
                currentTipeUsaha = currentTipeUsaha
            )
            }
            // Layout Responsif: Desktop vs Mobile
            if (isWideScreenState) {
                // Desktop: Row dengan History di paling kanan
                Row(modifier = Modifier.fillMaxSize()) {
                    // KOLOM KIRI: Form Input, PPOB, Search, Cart
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        // --- 1. HEADER & INPUT FORM ---
                        InputPanel(
                            selectedLokasi = state.selectedLokasi,
                            currentTipeUsaha = currentTipeUsaha,
                            kodeInput = state.kodeInput,
                            qtyInput = state.qtyInput,
                            hargaInput = state.hargaInput,
                            discInput = state.discInput,
                            satuanInput = state.satuanInput,
                            selectedBatch = state.selectedBatch,
                            availableSatuan = state.availableSatuan,
                            focusState = AppState.focusState,
                            onSetKodeInput = { viewModel.onKodeInputChange(it) },
                            onSetQtyInput = { viewModel.onQtyInputChange(it) },
                            onSetHargaInput = { viewModel.onHargaInputChange(it) },
                            onSetDiscInput = { viewModel.onDiscInputChange(it) },
                            onSetSatuanInput = { viewModel.onSatuanInputChange(it) },
                            selectBatch = { viewModel.selectBatch(it) },
                            onTambahCart = { viewModel.addToCart() },
                            onBarcodeModalVisibleChange = { },
                            onFindBarangModalVisibleChange = { viewModel.openFindBarang() },
                            
                            // Focus Requesters
                            kodeFocusRequester = kodeFocusRequester,
                            qtyFocusRequester = qtyFocusRequester,
                            hargaFocusRequester = hargaFocusRequester,
                            discFocusRequester = discFocusRequester,
                            satuanFocusRequester = satuanFocusRequester,
                            
                            isRetail = currentTipeUsaha in listOf("RETAIL", "DEPARTMENT STORE", "FASION STORE"),
                            isApotek = currentTipeUsaha in listOf("APOTEK", "MANUFAKTUR"),
                            isDinamisKode = state.isDinamisKode && (currentTipeUsaha in listOf("RETAIL", "DEPARTMENT STORE", "FASION STORE")),
                            pendingResepNumber = state.pendingResepNumber,
                            isKeyboardVisible = true,
                            onBarcodeScanClick = { showScanner = true },
                            onResepClick = { showResepSheet = true }
                        )

                        // --- 2. CART LIST ---
                        CartPanel(
                            cartItems = state.cartItems,
                            onRemove = { viewModel.onRemoveCartItem(it) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((LocalWindowInfo.current.containerSize.height * 0.35f).dp)
                        )

                        // --- 3. CONTROL & PAYMENT PANEL ---
                        PaymentPanel(
                            totalTransaksi = state.totalTransaksi,
                            totalBayar = state.totalBayar,
                            onTotalBayarChange = { viewModel.onCashInputChange(it) },
                            discountInput = state.discountAkhirInput,
                            totalDebitSementara = state.totalDebitSementara,
                            totalCreditSementara = state.totalCreditSementara,
                            onDiscountChange = { viewModel.onDiscountAkhirChange(it) },
                            selectedPaymentMethod = state.paymentMethod,
                            onPaymentMethodChange = { viewModel.onPaymentMethodSelected(it) },
                            noKartuInput = state.noKartuInput,
                            selectedBank = state.selectedBank,
                            customerNameInput = state.customerName,
                            noHpInput = state.customerHp,
                            defaultAfterFinishOption = state.defaultAfterFinishOption,
                            onDefaultAfterFinishOptionChange = { viewModel.onDefaultAfterFinishOptionChange(it) },
                            isSaving = state.isSaving,
                            isDesktop = isDesktop,
                            totalBayarFocusRequester = cashFocusRequester,
                            discountFocusRequester = discAkhirFocusRequester,
                            bankFocusRequester = bankFocusRequester,
                            noKartuFocusRequester = noKartuFocusRequester,
                            cardPaymentFocusRequester = cardFocusRequester,
                            cashPaymentFocusRequester = cashFocusRequester,
                            simpanFocusRequester = simpanFocusRequester,
                            cetakFocusRequester = cetakFocusRequester,
                            pendingFocusRequester = pendingFocusRequester,
                            onSimpanClick = { 
                                viewModel.simpanTransaksi { _, _, _, _, _, _ -> }
                            },
                            onCetakClick = {
                                viewModel.cetakTransaksi { _, _, _, _, _, _ -> }
                            },
                            onSimpanPending = { viewModel.showPendingSave() },
                            onSimpanDanDraft = { viewModel.simpanDanDraft() }
                        )
                    }

                    // KOLOM KANAN: History List (paling kanan, 320dp atau 35% lebar layar, whichever smaller)
                    if (state.showHistory) {
                        // The history column is the smaller of 320 dp and 35% of the container
                        // width, with that number used as dp. Example: width 800 gives 280, so 280
                        // dp. Width 1200 gives 420, so 320 dp.
                        Box(modifier = Modifier.width(minOf(320.dp, (LocalWindowInfo.current.containerSize.width * 0.35f).dp))) {
                            PenjualanHistoryPanel(
                                isVisible = state.showHistory,
                                state = state,
                                viewModel = viewModel,
                                onClose = { viewModel.toggleHistory() },
                                closeFocusRequester = historyFocusRequester
                            )
                        }
                    }
                }
            } else {
                // Mobile: Satu kolom dengan floating buttons
                Box(modifier = Modifier.fillMaxSize()) {
                    // Main Content
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(
                                start = 8.dp,
                                end = 8.dp,
                                top = 0.dp,
                                bottom = 8.dp
                            )
                            // Konten naik saat keyboard muncul
                            .imePadding()
                    ) {
                        // 1. Top Bar
                        PenjualanFloatingHeader(
                            state = state,
                            viewModel = viewModel,
                            requestClose = requestClose,
                            onBack = onBack,
                            discAkhirFocusRequester = discAkhirFocusRequester,
                            cashFocusRequester = cashFocusRequester,
                            noHpFocusRequester = noHpFocusRequester,
                            currentScreen = currentScreen,
                            showPpobPanel = showPpobPanel,
                            isWideScreenState = isWideScreenState,
                            showPpobSheetSetter = { show -> showPpobSheet = show },
                            showPaymentSheetSetter = { show -> showPaymentSheet = show },
                            snackbarHostState = snackbarHostState,
                            currentTipeUsaha = currentTipeUsaha
                        )

                    // 1. INPUT AREA
                    InputPanel(
                        selectedLokasi = state.selectedLokasi,
                        currentTipeUsaha = currentTipeUsaha,
                        kodeInput = state.kodeInput,
                        qtyInput = state.qtyInput,
                        hargaInput = state.hargaInput,
                        discInput = state.discInput,
                        satuanInput = state.satuanInput,

                        selectedBatch = state.selectedBatch,
                        availableSatuan = state.availableSatuan,
                        focusState = AppState.focusState,
                        onSetKodeInput = { viewModel.onKodeInputChange(it) },
                        onSetQtyInput = { viewModel.onQtyInputChange(it) },
                        onSetHargaInput = { viewModel.onHargaInputChange(it) },
                        onSetDiscInput = { viewModel.onDiscInputChange(it) },
                        onSetSatuanInput = { viewModel.onSatuanInputChange(it) },
                        selectBatch = { viewModel.selectBatch(it) },
                        onTambahCart = { viewModel.addToCart() },
                        onBarcodeModalVisibleChange = { },
                        onFindBarangModalVisibleChange = { viewModel.openFindBarang() },
                        
                        // Focus Requesters
                        kodeFocusRequester = kodeFocusRequester,
                        qtyFocusRequester = qtyFocusRequester,
                        hargaFocusRequester = hargaFocusRequester,
                        discFocusRequester = discFocusRequester,
                        satuanFocusRequester = satuanFocusRequester,

                        isRetail = currentTipeUsaha in listOf("RETAIL", "DEPARTMENT STORE", "FASION STORE"),
                        isApotek = currentTipeUsaha in listOf("APOTEK", "MANUFAKTUR"),
                        isDinamisKode = state.isDinamisKode && (currentTipeUsaha in listOf("RETAIL", "DEPARTMENT STORE", "FASION STORE")),
                        pendingResepNumber = state.pendingResepNumber,
                        onBarcodeScanClick = { showScanner = true },
                        onResepClick = { showResepSheet = true },
                        isKeyboardVisible = state.focusRequesterTarget == PenjualanState.FocusTarget.Kode ||
                                   state.focusRequesterTarget == PenjualanState.FocusTarget.Qty ||
                                   state.focusRequesterTarget == PenjualanState.FocusTarget.Harga ||
                                   state.focusRequesterTarget == PenjualanState.FocusTarget.Disc
                    )

                    // 2. CART LIST AREA
                    CartPanel(
                        cartItems = state.cartItems,
                        onRemove = { viewModel.onRemoveCartItem(it) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )

                    // Spacer untuk floating bar
                    Spacer(modifier = Modifier.height(80.dp))
                    }

                    // Floating Bottom Bar
                    FloatingBottomBar(
                        total = state.totalTransaksi,
                        itemCount = state.cartItems.size,
                        onPay = { showPaymentSheet = true },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
        }
    }

    // --- MODAL DIALOGS ---
    if (state.showChangeModal) {
        // dialogFocusRequester is handed in here so the showChangeModal effect can focus it.
        ChangeModal(
            show = true,
            onClose = { viewModel.closeChangeModal() },
            totalChange = state.lastChange,
            noBActionSheetFocusRequester = dialogFocusRequester
        )
    }

    // The modals below are always composed. Each one's visibility comes only from its show or
    // isVisible flag.
    PendingSaveConfirmModal(
        show = state.isPendingSaveVisible,
        onConfirm = { viewModel.confirmPendingSave() },
        onDismiss = { viewModel.closePendingSave() },
        isSaving = state.isSaving
    )

    FindBarangModal(
        show = state.isFindBarangVisible,
        selectedLokasi = state.selectedLokasi,
        onDismiss = { viewModel.closeFindBarang() },
        onSelect = { viewModel.onBarangSelectedFromModal(it) },
        isPenjualan = true,
        onMultiSelect = { selected -> viewModel.onBarangMultiSelected(selected) }
    )

    FindCustomerModal(
        show = state.isFindCustomerVisible,
        onDismiss = { viewModel.closeFindCustomer() },
        onSelect = { viewModel.addSelectedCustomer(it) }
    )

    if (state.isAddCustomerVisible) {
        CommonResponsiveSheet(
            showSheet = true,
            onDismissRequest = { viewModel.closeAddCustomer() },
            contentSheetState = dialogSheetState,
            isWideScreen = isWideScreenState,
            sheetWidthFraction = 0.5f // Form dialog lebih kecil
        ) {
            // On success the new customer is passed to addSelectedCustomer, the same call used
            // when picking an existing one.
            AddCustomerForm(
                onDismiss = { viewModel.closeAddCustomer() },
                onSuccess = { viewModel.addSelectedCustomer(it) }
            )
        }
    }

    FindMopulPriceModal(
        show = state.isFindMopulVisible,
        onDismiss = { viewModel.closeFindMopul() },
        onSelect = { viewModel.onMopulSelectedFromModal(it) }
    )

    // Modal Pilihan Tipe Prepaid (PULSA / DATA / PLN / dll)
    MopulPrepaidListModal(
        show = state.isPrepaidListVisible,
        itemList = state.prepaidList,
        onDismiss = { viewModel.closePrepaidList() },
        onSelect = { viewModel.selectPrepaidItem(it) },
        isLoading = state.isFetchingPrepaidList
    )

    // Modal Daftar Status MOPUL Postpaid (BPJS / PLN Tagihan / dll)
    MopulPostpaidListModal(
        show = state.isPostpaidListVisible,
        itemList = state.postpaidList,
        onSelect = { viewModel.onPostpaidSelected(it) },
        onDismiss = { viewModel.closePostpaidList() },
        isLoading = state.isFetchingPostpaidList
    )

    // Modal Edit & Bayar Tagihan Postpaid Terpilih
    MopulPostpaidDetailModal(
        show = state.isPostpaidDetailVisible,
        item = state.selectedPostpaidItem,
        onCheck = { viewModel.checkPostpaidStatus(it) },
        onPay = { viewModel.payPostpaid(it) },
        onDismiss = { viewModel.closePostpaidDetail() },
        isMopulProcessing = state.isMopulProcessing
    )

    // History filters and search go through the view model. This modal only displays state and
    // forwards changes.
    PendingListModal(
        isVisible = state.isPendingVisible,
        items = state.pendingList,
        onApplyPending = { viewModel.applyPending(it) },
        onClose = { viewModel.closePendingList() },
        // Sumber data history
        historySourceIsServer = state.historySourceIsServer,
        // Filter Server-Side Period
        historyDateFilter = state.historyDateFilter,
        historyDateOptions = state.historyDateOptions,
        onHistoryDateFilterChange = { viewModel.onHistoryDateFilterChange(it) },
        historyStartDate = state.historyStartDate,
        historyEndDate = state.historyEndDate,
        onHistoryStartDateChange = { viewModel.onHistoryStartDateChange(it) },
        onHistoryEndDateChange = { viewModel.onHistoryEndDateChange(it) },
        
        // Search Server-Side
        historySearchQuery = state.historySearchQuery,
        onHistorySearchQueryChange = { viewModel.onHistorySearchQueryChange(it) },
        historySearchCategory = state.historySearchCategory,
        onHistorySearchCategoryChange = { viewModel.onHistorySearchCategoryChange(it) },
        historySearchCategories = state.historySearchCategories
    )

    // Dialog Konfirmasi Cancel / navigasi kas
    if (state.isConfirmCancelVisible) {
        // Navigasi kas tertunda
        if (state.pendingKasNavigation != null) {
            // Tutup konfirmasi
            viewModel.closeConfirmCancel()
            
            // This branch runs during composition, not in a click handler. With a pending kas
            // navigation, no confirm dialog is drawn. A non-empty cart goes straight to the void
            // reason dialog and leaves the target pending for the effect further down.
            if (state.cartItems.isNotEmpty()) {
                // Ada cart: langsung tampilkan VoidReasonDialog tanpa CustomDialog perantara
                // pendingKasNavigation tidak di-consume di sini — akan di-consume
                // oleh LaunchedEffect di bawah setelah dialog void ditutup dan cart kosong
                viewModel.showVoidReason()
            } else {
                // Cart kosong: navigate langsung tanpa void log
                val navTarget = viewModel.consumePendingKasNavigation()
                // The target is consumed before the check. An unknown target string, or a missing
                // navigator, clears the pending navigation without pushing any screen.
                if (navTarget == "kas_keluar" && currentScreen != null) {
                    currentScreen.push(KasKeluarFullScreenBinding())
                } else if (navTarget == "kas_masuk" && currentScreen != null) {
                    currentScreen.push(KasMasukFullScreenBinding())
                }
            }
        } else if (state.cartItems.isEmpty()) {
            // Cart kosong
            CustomDialog(
                header = "Konfirmasi Batal",
                message = "Batalkan Transaksi ini?",
                onYesAction = {
                    viewModel.resetTransaction()
                    viewModel.closeConfirmCancel()
                    // Tutup screen jika diminta
                    if (state.confirmCancelShouldClose) onBack()
                },
                onNoAction = { viewModel.closeConfirmCancel() },
                onAnotherAction = { viewModel.closeConfirmCancel() },
                positiveButtonTitle = "Ya",
                negativeButtonTitle = "Tidak",
                anotherButtonTitle = "Tutup",
                dialogType = DialogType.QUESTION
            )
        } else {
            // Cart berisi item → catat sebagai void
            val jumlahItem = state.cartItems.size
            // Items with a null subTotal count as 0. This estimate is a plain sum of line
            // subtotals and does not read totalTransaksi. Example: lines of 15,000 and null give
            // 15,000.
            val totalEstimasi = state.cartItems.sumOf { it.subTotal ?: 0.0 }
            // Confirming closes this dialog first and then opens the reason input. The void itself
            // is recorded only from that second dialog.
            CustomDialog(
                header = "Batalkan Transaksi?",
                message = "Cart berisi $jumlahItem item (${formatCurrency(totalEstimasi)}). " + 
                          "Transaksi ini akan tercatat sebagai void log.",
                onYesAction = {
                    viewModel.closeConfirmCancel() // Tutup konfirmasi ini
                    viewModel.showVoidReason()     // Buka Input Alasan
                },
                onNoAction = { viewModel.closeConfirmCancel() },
                onAnotherAction = { viewModel.closeConfirmCancel() },
                positiveButtonTitle = "Ya, Catat Void",
                negativeButtonTitle = "Kembali",
                anotherButtonTitle = "Tutup",
                dialogType = DialogType.QUESTION
            )
        }
    }

    // Dialog Konfirmasi Simpan Kurang Bayar (Credit)
    if (state.showUnderpaidConfirmation) {
        // "Ya" calls handleUnderpaidYes, "Lanjut Simpan" calls handleUnderpaidNo, and "Batal"
        // calls handleUnderpaidCancel.
        CustomDialog(
            header = "Kurang Bayar",
            message = "Jumlah Bayar kurang dari Total. Bayar sisanya dengan kartu?",
            onYesAction = { viewModel.handleUnderpaidYes() },
            onNoAction = { viewModel.handleUnderpaidNo() },
            onAnotherAction = { viewModel.handleUnderpaidCancel() },
            positiveButtonTitle = "Ya",
            negativeButtonTitle = "Lanjut Simpan",
            anotherButtonTitle = "Batal",
            dialogType = DialogType.QUESTION
        )
    }

    // Dialog Upgrade Paket (Kuota/Limit reached)
    if (state.showUpgradeDialog) {
        // A failed or missing navigation is swallowed. The dialog is cleared either way.
        CustomDialog(
            header = "Batas Paket Tercapai",
            message = state.upgradeMessage ?: "Batas paket tercapai untuk paket Anda.",
            onYesAction = {
                try { currentScreen?.push(SettingScreen()) } catch (e: Exception) { }
                viewModel.clearUpgradeDialog()
            },
            onNoAction = { viewModel.clearUpgradeDialog() },
            onAnotherAction = { viewModel.clearUpgradeDialog() },
            positiveButtonTitle = "Upgrade",
            negativeButtonTitle = "Tutup",
            anotherButtonTitle = "Batal",
        )
    }

    // --- EDIT ITEM MODAL ---
    val editItemCartItem = state.cartItems.getOrNull(state.editItemIndex)
    // Shows "nilai1 / nilai2", e.g. "Merah" and "XL" give "Merah / XL". A null nilai1 becomes an
    // empty start. The result is an empty string when the item has no varianId or the id is not in
    // editVarianList.
    val editItemVarianDisplay = editItemCartItem?.varianId?.let { vId ->
        state.editVarianList.find { it.id == vId }?.let { v ->
            buildString {
                append(v.nilai1 ?: "")
                if (v.nilai2 != null) append(" / ${v.nilai2}")
            }
        }
    } ?: ""
    // getOrNull above turns an out-of-range editItemIndex, such as -1, into a null item instead of
    // throwing. The modal is always composed and shown only through the show flag.
    EditItemModal(
        show = state.isEditItemVisible,
        item = editItemCartItem,
        qtyInput = state.editQtyInput,
        hargaInput = state.editHargaInput,
        discountInput = state.editDiscountInput,
        satuanInput = state.editSatuanInput,
        lokasiInput = state.editLokasiInput,
        varianDisplay = editItemVarianDisplay,
        autoDisc = state.autoDisc,
        availableSatuan = state.availableSatuan.mapNotNull { it.satuan },
        availableLokasi = state.availableLokasi,
        onQtyChange = { viewModel.onEditQtyChange(it) },
        onHargaChange = { viewModel.onEditHargaChange(it) },
        onDiscChange = { viewModel.onEditDiscountChange(it) },
        onSatuanChange = { viewModel.onEditSatuanChange(it) },
        onLokasiChange = { viewModel.onEditLokasiChange(it) },
        onVarianClick = { viewModel.openEditItemVarian(state.editItemIndex) },
        onSave = { viewModel.saveEditItem() },
        onDismiss = { viewModel.closeEditItem() }
    )

    // --- AUTHORIZATION DIALOG ---
    AuthorizationDialog(
        authState = state.authState,
        onUserSelected = { viewModel.onAuthUserSelected(it) },
        onPasswordChange = { viewModel.onAuthPasswordChange(it) },
        onConfirm = { viewModel.confirmAuth() },
        onDismiss = { viewModel.closeAuth() }
    )

    // --- DIALOG ALASAN (Void *ATAU* Batal Draft) ---
    val voidReasonFocusRequester = remember { FocusRequester() }
    // The requester is created outside the if, so it stays stable across openings of the dialog.
    if (state.showVoidReasonDialog) {
        val preview = state.voidPreview
        
        // Minta focus ke alasan otomatis
        LaunchedEffect(state.showVoidReasonDialog) {
            if (state.showVoidReasonDialog) {
                try {
                    // This is wrapped in a try because the requester may not be attached yet. That
                    // happens when voidPreview is null and the field is never composed.
                    voidReasonFocusRequester.requestFocus()
                } catch (_: Exception) { }
            }
        }

        // With showVoidReasonDialog true but no preview, nothing is drawn. The focus effect above
        // still runs.
        if (preview != null) {
            // The header says "Pembatalan" only for voidType "VOID", and any other type shows the
            // draft wording. The confirm label switches to "Lanjut Verifikasi" only when the total
            // is strictly above 200,000. At exactly 200,000.0 it still reads "Ya, Batalkan".
            CustomDialog(
                header = "Alasan ${if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"}",
                onYesAction = { viewModel.confirmVoid() },
                onNoAction = { viewModel.closeVoidReason() },
                positiveButtonTitle = if (preview.total > 200_000.0) "Lanjut Verifikasi" else "Ya, Batalkan",
                negativeButtonTitle = "Kembali",
                buttonCount = 2,
                dialogType = DialogType.WARNING,
                contentOverride = {
                    Column {
                        // Ringkasan Item Terkena Void
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 120.dp) // Batasi tinggi area ringkasan
                                .clip(RoundedCornerShape(6.dp))
                                .background(AppState.theme.errorLight.copy(alpha = 0.15f))
                                .border(0.5.dp, AppState.theme.errorLight.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                                .padding(6.dp)
                        ) {
                            // Every cart item is listed. The Box above caps the height at 120 dp,
                            // and this list scrolls inside it.
                            LazyColumn {
                                items(state.cartItems) { item ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        // The "#" is written even when varianNilai1 is null, e.g.
                                        // "Sabun #".
                                        Text(
                                            text = "${item.nama} #${item.varianNilai1 ?: ""}",
                                            fontSize = 10.sp,
                                            color = AppState.theme.textLight,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f)
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = "Qty: ${item.qty}",
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = AppState.theme.textSecondaryDark
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                        // This field carries the requester the effect above focuses when the
                        // dialog opens.
                        CommonOutlinedTextField(
                            value = state.voidReason,
                            onValueChange = { viewModel.onVoidReasonChange(it) },
                            label = "Alasan",
                            placeholder = "Tulis alasan...",
                            maxLines = 5,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 80.dp, max = 150.dp)
                                .focusRequester(voidReasonFocusRequester)
                        )
                    }
                }
            )
        }
    }
    
    // Lanjutkan navigasi kas setelah dialog void ditutup dan cart kosong
    LaunchedEffect(state.showVoidReasonDialog, state.pendingKasNavigation) {
        // Kas navigation waits for three things together: the void dialog is closed, a target is
        // still pending, and the cart is empty. Cart size is not a key, so this re-runs only when
        // the dialog flag or the pending target changes.
        if (!state.showVoidReasonDialog && state.pendingKasNavigation != null && state.cartItems.isEmpty()) {
            val target = viewModel.consumePendingKasNavigation()
            if (target == "kas_keluar") {
                currentScreen?.push(KasKeluarFullScreenBinding())
            } else if (target == "kas_masuk") {
                currentScreen?.push(KasMasukFullScreenBinding())
            }
        }
    }

    // Trigger close flow when requested from the tab close dialog
    LaunchedEffect(requestClose?.value) {
        // The flag goes back to false before the callback, so a later close request changes the
        // key and triggers again. onBack is not called on this path.
        if (requestClose != null && requestClose.value) {
            requestClose.value = false
            onCloseCompleted?.invoke()
        }
    }

    // --- SUPERVISOR PIN DIALOG ---
    if (state.showSupervisorPinDialog) {
        CustomDialog(
            header = "Verifikasi Supervisor",
            onYesAction = { viewModel.confirmSupervisorPin() },
            onNoAction = { viewModel.closeSupervisorPin() },
            positiveButtonTitle = "Verifikasi",
            negativeButtonTitle = "Batal",
            buttonCount = 2,
            dialogType = DialogType.CRITICAL,
            contentOverride = {
                Column {
                    if (state.supervisorPinError != null) {
                        Text(
                            text = state.supervisorPinError!!,
                            color = AppState.theme.errorLight,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
                    // The keyboard Done action submits the same way as the "Verifikasi" button.
                    CommonPasswordOutlinedTextField(
                        value = state.supervisorPinInput,
                        onValueChange = { viewModel.onSupervisorPinChange(it) },
                        label = "PIN / Password",
                        placeholder = "Masukkan PIN Supervisor",
                        modifier = Modifier.fillMaxWidth(),
                        isCompactMode = false,
                        onDone = { viewModel.confirmSupervisorPin() }
                    )
                }
            }
        )
    }

    // --- BARCODE SCANNER (Shared) ---
    if (showScanner) {
        // The scanner is hidden before the barcode is forwarded to the item scan handler.
        ScannerDialog(
            onDismiss = { showScanner = false },
            onResult = { barcode ->
                showScanner = false
                viewModel.onScanBarcodeFromScanner(barcode)
            }
        )
    }

    // --- CUSTOMER BARCODE SCANNER ---
    if (showCustomerScanner) {
        // Customer scans go to onSearchQuestionChange, not to the item barcode handler.
        ScannerDialog(
            onDismiss = { showCustomerScanner = false },
            onResult = { barcode ->
                showCustomerScanner = false
                viewModel.onSearchQuestionChange(barcode)
            }
        )
    }

    // --- VARIAN SELECTOR ---
    if (state.showVarianSelector) {
        // With no active barang, the product label is empty.
        VarianListSheet(
            visible = true,
            onDismiss = { viewModel.dismissVarian() },
            varianList = state.varianOptions,
            onSelect = { viewModel.selectVarian(it) },
            barangNama = state.activeBarang?.nama ?: ""
        )
    }

    // --- UNIT SELECTOR ---
    if (state.showUnitSelector) {
        // Sembunyikan unit yang sudah ada di cart
        val inCartUnitIds = state.cartItems.mapNotNull { it.unitId }.toSet()
        // Units whose id is already in the cart are hidden, and cart items without a unitId hide
        // nothing. Example: 3 unit options with 1 in the cart leaves 2. The eceran button shows
        // only while more than one unit remains.
        val availableUnits = state.unitOptions.filter { it.id !in inCartUnitIds }
        // hargaJual falls back to 0.0 when there is no active barang.
        UnitListSheet(
            show = true,
            onDismiss = { viewModel.dismissUnit() },
            units = availableUnits,
            onSelectMain = { viewModel.selectUnitMain(it) },
            onSelectEceran = { viewModel.selectUnitEceran(it) },
            showEceranButton = availableUnits.size > 1,
            barangNama = state.activeBarang?.nama ?: "",
            hargaJual = state.activeBarang?.harga ?: 0.0
        )
    }
}
