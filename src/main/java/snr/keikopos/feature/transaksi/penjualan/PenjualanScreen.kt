/*
 * Builds the sales screen in Compose around one PenjualanViewModel: every recomposition reads
 * viewModel.state, and every user action calls back into the view model. Wide screens get a header
 * above a Row holding the input form, cart, payment panel and an optional history column. Narrow
 * screens get a scrolling column with a floating bottom bar that opens the payment bottom sheet.
 * Dialogs and sheets appear or hide purely from state flags. Focus targets and toast messages are
 * one-shot signals: an effect acts on the value and then calls consumeFocus or consumeToast. Back,
 * Escape and the back button share one order: close history first, otherwise raise requestClose,
 * otherwise call onBack. The private composables further down assemble a Scaffold-based variant
 * (top bar, sticky summary, snackbar host, key handler), and the small helpers forward to the view
 * model or flip MutableState flags.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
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
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryMobileSheet
import snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidDetailModal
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.State
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanPortraitActions
import snr.keikopos.global.CustomIconButton
import snr.keikopos.theme.KeikoTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.StickySummary
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.feature.transaksi.penjualan.ui.MobilePaymentSection
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CustomInput
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanLandscapeContent
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanPortraitContent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

// Gives the screen its sales view model, built from the repository switcher
// and session manager provided by the composition.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // remember(rs, sm) builds a new view model only when the provided repository switcher or
    // session manager instance changes. Every other recomposition gets the same model back, which
    // keeps cart and inputs intact. Each new model gets its own fresh ReceiptService.
    val model = remember(rs, sm) {
        PenjualanViewModel(
            rs,
            sm,
            ReceiptService()
        )
    }
    return model
}

/**
 * Root sales composable. onCartChanged tells the parent whether the cart holds items. When
 * requestClose is given, back and Escape set it to true instead of calling onBack. The effect near
 * the end resets it to false and calls onCloseCompleted, so a parent such as a tab host decides
 * how the screen goes away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PenjualanScreen(
    onBack: () -> Unit,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel(),
    onCartChanged: (Boolean) -> Unit = {},
    requestClose: MutableState<Boolean>? = null,
    onCloseCompleted: (() -> Unit)? = null
) {
    // Each recomposition reads the view model's current state. The LaunchedEffects below are keyed
    // on single fields of it, so they restart only when that field changes.
    val state = viewModel.state
    // Notify parent when cart state changes
    LaunchedEffect(state.cartItems.size) {
        // Keyed on the item count, not the items. Adding the first item (0 to 1) reports true and
        // removing the last (1 to 0) reports false. Editing a quantity keeps the count and sends
        // nothing. The effect also runs once on first composition, so the parent starts with the
        // right value.
        onCartChanged(state.cartItems.isNotEmpty())
    }
    // Read as a plain Boolean through the State delegate. Flipping it recomposes the screen into
    // the other layout tree below, and it also decides whether history shows as a sheet or as a
    // column.
    val isWideScreenState by AppState.isWideScreenState()

    // Worked out once per composition lifetime from the platform name, lowercased. Any name
    // containing "desktop" or "java" counts as desktop, so a name such as "Desktop JVM" gives
    // true. The result is only handed to PaymentPanel as isDesktop.
    val isDesktop = remember {
        val name = getPlatform().name.lowercase()
        name.contains("desktop") || name.contains("java")
    }

    // One host state serves both header placements. The toast effect below posts into it, and the
    // snackbar host under the header renders from it, so only one toast is on screen at a time.
    val snackbarHostState = remember { SnackbarHostState() }

    // BackPress Handler
    BackHandler(enabled = true) {
        // History is closed first, without leaving the screen. Only when history is already closed
        // does back leave, through requestClose when a parent supplied it, otherwise through
        // onBack. The Escape handler and the top bar back button use the same order.
        if (state.showHistory) {
            viewModel.toggleHistory()
        } else {
            if (requestClose != null) {
                requestClose.value = true
            } else {
                onBack()
            }
        }
    }

    // FocusRequesters
    val kodeFocusRequester = remember { FocusRequester() }
    // Every FocusRequester is remembered, so the same instance stays attached to its field across
    // recompositions. These are handed down to InputPanel, PaymentPanel and the dialogs. The focus
    // effect below maps each PenjualanState.FocusTarget to one of them.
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
    // skipPartiallyExpanded makes these sheets open straight to full height. paymentSheetState
    // drives the narrow-layout payment sheet, and dialogSheetState is handed to the add-customer
    // responsive sheet.
    val paymentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val dialogSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Sheet and scanner visibility lives here as local UI state, not in the view model.
    // showPaymentSheet is set by the floating bottom bar and the header setter, and cleared on
    // dismiss or when the change modal opens. showScanner is set by the barcode button in
    // InputPanel.
    var showPpobSheet by remember { mutableStateOf(false) }
    var showPaymentSheet by remember { mutableStateOf(false) }
    var showResepSheet by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var showCustomerScanner by remember { mutableStateOf(false) }

    // State untuk service ppob
    var serviceTFV by remember { mutableStateOf(TextFieldValue(state.selectedService, selection = TextRange.Zero)) }
    // Keeps the local text field value in step with state.selectedService when the view model
    // changes it. The value is only replaced when the text differs, so while the user types the
    // text already matches and the cursor stays put. An outside change such as a new three-letter
    // service moves the cursor to the end (position 3).
    LaunchedEffect(state.selectedService) {
        if (serviceTFV.text != state.selectedService) {
            serviceTFV = TextFieldValue(state.selectedService, selection = TextRange(state.selectedService.length))
        }
    }

    // --- Fokus awal ke input kode ---
    LaunchedEffect(Unit) {
        // Initial focus on the kode field is requested through the view model, so the focus effect
        // below does the actual requestFocus. Without a hardware keyboard no target is set, and
        // the screen opens with nothing focused.
        if (AppState.isHardwareKeyboardAvailable()) {
            viewModel.updateFocusTarget(PenjualanState.FocusTarget.Kode)
        }
    }

    // Handle Modal Change Focus
    LaunchedEffect(state.showChangeModal) {
        // Opening the change modal first closes the payment sheet. It then waits 100 ms before
        // focusing the dialog, which gives the modal a frame to attach dialogFocusRequester.
        // Requesting focus on a FocusRequester that is not attached to any node throws in Compose.
        if (state.showChangeModal) {
            showPaymentSheet = false
            delay(100.milliseconds)
            dialogFocusRequester.requestFocus()
        }
    }

    // Handle Request Focus
    LaunchedEffect(state.focusRequesterTarget) {
        // Focus is only moved when a hardware keyboard is present. Targets without a case,
        // including None, do nothing.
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
                PenjualanState.FocusTarget.History -> {
                    // Tunggu panel History tampil
                    delay(100.milliseconds)
                    historyFocusRequester.requestFocus()
                }
                else -> {}
            }
        }
        // The target is handed back through consumeFocus even when no focus was moved, so it never
        // lingers. The None check stops the consume call from looping when the effect restarts
        // after the target is cleared. If consumeFocus resets the target, a later request for the
        // same field counts as a change and restarts this effect.
        if (state.focusRequesterTarget != PenjualanState.FocusTarget.None) {
            viewModel.consumeFocus()
        }
    }

    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { message ->
            snackbarHostState.showSnackbar(message)
            // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only
            // after the message has gone. If toastMessage changes while one is showing, this
            // effect is cancelled and restarted. Cancelling showSnackbar removes the current
            // snackbar, and the new message is shown instead.
            viewModel.consumeToast()
        }
    }

    // Every change in the transaction total refills the cash field with that total, formatted by
    // formatInputNumber, unless card payment is selected. Cash therefore defaults to the exact
    // amount. Any cash the user typed earlier is overwritten when items or discounts change the
    // total.
    LaunchedEffect(state.totalBayar) {
        if (!state.isCardPayment) {
            viewModel.onCashInputChange(formatInputNumber(state.totalBayar))
        }
    }

    // Voyager navigator, nullable. Every push below either checks it for null or calls through ?.,
    // so with no navigator nothing is pushed.
    val currentScreen = LocalNavigator.current

    // Flag: panel PPOB hanya ditampilkan jika kredensial IAK sudah diisi
    val sessionManager = LocalSessionManager.current
    val currentPerusahaan = sessionManager.currentPerusahaan
    // Null when there is no current perusahaan. The business-type list checks below then all come
    // out false.
    val currentTipeUsaha = currentPerusahaan?.tipeUsaha
    // Reads SessionManager.instance, not the composition-local sessionManager from the line above.
    // A key that is null, empty or only whitespace leaves the flag false.
    val showPpobPanel = !SessionManager.instance.iakApiKey.isNullOrBlank()

    // --- BOTTOM SHEETS ---

    // Sheet PPOB: left out, the PPOB panel (PanelPpob) needs Mopul actions that do not exist yet.

    // Sheet PAYMENT (Mobile Only)
    if (showPaymentSheet) {
        // Narrow-layout payment sheet. It gets the same inputs and callbacks as the wide
        // PaymentPanel below. A null metodeBayar is shown as "TUNAI", and the after-finish option
        // is shown as the inverse of saveOptionIsPending. The six-argument completion callbacks of
        // simpanTransaksi and cetakTransaksi are passed empty lambdas, so the screen reacts to
        // saving only through state, for example showChangeModal.
        CommonManagedModalBottomSheet(
            true,
            onDismissRequest = { showPaymentSheet = false },
            sheetState = paymentSheetState
        ) {
            PaymentPanel(
                totalTransaksi = state.totalBayar,
                totalBayar = state.cashInput,
                onTotalBayarChange = { viewModel.onCashInputChange(it) },
                discountInput = state.discAkhirInput,
                onDiscountChange = { viewModel.onDiscountAkhirChange(it) },
                selectedPaymentMethod = state.metodeBayar ?: "TUNAI",
                onPaymentMethodChange = { viewModel.onPaymentMethodSelected(it) },
                noKartuInput = state.nomorKartu,
                selectedBank = state.selectedBank,
                customerNameInput = state.customerNama,
                noHpInput = state.noHpInput,
                defaultAfterFinishOption = !state.saveOptionIsPending,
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
        // On narrow screens history is an overlay sheet. On wide screens it is a column inside the
        // Row instead, so this check keeps the two from showing at once. Both use
        // historyFocusRequester for the close button.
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
        isVisible = state.showBatchDialog,
        isEditMode = false,
        noBatchInput = state.batchDialogNoBatch,
        tglExpiredInput = state.batchDialogTglExpired,
        availableBatch = state.batchDialogAvailable,
        onAddBatch = { batch, exp -> viewModel.onBatchSelected(batch, exp, null) },
        onCancel = { viewModel.closeBatchDialog() }
    )

    // Modal Resep: left out, the resep package (ResepPanel/ResepForm) does not exist.

    // --- UI UTAMA (LAYOUT) ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // This runs in the preview pass, before a focused text field sees the key.
                    // Returning true consumes Escape so it never reaches the field. Every other
                    // key and every key-up returns false and travels on as usual.
                    if (state.showHistory) viewModel.toggleHistory()
                    else {
                        if (requestClose != null) requestClose.value = true
                        else onBack()
                    }
                    true
                } else false
            },
        contentAlignment = Alignment.TopStart
    ) {
        // InputPanel's business-type flags come from currentTipeUsaha. "RETAIL", "DEPARTMENT
        // STORE" or "FASION STORE" set both isRetail and isDinamisKode. "APOTEK" or "MANUFAKTUR"
        // set isApotek. Any other or null type leaves all three false.
        CommonGradientBackground(
            modifier = Modifier.fillMaxSize()
        ) {
            // The background is a Box: a Column keeps the wide header above the Row.
            Column(Modifier.fillMaxSize()) {
            // On wide screens the header sits above the Row and stays fixed. In the narrow branch
            // the header is instead the first child of the scrolling column, so it scrolls with
            // the content. There, InputPanel gets isKeyboardVisible true only while the focus
            // target is Kode, Qty, Harga or Disc, whereas the wide branch always passes true. The
            // 80 dp spacer keeps the last cart rows clear of the floating bottom bar, whose pay
            // button opens the payment sheet.
            if (isWideScreenState) {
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
                            discInput = state.itemDiscInput,
                            satuanInput = state.selectedSatuan,
                            selectedBatch = state.noBatchInput,
                            availableSatuan = state.availableSatuan,
                            focusState = state.activeFocus,
                            onSetKodeInput = { viewModel.onKodeInputChange(it) },
                            onSetQtyInput = { viewModel.onQtyInputChange(it) },
                            onSetHargaInput = { viewModel.onHargaInputChange(it) },
                            onSetDiscInput = { viewModel.onItemDiscInputChange(it) },
                            onSetSatuanInput = { viewModel.onSatuanChange(it) },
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
                            isDinamisKode = (currentTipeUsaha in listOf("RETAIL", "DEPARTMENT STORE", "FASION STORE")),
                            isKeyboardVisible = true,
                            onBarcodeScanClick = { showScanner = true }
                        )

                        // --- 2. CART LIST ---
                        CartPanel(
                            cartItems = state.cartItems,
                            onRemove = { viewModel.onRemoveCartItem(it) },
                            onEdit = { viewModel.openEditItem(it) },
                            onBatch = { viewModel.openBatchDialog(it) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((LocalWindowInfo.current.containerSize.height * 0.35f).dp)
                        )

                        // --- 3. CONTROL & PAYMENT PANEL ---
                        PaymentPanel(
                            totalTransaksi = state.totalBayar,
                            totalBayar = state.cashInput,
                            onTotalBayarChange = { viewModel.onCashInputChange(it) },
                            discountInput = state.discAkhirInput,
                            onDiscountChange = { viewModel.onDiscountAkhirChange(it) },
                            selectedPaymentMethod = state.metodeBayar ?: "TUNAI",
                            onPaymentMethodChange = { viewModel.onPaymentMethodSelected(it) },
                            noKartuInput = state.nomorKartu,
                            selectedBank = state.selectedBank,
                            customerNameInput = state.customerNama,
                            noHpInput = state.noHpInput,
                            defaultAfterFinishOption = !state.saveOptionIsPending,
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
                        // The width is the smaller of 320.dp and 0.35 times the container width
                        // value. A width of 800 gives 280, so 280.dp. A width of 1200 gives 420,
                        // which is capped to 320.dp. The same 0.35 factor applied to the container
                        // height sizes the wide cart panel above.
                        Box(modifier = Modifier.width(minOf(320.dp, (LocalWindowInfo.current.containerSize.width * 0.35f).dp))) {
                            // isVisible is always true here, because this branch is only composed
                            // while showHistory is set.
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
                        discInput = state.itemDiscInput,
                        satuanInput = state.selectedSatuan,

                        selectedBatch = state.noBatchInput,
                        availableSatuan = state.availableSatuan,
                        focusState = state.activeFocus,
                        onSetKodeInput = { viewModel.onKodeInputChange(it) },
                        onSetQtyInput = { viewModel.onQtyInputChange(it) },
                        onSetHargaInput = { viewModel.onHargaInputChange(it) },
                        onSetDiscInput = { viewModel.onItemDiscInputChange(it) },
                        onSetSatuanInput = { viewModel.onSatuanChange(it) },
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
                        isDinamisKode = (currentTipeUsaha in listOf("RETAIL", "DEPARTMENT STORE", "FASION STORE")),
                        onBarcodeScanClick = { showScanner = true },
                        isKeyboardVisible = state.focusRequesterTarget == PenjualanState.FocusTarget.Kode ||
                                   state.focusRequesterTarget == PenjualanState.FocusTarget.Qty ||
                                   state.focusRequesterTarget == PenjualanState.FocusTarget.Harga ||
                                   state.focusRequesterTarget == PenjualanState.FocusTarget.Disc
                    )

                    // 2. CART LIST AREA
                    CartPanel(
                        cartItems = state.cartItems,
                        onRemove = { viewModel.onRemoveCartItem(it) },
                            onEdit = { viewModel.openEditItem(it) },
                            onBatch = { viewModel.openBatchDialog(it) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )

                    // Spacer untuk floating bar
                    Spacer(modifier = Modifier.height(80.dp))
                    }

                    // Floating Bottom Bar
                    FloatingBottomBar(
                        total = state.totalBayar,
                        itemCount = state.cartItems.size,
                        onPay = { showPaymentSheet = true },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
            }
        }
    }

    // --- MODAL DIALOGS ---
    if (state.showChangeModal) {
        // Composed only while showChangeModal is set, and it shows state.lastChange.
        // dialogFocusRequester attached here is the one the change-modal effect focuses 100 ms
        // after opening.
        ChangeModal(
            visible = true,
            onClose = { viewModel.closeChangeModal() },
            changeAmount = state.lastChange,
            focusRequester = dialogFocusRequester
        )
    }

    // Always in composition; the show parameter alone decides visibility. isSaving is handed in so
    // the modal can reflect a save that is still running.
    PendingSaveConfirmModal(
        show = state.isPendingSaveVisible,
        onConfirm = { viewModel.confirmPendingSave() },
        onDismiss = { viewModel.closePendingSave() },
        isSaving = state.isSaving
    )

    // multiSelect is on, so single picks go to onBarangSelectedFromModal and multi picks to
    // onBarangMultiSelected. The search is limited to the current location.
    FindBarangModal(
        visible = state.isFindBarangVisible,
        currentLokasi = state.selectedLokasi,
        onClose = { viewModel.closeFindBarang() },
        onSelect = { viewModel.onBarangSelectedFromModal(it) },
        multiSelect = true,
        onMultiSelect = { selected -> viewModel.onBarangMultiSelected(selected) }
    )

    // Picking an existing customer and creating a new one in AddCustomerForm both end in
    // addSelectedCustomer. A freshly created customer is therefore attached to the sale the same
    // way.
    FindCustomerModal(
        visible = state.isFindCustomerVisible,
        onClose = { viewModel.closeFindCustomer() },
        onSelect = { viewModel.addSelectedCustomer(it) }
    )

    if (state.isAddCustomerVisible) {
        // The sheet is composed only while isAddCustomerVisible is set. Both dismissing and a
        // successful save end through the view model rather than a local flag.
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { viewModel.closeAddCustomer() },
            sheetState = dialogSheetState,
            isWideScreen = isWideScreenState,
            widthFraction = 0.5f // Form dialog lebih kecil
        ) {
            AddCustomerForm(
                onDismiss = { viewModel.closeAddCustomer() },
                onSuccess = { viewModel.addSelectedCustomer(it) }
            )
        }
    }

    // FindMopulPriceModal and the prepaid/postpaid list modals belong to the PPOB panel, left out with it.

    // Modal Edit & Bayar Tagihan Postpaid Terpilih
    MopulPostpaidDetailModal(
        visible = state.isPostpaidDetailVisible,
        item = state.selectedPostpaidItem,
        onCheckStatus = { viewModel.checkPostpaidStatus(it) },
        onPay = { viewModel.payPostpaid(it) },
        onClose = { viewModel.closePostpaidDetail() },
        isProcessing = state.isMopulProcessing
    )

    // The pending list also carries the history source and the server-side date, range and search
    // filters. Every filter change goes to the view model, which owns the query; the modal only
    // displays the resulting pendingList.
    PendingListModal(
        visible = state.isPendingVisible,
        pendingList = state.pendingList,
        onSelect = { viewModel.applyPending(it) },
        onClose = { viewModel.closePendingList() },
        // Sumber data history
        isServer = state.historySourceIsServer,
        // Filter Server-Side Period
        selectedDate = state.historyDateFilter,
        dateOptions = state.historyDateOptions,
        onDateChange = { viewModel.onHistoryDateFilterChange(it) },
        startDate = state.historyStartDate,
        endDate = state.historyEndDate,
        onStartDateChange = { viewModel.onHistoryStartDateChange(it) },
        onEndDateChange = { viewModel.onHistoryEndDateChange(it) },
        
        // Search Server-Side
        searchQuery = state.historySearchQuery,
        onSearchQueryChange = { viewModel.onHistorySearchQueryChange(it) },
        searchCategory = state.historySearchCategory,
        onSearchCategoryChange = { viewModel.onHistorySearchCategoryChange(it) },
        searchCategories = state.historySearchCategories
    )

    // Dialog Konfirmasi Cancel / navigasi kas
    if (state.isConfirmCancelVisible) {
        // Navigasi kas tertunda
        if (state.pendingKasNavigation != null) {
            // Tutup konfirmasi
            viewModel.closeConfirmCancel()
            
            // With a kas navigation pending, no confirmation is drawn at all: the confirm flag is
            // cleared at once. A filled cart goes straight to the void reason dialog, and an empty
            // cart navigates immediately. Without a pending navigation the cart decides. An empty
            // cart gets a plain cancel question, whose Ya resets the transaction and also calls
            // onBack when confirmCancelShouldClose is set. A filled cart is warned that cancelling
            // is recorded as a void.
            if (state.cartItems.isNotEmpty()) {
                // Ada cart: langsung tampilkan VoidReasonDialog tanpa CustomDialog perantara
                // pendingKasNavigation tidak di-consume di sini — akan di-consume
                // oleh LaunchedEffect di bawah setelah dialog void ditutup dan cart kosong
                viewModel.showVoidReason()
            } else {
                // Cart kosong: navigate langsung tanpa void log
                val navTarget = viewModel.consumePendingKasNavigation()
                // The target has already been consumed at this point. Any value other than
                // "kas_keluar" or "kas_masuk", or a null navigator, leaves the screen where it is.
                if (navTarget == "kas_keluar" && currentScreen != null) {
                    currentScreen.push(KasKeluarFullScreenBinding())
                } else if (navTarget == "kas_masuk" && currentScreen != null) {
                    currentScreen.push(KasMasukFullScreenBinding())
                }
            }
        } else if (state.cartItems.isEmpty()) {
            // Cart kosong
            CustomDialog(
                title = "Konfirmasi Batal",
                message = "Batalkan Transaksi ini?",
                onConfirm = {
                    viewModel.resetTransaction()
                    viewModel.closeConfirmCancel()
                    // Tutup screen jika diminta
                    if (state.confirmCancelShouldClose) onBack()
                },
                onDismiss = { viewModel.closeConfirmCancel() },
                onAnotherAction = { viewModel.closeConfirmCancel() },
                confirmText = "Ya",
                dismissText = "Tidak",
                anotherButtonTitle = "Tutup",
                dialogType = DialogType.QUESTION
            )
        } else {
            // Cart berisi item → catat sebagai void
            val jumlahItem = state.cartItems.size
            // Null subtotals count as 0. Items of 10000, null and 5000 give 15000 in the message.
            val totalEstimasi = state.cartItems.sumOf { it.subTotal ?: 0.0 }
            // Confirming closes this question before opening the reason input, so the two dialogs
            // never stack.
            CustomDialog(
                title = "Batalkan Transaksi?",
                message = "Cart berisi $jumlahItem item (${formatCurrency(totalEstimasi)}). " + 
                          "Transaksi ini akan tercatat sebagai void log.",
                onConfirm = {
                    viewModel.closeConfirmCancel() // Tutup konfirmasi ini
                    viewModel.showVoidReason()     // Buka Input Alasan
                },
                onDismiss = { viewModel.closeConfirmCancel() },
                onAnotherAction = { viewModel.closeConfirmCancel() },
                confirmText = "Ya, Catat Void",
                dismissText = "Kembali",
                anotherButtonTitle = "Tutup",
                dialogType = DialogType.QUESTION
            )
        }
    }

    // Dialog Konfirmasi Simpan Kurang Bayar (Credit)
    if (state.showUnderpaidConfirmation) {
        // Three outcomes. Ya calls handleUnderpaidYes, whose message offers to pay the rest by
        // card. The dismiss button, labelled "Lanjut Simpan", calls handleUnderpaidNo, so the
        // dialog's dismiss path also leads there. Batal calls handleUnderpaidCancel.
        CustomDialog(
            title = "Kurang Bayar",
            message = "Jumlah Bayar kurang dari Total. Bayar sisanya dengan kartu?",
            onConfirm = { viewModel.handleUnderpaidYes() },
            onDismiss = { viewModel.handleUnderpaidNo() },
            onAnotherAction = { viewModel.handleUnderpaidCancel() },
            confirmText = "Ya",
            dismissText = "Lanjut Simpan",
            anotherButtonTitle = "Batal",
            dialogType = DialogType.QUESTION
        )
    }

    // Dialog Upgrade Paket (Kuota/Limit reached)
    if (state.showUpgradeDialog) {
        // A null upgradeMessage falls back to the generic text. On Upgrade, any exception from the
        // push is swallowed, and clearUpgradeDialog still runs afterwards, so the dialog closes
        // whether or not SettingScreen opened. With a null navigator nothing is pushed.
        CustomDialog(
            title = "Batas Paket Tercapai",
            message = state.upgradeMessage ?: "Batas paket tercapai untuk paket Anda.",
            onConfirm = {
                try { currentScreen?.push(SettingScreen()) } catch (e: Exception) { }
                viewModel.clearUpgradeDialog()
            },
            onDismiss = { viewModel.clearUpgradeDialog() },
            onAnotherAction = { viewModel.clearUpgradeDialog() },
            confirmText = "Upgrade",
            dismissText = "Tutup",
            anotherButtonTitle = "Batal",
        )
    }

    // --- EDIT ITEM MODAL ---
    val editItemCartItem = state.cartItems.getOrNull(state.editItemIndex)
    // getOrNull gives null for an index outside the cart, such as -1, and the modal then receives
    // no item. The variant text is nilai1, plus " / nilai2" when nilai2 is set. For example nilai1
    // "Merah" with nilai2 "XL" gives "Merah / XL", a null nilai2 gives "Merah", and a null nilai1
    // contributes an empty string. No varianId, or no matching entry in editVarianList, gives "".
    val editItemVarianDisplay = editItemCartItem?.varianId?.let { vId ->
        state.editVarianList.find { it.id == vId }?.let { v ->
            buildString {
                append(v.nilai1 ?: "")
                if (v.nilai2 != null) append(" / ${v.nilai2}")
            }
        }
    } ?: ""
    // The modal's unit choices are the satuan names of availableSatuan, with null names dropped.
    // Every edit is held in the view model's edit fields until saveEditItem applies it.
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
    // voidReasonFocusRequester is remembered outside this check, so it survives the dialog opening
    // and closing. The dialog is drawn only when voidPreview is set as well; with the flag on and
    // no preview, nothing appears.
    if (state.showVoidReasonDialog) {
        val preview = state.voidPreview
        
        // Minta focus ke alasan otomatis
        LaunchedEffect(state.showVoidReasonDialog) {
            // Any exception from requestFocus is swallowed. If the reason field is not yet
            // attached, the dialog stays open without focus instead of failing.
            if (state.showVoidReasonDialog) {
                try {
                    voidReasonFocusRequester.requestFocus()
                } catch (_: Exception) { }
            }
        }

        // The title reads "Pembatalan" only for voidType "VOID" and "Pembatalan Draft" for any
        // other type. The confirm label depends on the total: 250000 shows "Lanjut Verifikasi",
        // while exactly 200000 still shows "Ya, Batalkan". Either way confirmVoid is called; only
        // the label differs here.
        if (preview != null) {
            CustomDialog(
                title = "Alasan ${if (preview.voidType == "VOID") "Pembatalan" else "Pembatalan Draft"}",
                onConfirm = { viewModel.confirmVoid() },
                onDismiss = { viewModel.closeVoidReason() },
                confirmText = if (preview.total > 200_000.0) "Lanjut Verifikasi" else "Ya, Batalkan",
                dismissText = "Kembali",
                buttonCount = 2,
                dialogType = DialogType.WARNING,
                content = {
                    Column {
                        // Ringkasan Item Terkena Void
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 120.dp) // Batasi tinggi area ringkasan
                                .clip(RoundedCornerShape(6.dp))
                                .background(KeikoTheme.extraColors.errorSoft.copy(alpha = 0.15f))
                                .border(0.5.dp, KeikoTheme.extraColors.errorSoft.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                                .padding(6.dp)
                        ) {
                            // The parent Box caps the height at 120 dp, which gives this
                            // LazyColumn a bounded height inside the dialog's Column. Rows come
                            // from the current cart, not from the preview. Each row shows the
                            // name, "#" and varianNilai1 (empty when null, leaving "Name #") next
                            // to the quantity.
                            LazyColumn {
                                items(state.cartItems) { item ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = "${item.namaBarang} #${item.varianNilai1 ?: ""}",
                                            fontSize = 10.sp,
                                            color = KeikoTheme.extraColors.textDefault,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f)
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = "Qty: ${item.qty}",
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = KeikoTheme.extraColors.textSecondary
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))
                        // The reason lives in state.voidReason, so it persists while the dialog
                        // recomposes. The field grows from 80 to 150 dp and shows up to 5 lines.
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
        // Navigation resumes only when all three hold. For example, closing the void dialog with
        // "Kembali" while items are still in the cart pushes nothing, and the target stays pending
        // as long as the view model keeps it set. Once a void empties the cart and the dialog
        // closes, the stored target is consumed and its kas screen is pushed.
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
        // The flag is reset to false before onCloseCompleted runs. The next true therefore counts
        // as a change and restarts this effect. Back, Escape, the top bar back button or the
        // parent can each raise it.
        if (requestClose != null && requestClose.value) {
            requestClose.value = false
            onCloseCompleted?.invoke()
        }
    }

    // --- SUPERVISOR PIN DIALOG ---
    if (state.showSupervisorPinDialog) {
        // Drawn while showSupervisorPinDialog is set. Any supervisorPinError from the view model
        // is shown above the input. Pressing done in the field calls confirmSupervisorPin, just
        // like the Verifikasi button.
        CustomDialog(
            title = "Verifikasi Supervisor",
            onConfirm = { viewModel.confirmSupervisorPin() },
            onDismiss = { viewModel.closeSupervisorPin() },
            confirmText = "Verifikasi",
            dismissText = "Batal",
            buttonCount = 2,
            dialogType = DialogType.CRITICAL,
            content = {
                Column {
                    if (state.supervisorPinError != null) {
                        Text(
                            text = state.supervisorPinError!!,
                            color = KeikoTheme.extraColors.errorSoft,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 8.dp)
                        )
                    }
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
        // The scanner is closed before the code is handed on, so a result arrives only once per
        // opening.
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
        // The scanned code is stored as the customer kode first, and then addCustomerFromKodeInput
        // is called. onCustomerBarcodeScanned below uses the same order.
        ScannerDialog(
            onDismiss = { showCustomerScanner = false },
            onResult = { barcode ->
                showCustomerScanner = false
                viewModel.onCustomerKodeChange(barcode)
                viewModel.addCustomerFromKodeInput()
            }
        )
    }

    // --- VARIAN SELECTOR ---
    if (state.showVarianSelector) {
        // An empty name is shown when there is no active barang.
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
        // Units whose id is already in the cart are hidden. With options 1, 2 and 3 and a cart
        // holding unit 2, the sheet lists 1 and 3. Cart items with a null unitId hide nothing.
        // Multi-select is offered only when more than one unit is left, and the price falls back
        // to 0.0 without an active barang.
        val availableUnits = state.unitOptions.filter { it.id !in inCartUnitIds }
        UnitListSheet(
            visible = true,
            onDismiss = { viewModel.dismissUnit() },
            unitList = availableUnits,
            onSelect = { viewModel.selectUnitMain(it) },
            onMultiSelect = { viewModel.selectUnitEceran(it) },
            multiSelect = availableUnits.size > 1,
            barangNama = state.activeBarang?.nama ?: "",
            barangHarga = state.activeBarang?.harga ?: 0.0
        )
    }
}

/**
 * Forwards a batch chosen in the dialog to onBatchDialogSelect, which takes the batch number and
 * expiry text.
 */
private fun penjualanBatchSelect(viewModel: PenjualanViewModel, noBatch: String, tglExpired: String) {
    viewModel.onBatchDialogSelect(noBatch, tglExpired)
}

// penjualanResepSheet: left out, the resep package (ResepForm) does not exist.

@Composable
private fun penjualanTitle(state: PenjualanState) {
    // A fixed "Penjualan" label above the current transaction number in the primary colour. Both
    // lines are cut to one line with an ellipsis.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Penjualan", overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(
            state.noTrx,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun penjualanBackButton(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>?,
    onBack: () -> Unit
) {
    // Applies the same order as the BackHandler: close history, otherwise raise requestClose,
    // otherwise call onBack.
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = {
            when {
                state.showHistory -> viewModel.toggleHistory()
                requestClose != null -> requestClose.value = true
                else -> onBack()
            }
        },
        tooltip = "Kembali",
        size = 60.dp,
        padding = 12.dp,
        contentDescription = "Kembali"
    )
}

/**
 * Title, back button and actions in a TopAppBar. The actions lambda passes its own RowScope on as
 * scope, so topAppBarActions can call align on its children.
 */
@Composable
private fun PenjualanTopAppBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>?,
    onBack: () -> Unit,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator?,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
) {
    // Transparent so the gradient behind the bar shows through.
    val topColors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent,
    )
    TopAppBar(
        title = { penjualanTitle(state) },
        navigationIcon = { penjualanBackButton(state, viewModel, requestClose, onBack) },
        actions = {
            topAppBarActions(
                state = state,
                viewModel = viewModel,
                discAkhirFocusRequester = discAkhirFocusRequester,
                cashFocusRequester = cashFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                navigator = navigator,
                showPpobPanel = showPpobPanel,
                isWideScreen = isWideScreen,
                showPpobSheet = showPpobSheet,
                scope = this,
            )
        },
        colors = topColors,
    )
}

/**
 * Wraps the app bar in CommonTopBarGradient. Both PenjualanFloatingHeader and the scaffold's top
 * bar use this.
 */
@Composable
private fun PenjualanTopBarGradient(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>?,
    onBack: () -> Unit,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator?,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
) {
    CommonTopBarGradient {
        PenjualanTopAppBar(
            state = state,
            viewModel = viewModel,
            requestClose = requestClose,
            onBack = onBack,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            noHpFocusRequester = noHpFocusRequester,
            navigator = navigator,
            showPpobPanel = showPpobPanel,
            isWideScreen = isWideScreen,
            showPpobSheet = showPpobSheet,
        )
    }
}

/**
 * Tapping the summary sets the shared showPaymentSheet flag, which opens the payment sheet owned
 * by the caller.
 */
@Composable
private fun PenjualanStickySummary(
    state: PenjualanState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
) {
    // Only on narrow screens outside the history view.
    if (!isWideScreen.value) {
        if (!state.showHistory) {
            StickySummary(
                state = state,
                onClick = remember {
                    {
                        showPaymentSheet.value = true
                    }
                },
            )
        }
    }
}

/**
 * Every snackbar is drawn as a CustomToastSnackbar. Its level is read from state.toastLevel when
 * the snackbar is drawn.
 */
@Composable
private fun PenjualanSnackbarToast(
    state: PenjualanState,
    data: SnackbarData,
) {
    CustomToastSnackbar(
        data = data,
        level = state.toastLevel,
    )
}

/**
 * Replaces the default snackbar UI with PenjualanSnackbarToast for every message posted to
 * snackbarHostState.
 */
@Composable
private fun PenjualanSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: PenjualanState,
) {
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { snackbarData -> PenjualanSnackbarToast(state, snackbarData) },
    )
}

/**
 * Stores the full field value, cursor included, and then reports only its text to onServiceSelect.
 * When selectedService later matches this text, the sync effect in PenjualanScreen leaves the
 * cursor where the user put it.
 */
private fun onServiceTextChanged(
    viewModel: PenjualanViewModel,
    serviceTFV: MutableState<TextFieldValue>,
    it: TextFieldValue,
) {
    serviceTFV.value = it
    viewModel.onServiceSelect(it.text)
}

// Customer buttons and the screen actions (PPOB, pending, history, kas) in the top bar.
@Composable
private fun topAppBarActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator?,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    scope: RowScope,
) {
    // Tapping the customer name toggles customer info. The kas buttons do not push screens
    // themselves; they call requestKasNavigation. The screen pushes a kas screen only while
    // handling pendingKasNavigation, after any cancel or void step.
    with(scope) {
        Text(state.customerNama, modifier = Modifier.align(Alignment.CenterVertically).clickable { viewModel.toggleCustomerInfo() })
        CustomIconButton(icon = Icons.Default.Person, onClick = { viewModel.openFindCustomer() }, tooltip = "Cari customer (F4)")
        CustomIconButton(icon = Icons.Default.PersonAdd, onClick = { viewModel.openAddCustomer() }, tooltip = "Customer baru")
        PenjualanPortraitActions(
            showPpobPanel = showPpobPanel,
            onShowPpobSheet = { showPpobSheet.value = true },
            onOpenPendingList = { viewModel.openPendingList() },
            onToggleHistory = { viewModel.toggleHistory() },
            showHistory = state.showHistory,
            onNavigateToKasKeluar = { viewModel.requestKasNavigation("kas_keluar") },
            onNavigateToKasMasuk = { viewModel.requestKasNavigation("kas_masuk") },
        )
    }
}

/** Top bar of the screen (title, back, customer, actions) with the snackbar host under it. */
@Composable
fun PenjualanFloatingHeader(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>?,
    onBack: () -> Unit,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    currentScreen: Navigator?,
    showPpobPanel: Boolean,
    isWideScreenState: Boolean,
    showPpobSheetSetter: (Boolean) -> Unit,
    showPaymentSheetSetter: (Boolean) -> Unit,
    snackbarHostState: SnackbarHostState,
    currentTipeUsaha: String?,
) {
    // Bridges the top bar's MutableState to the caller's setter. When the bar sets it to true, the
    // effect forwards true and resets it to false, so the next tap is again a change. The bar
    // receives AppState.isWideScreenState() as a State, not the isWideScreenState Boolean
    // parameter.
    val showPpobSheet = remember { mutableStateOf(false) }
    LaunchedEffect(showPpobSheet.value) {
        if (showPpobSheet.value) {
            showPpobSheetSetter(true)
            showPpobSheet.value = false
        }
    }
    // Top bar first, with the snackbar host directly under it, so toasts appear below the header
    // in both layouts.
    Column(Modifier.fillMaxWidth()) {
        PenjualanTopBarGradient(
            state = state,
            viewModel = viewModel,
            requestClose = requestClose,
            onBack = onBack,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            noHpFocusRequester = noHpFocusRequester,
            navigator = currentScreen,
            showPpobPanel = showPpobPanel,
            isWideScreen = AppState.isWideScreenState(),
            showPpobSheet = showPpobSheet,
        )
        PenjualanSnackbarHost(snackbarHostState, state)
    }
}

// Callback boolean tanpa aksi
private fun onBooleanChanged(value: Boolean) { }
/**
 * Read and write wrappers around a state's value. Each write recomposes every reader of that
 * state.
 */
private fun readShowPpobSheet(state: MutableState<Boolean>) = state.value
private fun writeShowPpobSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowPaymentSheet(state: MutableState<Boolean>) = state.value
private fun writeShowPaymentSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowResepSheet(state: MutableState<Boolean>) = state.value
private fun writeShowResepSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowScanner(state: MutableState<Boolean>) = state.value
private fun writeShowScanner(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Helper untuk baca isWideScreen dari State
private fun readIsWideScreen(state: State<Boolean>) = state.value
private fun readShowCustomerScanner(state: MutableState<Boolean>) = state.value
private fun writeShowCustomerScanner(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readServiceTfv(state: MutableState<TextFieldValue>) = state.value
private fun writeServiceTfv(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

// PpobSheetContent: left out with the PPOB panel (PpobContent needs Mopul actions that do not exist yet).

@Composable
private fun ColumnScope.PaymentSheetContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester
) {
    // Fills the sheet with 32 dp of bottom padding. MobilePaymentSection reads state and calls the
    // view model directly rather than taking individual callbacks.
    Box(
        modifier = Modifier.fillMaxSize().padding(bottom = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        MobilePaymentSection(
            state = state,
            viewModel = viewModel,
            isDesktop = isDesktop,
            discAkhirFocusRequester = discAkhirFocusRequester,
            bankFocusRequester = bankFocusRequester,
            noKartuFocusRequester = noKartuFocusRequester,
            cardFocusRequester = cardFocusRequester,
            cashFocusRequester = cashFocusRequester,
            simpanFocusRequester = simpanFocusRequester,
            cetakFocusRequester = cetakFocusRequester,
            pendingFocusRequester = pendingFocusRequester
        )
    }
}

// Supervisor authorization input shown before a large void.
@Composable
private fun VoidAuthorizationSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel
) {
    // A fixed note about the 200000 limit, which matches the confirm label check in the void
    // dialog. An error line appears only when supervisorPinError is set. The input edits
    // supervisorPinInput through a method reference remembered per view model.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Void transaksi > Rp 200.000 membutuhkan verifikasi supervisor.")
        state.supervisorPinError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        CustomInput(
            value = state.supervisorPinInput,
            onValueChange = remember(viewModel) { viewModel::onSupervisorPinChange },
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Username supervisor untuk otorisasi void"
        )
    }
}

/**
 * Puts the code into the kode input and adds the item from it, in that order, and then closes the
 * scanner.
 */
private fun onBarcodeScanned(
    viewModel: PenjualanViewModel,
    showScanner: MutableState<Boolean>,
    barcode: String,
) {
    viewModel.onKodeInputChange(barcode)
    viewModel.addFromKodeInput()
    showScanner.value = false
}

/**
 * Same order for customers: store the kode, add the customer from it, then close the scanner.
 */
private fun onCustomerBarcodeScanned(
    viewModel: PenjualanViewModel,
    showCustomerScanner: MutableState<Boolean>,
    barcode: String,
) {
    viewModel.onCustomerKodeChange(barcode)
    viewModel.addCustomerFromKodeInput()
    showCustomerScanner.value = false
}

/**
 * Forwards a picked variant to the view model.
 */
private fun onVarianSelected(viewModel: PenjualanViewModel, it: BarangVarianEntity) {
    viewModel.selectVarian(it)
}

/**
 * Forwards a single unit to selectUnit, not to the selectUnitMain used by the unit sheet in
 * PenjualanScreen.
 */
private fun onUnitSelected(viewModel: PenjualanViewModel, it: BarangUnitEntity) {
    viewModel.selectUnit(it)
}

/**
 * Hands a list of units to selectMultipleUnits in one call.
 */
private fun onMultipleUnitsSelected(
    viewModel: PenjualanViewModel,
    units: List<BarangUnitEntity>,
) {
    viewModel.selectMultipleUnits(units)
}

/**
 * Body of the scaffold variant. The key handler is rebuilt whenever state or any of the other keys
 * changes, so every key press sees the current state. The remembered value is passed straight to
 * onPreviewKeyEvent, so PenjualanKeyHandler's result serves as the key callback. The focus
 * requesters are not keys because they are remembered instances that never change.
 */
@Composable
private fun PenjualanScreenContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    currentTipeUsaha: String,
    navigator: Navigator,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    isWideScreen: State<Boolean>,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .onPreviewKeyEvent(
                remember(state, viewModel, currentTipeUsaha, navigator, requestClose, onBack) {
                    PenjualanKeyHandler(
                        state = state,
                        viewModel = viewModel,
                        noHpFocusRequester = noHpFocusRequester,
                        currentTipeUsaha = currentTipeUsaha,
                        customerFocusRequester = customerFocusRequester,
                        navigator = navigator,
                        discAkhirFocusRequester = discAkhirFocusRequester,
                        cashFocusRequester = cashFocusRequester,
                        simpanFocusRequester = simpanFocusRequester,
                        cetakFocusRequester = cetakFocusRequester,
                        pendingFocusRequester = pendingFocusRequester,
                        satuanFocusRequester = satuanFocusRequester,
                        hargaFocusRequester = hargaFocusRequester,
                        discFocusRequester = discFocusRequester,
                        requestClose = requestClose,
                        onBack = onBack,
                        showResepSheetDelegate = showResepSheet
                    )
                }
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // LOGIC ORIENTASI (Lebar vs Tinggi)
        if (readIsWideScreen(isWideScreen)) { // LANDSCAPE (Layar Lebar)
            // On wide screens an open history panel replaces the landscape content instead of
            // sitting beside it. Its onClose is remembered on viewModel alone.
            if (state.showHistory) {
                // Each callback is remembered on viewModel alone, so the lambda stays the same
                // object across state updates. Only a new viewModel replaces it.
                // The checkbox/select-all/draft history list of another design (PenjualanEvent) does not
                // exist; the history panel bound to this state stands in its place.
                PenjualanHistoryPanel(
                    isVisible = true,
                    state = state,
                    viewModel = viewModel,
                    onClose = remember(viewModel) { { viewModel.toggleHistory() } },
                    closeFocusRequester = historyFocusRequester,
                )
            } else {
            // The service field receives the current value of serviceTFV, and edits go through
            // onServiceTextChanged. The scan callbacks are remembered once and only set the
            // scanner flags to true; PenjualanScreen's scanner dialogs react to them.
            PenjualanLandscapeContent(
                state = state, viewModel = viewModel, isDesktop = isDesktop, showPpobPanel = showPpobPanel,
                serviceTFV = readServiceTfv(serviceTFV),
                onServiceTfvChange = remember(viewModel) { { onServiceTextChanged(viewModel, serviceTFV, it) } },
                kodeFocusRequester = kodeFocusRequester, qtyFocusRequester = qtyFocusRequester,
                hargaFocusRequester = hargaFocusRequester, discFocusRequester = discFocusRequester,
                satuanFocusRequester = satuanFocusRequester,
                customerFocusRequester = customerFocusRequester, discAkhirFocusRequester = discAkhirFocusRequester,
                noHpFocusRequester = noHpFocusRequester, cardFocusRequester = cardFocusRequester,
                bankFocusRequester = bankFocusRequester, noKartuFocusRequester = noKartuFocusRequester,
                cashFocusRequester = cashFocusRequester, simpanFocusRequester = simpanFocusRequester,
                cetakFocusRequester = cetakFocusRequester, pendingFocusRequester = pendingFocusRequester,
                onScan = remember { { writeShowScanner(showScanner, true) } },
                onCustomerScan = remember { { writeShowCustomerScanner(showCustomerScanner, true) } }
            )
            }
        } else { // PORTRAIT (Layar Tinggi)
            // The portrait layout gets the input, customer and cash focus requesters plus the two
            // scanner openers.
            PenjualanPortraitContent(
                state = state, viewModel = viewModel, kodeFocusRequester = kodeFocusRequester,
                qtyFocusRequester = qtyFocusRequester, hargaFocusRequester = hargaFocusRequester,
                discFocusRequester = discFocusRequester, satuanFocusRequester = satuanFocusRequester,
                customerFocusRequester = customerFocusRequester,
                cashFocusRequester = cashFocusRequester,
                onShowScanner = remember { { writeShowScanner(showScanner, true) } },
                onShowCustomerScanner = remember { { writeShowCustomerScanner(showCustomerScanner, true) } }
            )
        }
    }
}

// Main sales scaffold: top bar, payment bottom bar, snackbar host and the transparent body.
@Composable
private fun PenjualanScreenScaffold(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    currentTipeUsaha: String,
    customerFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    showResepSheet: MutableState<Boolean>,
    historyFocusRequester: FocusRequester,
    isDesktop: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    serviceTFV: MutableState<TextFieldValue>,
    showScanner: MutableState<Boolean>,
    showCustomerScanner: MutableState<Boolean>,
) {
    // The Scaffold's container is transparent, so whatever is drawn behind it stays visible. The
    // sticky summary as bottom bar shows only on narrow screens outside history. innerPadding is
    // passed to the content, so the body is laid out clear of the top and bottom bars.
    Scaffold(
        topBar = {
            PenjualanTopBarGradient(
                state,
                viewModel,
                requestClose,
                onBack,
                discAkhirFocusRequester,
                cashFocusRequester,
                noHpFocusRequester,
                navigator,
                showPpobPanel,
                isWideScreen,
                showPpobSheet,
            )
        },
        bottomBar = { PenjualanStickySummary(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { PenjualanSnackbarHost(snackbarHostState, state) },
        containerColor = Color.Transparent,
    ) { innerPadding: PaddingValues ->
        PenjualanScreenContent(
            state,
            viewModel,
            currentTipeUsaha,
            navigator,
            requestClose,
            onBack,
            noHpFocusRequester,
            customerFocusRequester,
            discAkhirFocusRequester,
            cashFocusRequester,
            simpanFocusRequester,
            cetakFocusRequester,
            pendingFocusRequester,
            satuanFocusRequester,
            hargaFocusRequester,
            discFocusRequester,
            showResepSheet,
            historyFocusRequester,
            isDesktop,
            showPpobPanel,
            kodeFocusRequester,
            qtyFocusRequester,
            cardFocusRequester,
            bankFocusRequester,
            noKartuFocusRequester,
            isWideScreen,
            serviceTFV,
            showScanner,
            showCustomerScanner,
            innerPadding,
        )
    }
}

/**
 * Hands the whole map to addMultipleBarangs in one call; each value pairs a v_BarangModel with a
 * Double.
 */
private fun PenjualanScreenAddItems(viewModel: PenjualanViewModel, items: Map<String, Pair<v_BarangModel, Double>>) {
    viewModel.addMultipleBarangs(items)
}

@Composable
private fun PenjualanScreenCustomerSheet(
    viewModel: PenjualanViewModel,
    commonResponsiveSheet: ColumnScope,
) {
    // Shows CustomerScreen with its list hidden. Leaving it closes the add-customer sheet through
    // the view model.
    with(commonResponsiveSheet) {
        CustomerScreen(onBack = { viewModel.closeAddCustomer() }, showList = false)
    }
}

@Composable
private fun PenjualanScreenVoidSheet(
    preview: VoidPreviewData,
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    voidReasonFocusRequester: FocusRequester,
) {
    // Summary of what will be cancelled. The label is "Transaksi" for voidType "VOID" and "Draft"
    // for anything else. The customer line appears only when namaCustomer is neither null nor
    // blank. The reason field's label asks for at least 3 characters.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
        Text("Total: ${formatCurrency(preview.total)}")
        Text("Item: ${preview.totalItem}")
        if (!preview.namaCustomer.isNullOrBlank()) {
            Text("Customer: ${preview.namaCustomer}")
        }
        HorizontalDivider()
        CustomInput(
            value = state.voidReason,
            onValueChange = viewModel::onVoidReasonChange,
            label = "Alasan* (min 3 karakter)",
            placeholder = "Alasan pembatalan transaksi (minimal 3 karakter)",
            modifier = Modifier.fillMaxWidth().focusRequester(voidReasonFocusRequester)
                .onPreviewKeyEvent { event ->
                    // Escape closes the void sheet
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        // Escape clears the preview before closing the reason input. Returning
                        // true keeps the key from reaching the screen-level Escape handling, which
                        // would otherwise close history or the screen.
                        viewModel.clearVoidPreview()
                        viewModel.closeVoidReason()
                        true
                    } else {
                        false
                    }
                },
        )
    }
}
