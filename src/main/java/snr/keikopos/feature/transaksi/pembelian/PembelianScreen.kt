package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.milliseconds

import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.master.BarangUnitSheet
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.feature.transaksi.batch.BatchDialog
import snr.keikopos.feature.transaksi.pembelian.ocr.ExcelImportPickerDialog
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrImagePickerDialog
import snr.keikopos.feature.transaksi.pembelian.unit.shareTemplateFile
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.BarcodeLabelPrintDialog
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.BackHandler

@Composable
fun PembelianScreen(
    onBack: () -> Unit
) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Keyed on rs only; a different session manager alone does not create a new view model.
    val viewModel = remember(rs) { PembelianViewModel(rs, sm) }
    val state = viewModel.state
    val isWideScreen = AppState.isWideScreenState()

    // Back precedence: close the history list, then cancel an item edit, then ask before
    // discarding a non-empty cart, and only then leave. Keyed on state so the checks see current
    // values.
    val handleBack = remember(state, viewModel, onBack) {
        {
            if (state.showList) viewModel.toggleView()
            else if (state.editItemIndex >= 0) viewModel.cancelCartItemEdit()
            else if (state.cartItems.isNotEmpty()) viewModel.showCancelConfirm()
            else onBack()
        }
    }

    // Always enabled, so system back never bypasses handleBack.
    BackHandler(true) { handleBack() }
    val snackbarHostState = remember { SnackbarHostState() }

    val scope = rememberCoroutineScope()
    val mainFocus = remember { FocusRequester() }
    val barcodeFocus = remember { FocusRequester() }
    val qtyFocus = remember { FocusRequester() }
    val hppFocus = remember { FocusRequester() }
    val discFocus = remember { FocusRequester() }
    val bayarFocus = remember { FocusRequester() }
    val nonTunaiFocus = remember { FocusRequester() }
    val jatuhTempoFocus = remember { FocusRequester() }
    val hargaJualFocus = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }

    val showCalcHarga = remember { mutableStateOf(false) }
    val showCalcPPN = remember { mutableStateOf(false) }
    // Quantity offered to the price and PPN calculators. It comes from the form while a code is
    // being typed or the cart is empty; otherwise from the first cart item. Whole numbers lose the
    // ".0" (3.0 -> "3", 2.5 -> "2.5"), and zero or negative becomes "1".
    val calcInitialQty =
        if (state.inputKodeBrg.isNotBlank() || state.cartItems.isEmpty()) {
            state.inputQty.let { if (it <= 0.0) "1" else if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() }
        } else {
            val item = state.cartItems.firstOrNull()
            // The cart quantity is converted back to base units, e.g. qty 24 with konversi 12
            // gives "2". A null item or konversi counts as 0.0 and 1.0.
            val baseQty = ((item?.qty ?: 0.0) / (item?.konversi ?: 1.0))
            if (baseQty <= 0.0) "1" else if (baseQty == baseQty.toLong().toDouble()) baseQty.toLong().toString() else baseQty.toString()
        }
    // Calculator unit list. A synthetic base-unit entry with konversi 1.0 and a "BASE-" kode is
    // added only when no multi-price row already uses the base satuan, so the base unit is listed
    // exactly once.
    val calcSatuans = remember(state.selectedBarang?.kode, state.listMultiPrice) {
        val baseSatuan = state.selectedBarang?.satuan
        val satuanList = mutableListOf<BarangMultiPriceModel>()
        if (baseSatuan != null && state.listMultiPrice.none { it.satuan == baseSatuan }) {
            satuanList.add(BarangMultiPriceModel(kodeBarang = "BASE-${state.selectedBarang!!.kode}", satuan = baseSatuan, konversi = 1.0))
        }
        satuanList.addAll(state.listMultiPrice)
        satuanList.toList()
    }
    // Follows the same branch as calcInitialQty, so the preset unit matches the preset quantity.
    val calcInitialSatuan =
        if (state.inputKodeBrg.isNotBlank() || state.cartItems.isEmpty()) {
            state.satuan2 ?: ""
        } else {
            state.cartItems.first().satuan2 ?: state.satuan2 ?: ""
        }

    val showPaymentSheet = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val showBarcodeDialog = remember { mutableStateOf(false) }

    // Shared by the payment, calculator, price-update and OCR sheets. The edit-barang and
    // unit-preview sheets create their own.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Waits 100 ms so the price-update sheet's field is composed before focus is requested. Focus
    // moves only when a hardware keyboard is present.
    LaunchedEffect(state.showPriceUpdateModal) {
        if (state.showPriceUpdateModal) {
            delay(100.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) {
                hargaJualFocus.requestFocus()
            }
        }
    }

    // The view model picks which field gets focus. Without a hardware keyboard no field is
    // focused, but the target is still reset below.
    LaunchedEffect(state.focusRequesterTarget) {
        if (AppState.isHardwareKeyboardAvailable()) {
            when (state.focusRequesterTarget) {
                PembelianState.FocusTarget.Barcode -> barcodeFocus.requestFocus()
                PembelianState.FocusTarget.Qty -> qtyFocus.requestFocus()
                PembelianState.FocusTarget.HPP -> hppFocus.requestFocus()
                PembelianState.FocusTarget.DiscAkhir -> discFocus.requestFocus()
                PembelianState.FocusTarget.Tunai -> bayarFocus.requestFocus()
                PembelianState.FocusTarget.NonTunai -> nonTunaiFocus.requestFocus()
                PembelianState.FocusTarget.JatuhTempo -> jatuhTempoFocus.requestFocus()
                PembelianState.FocusTarget.HargaJual -> hargaJualFocus.requestFocus()
                PembelianState.FocusTarget.Satuan -> satuanFocus.requestFocus()
                else -> Unit
            }
        }
        // Resetting to None after handling means a later request for the same target is a new key
        // and runs this effect again.
        if (state.focusRequesterTarget != PembelianState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Rebuilt whenever state changes so the handler never reads stale state. Returning true
    // consumes the key. Only KeyDown is handled, so KeyUp always passes through.
    val onKeyEvent = remember(viewModel, state, handleBack, isWideScreen, sm) { { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown) {
            when {
                event.key == Key.Escape -> {
                    handleBack()
                    true
                }
                // Insert only leaves the history list, but it is consumed in either view.
                event.key == Key.Insert -> {
                    if (state.showList) {
                        viewModel.toggleView()
                    }
                    true
                }
                event.key == Key.F5 -> {
                    if (!state.showList) {
                        openFindBarang(viewModel)
                    }
                    true
                }
                event.key == Key.F4 -> {
                    if (!state.showList) {
                        openFindSupplier(viewModel)
                    }
                    true
                }
                // On wide screens payment fields sit inline and get focus; otherwise the payment
                // sheet opens.
                event.key == Key.F11 -> {
                    if (!state.showList) {
                        if (readWideScreen(isWideScreen)) {
                            viewModel.updateFocusTarget(PembelianState.FocusTarget.DiscAkhir)
                        } else {
                            setShowPaymentSheet(showPaymentSheet, true)
                        }
                    }
                    true
                }
                event.key == Key.F12 -> {
                    if (!state.showList) {
                        if (readWideScreen(isWideScreen)) {
                            viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai)
                        } else {
                            setShowPaymentSheet(showPaymentSheet, true)
                        }
                    }
                    true
                }
                // With no code typed and a non-empty cart, item 0 is opened for edit first. That
                // matches calcInitialQty and calcInitialSatuan, which read cartItems.first() in
                // the same case.
                event.isCtrlPressed && event.key == Key.H -> {
                    // Kalkulator Harga (Ctrl+H)
                    if (!state.showList) {
                        if (state.inputKodeBrg.isBlank() && state.cartItems.isNotEmpty()) {
                            openEditItem(viewModel, 0)
                        }
                        setShowCalcHarga(showCalcHarga, true)
                        true
                    } else {
                        false
                    }
                }
                // Acts on the last cart item. With an empty cart it falls back to the price
                // calculator.
                event.isCtrlPressed && event.key == Key.J -> {
                    // Update harga item terakhir di keranjang (Ctrl+J)
                    if (!state.showList) {
                        if (state.cartItems.isNotEmpty()) {
                            showCartUpdateHargaDialog(viewModel, state.cartItems.size - 1)
                        } else {
                            setShowCalcHarga(showCalcHarga, true)
                        }
                        true
                    } else {
                        false
                    }
                }
                event.isCtrlPressed && event.key == Key.P -> {
                    // Kalkulator PPN (Ctrl+P)
                    if (!state.showList) {
                        if (state.inputKodeBrg.isBlank() && state.cartItems.isNotEmpty()) {
                            openEditItem(viewModel, 0)
                        }
                        setShowCalcPPN(showCalcPPN, true)
                        true
                    } else {
                        false
                    }
                }
                // Edits the most recent item. When nothing can be edited the key is not consumed
                // and propagates.
                event.key == Key.F3 || (event.isCtrlPressed && event.key == Key.NumPadAdd) -> {
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        openEditItem(viewModel, state.cartItems.size - 1)
                        true
                    } else {
                        false
                    }
                }
                // Exact string match against the company's tipeUsaha; a null company or type never
                // matches.
                event.isCtrlPressed && event.key == Key.B -> {
                    // Batch / expiry entry - only for APOTEK, MANUFAKTUR and RETAIL tipe usaha
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        val TIPE_BATCH = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                        val tipeUsaha = sm.getCurrentPerusahaan()?.tipeUsaha
                        if (TIPE_BATCH.contains(tipeUsaha)) {
                            openBatchDialog(viewModel, state.cartItems.size - 1)
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
                // Removes the last cart item, not a selected one.
                event.key == Key.Delete -> {
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        removeItem(viewModel, state.cartItems.size - 1)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        } else false
    }}

    // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only afterwards.
    // A new message arriving meanwhile restarts this effect and cancels the current snackbar.
    LaunchedEffect(state.toastMessage) {
        if (state.toastMessage == null) return@LaunchedEffect
        snackbarHostState.showSnackbar(state.toastMessage!!)
        viewModel.consumeToast()
    }

    // Auto-close payment sheet after a successful save
    LaunchedEffect(state.isSaving) {
        // Closes the payment sheet once saving ends with an empty cart. It also runs on first
        // composition, when the sheet is already closed.
        if (!state.isSaving && state.cartItems.isEmpty()) {
            setShowPaymentSheet(showPaymentSheet, false)
        }
    }

    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    LaunchedEffect(state.toastLevel) { setToastLevel(toastLevel, state.toastLevel) }

    // Auto-share file template setelah diekspor
    LaunchedEffect(state.templateExportedPath) {
        // The path is cleared after sharing so exporting to the same path again still triggers a
        // share.
        if (state.templateExportedPath != null) {
            shareTemplateFile()
            clearTemplateExportedPath(viewModel)
        }
    }

    // Auto Focus management
    LaunchedEffect(state.showList) {
        if (!state.showList) {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) {
                barcodeFocus.requestFocus()
            }
        } else {
            delay(300.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) {
                mainFocus.requestFocus()
            }
        }
    }

    if (readShowPaymentSheet(showPaymentSheet)) {
        CommonManagedModalBottomSheet(
            true,
            onDismissRequest = { setShowPaymentSheet(showPaymentSheet, false) },
            sheetState = sheetState
        ) {
                PaymentSheetContent(
                    state, viewModel, discFocus,bayarFocus, nonTunaiFocus, jatuhTempoFocus
                )
            }

    }

    // On narrow screens the history list is shown as a sheet, and dismissing it switches back to
    // the form.
    if (!readWideScreen(isWideScreen) && state.showList) {
        PembelianHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleView() }
        )
    }

    Scaffold(
        topBar = { TopBarContent(state, handleBack, viewModel, isWideScreen) },
        bottomBar = { BottomBarContent(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { SnackbarContent(snackbarHostState, toastLevel) },
        containerColor = Color.Transparent
    ) { paddingValues ->
        MainContent(
            mainFocus, onKeyEvent, state, viewModel, scope,
            barcodeFocus, qtyFocus, hppFocus, satuanFocus, discFocus, bayarFocus, jatuhTempoFocus,
            isWideScreen, showCalcHarga, showCalcPPN, showScanner,
            paddingValues
        )
    }

    if (readShowCalcHarga(showCalcHarga)) {
        CommonResponsiveSheet(
            true,
            onDismiss = { setShowCalcHarga(showCalcHarga, false) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            wideScreenWeight = 0.4f
        ) {
                CalcHargaContent(
                    initialQtyStr = calcInitialQty,
                    satuans = calcSatuans,
                    initialSelectedSatuan = calcInitialSatuan,
                    viewModel, showCalcHarga
                )
        }
    }

    if (readShowCalcPPN(showCalcPPN)) {
        CommonResponsiveSheet(
            true,
            onDismiss = { setShowCalcPPN(showCalcPPN, false) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            wideScreenWeight = 0.4f
        ) {
                CalcPpnContent(
                    initialQtyStr = calcInitialQty,
                    satuans = calcSatuans,
                    initialSelectedSatuan = calcInitialSatuan,
                    viewModel, showCalcPPN
                )
        }
    }

    // State inside this block is remembered without keys, so it is created when the modal opens
    // and dropped when it closes. Reopening starts from fresh values.
    if (state.showPriceUpdateModal && state.selectedBarang != null) {
        val mainHargaJual = remember {
            // A price of 0.0 shows an empty field. Whole prices lose the ".0", e.g. 15000.0 ->
            // "15000".
            mutableStateOf(if (state.newHargaJual == 0.0) "" else "${state.newHargaJual.let { if (it == it.toLong().toDouble()) it.toLong() else it }}")
        }

        val multiPriceList = remember { mutableStateListOf<BarangMultiPriceModel>() }
        // Prevent FocusRequester recreation every recomposition
        val multiFocusRequesters = remember(state.listMultiPrice.size) {
            List(state.listMultiPrice.size) { FocusRequester() }
        }
        val initialized = remember { mutableStateOf(false) }

        // Copies the multi-price rows once per opening so edits go to copies, not the state's own
        // items. Dismissing resets the flag so the next opening copies again.
        if (!initialized.value) {
            multiPriceList.clear()
            multiPriceList.addAll(state.listMultiPrice.map { it.copy() })
            initialized.value = true
        }

        CommonResponsiveSheet(
            true,
            onDismiss = {
                closePriceUpdateModal(viewModel)
                initialized.value = false
            },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            wideScreenWeight = 0.4f
        ) {
                PriceUpdateContent(
                    viewModel, initialized, state, multiPriceList, mainHargaJual,
                    hargaJualFocus, multiFocusRequesters
                )
        }
    }

    FindBarangModal(
        isOpen = state.showFindBarangModal,
        selectedLokasi = state.selectedLokasi,
        initialSearchKeyword = state.ocrSearchTerm,
        onDismiss = {
            closeFindBarang(viewModel)
        },
        onBarangSelected = { barang -> onFindBarangSelected(state, viewModel, barang) },
        showAddRequestBtn = true,
        onAddRequest = { mapData -> onFindBarangMapChanged(viewModel, mapData) },
        allowedJenisList = listOf("BARANG_JADI") // Only show BARANG_JADI
    )

    FindSupplierModal(
        isOpen = state.showFindSupplierModal,
        onDismiss = {
            closeFindSupplier(viewModel)
        },
        onSupplierSelected = { supplier -> onSupplierSelected(viewModel, supplier) }
    )

    AddBarangModal(
        isOpen = state.showAddBarangModal,
        onDismiss = { closeAddBarang(viewModel) },
        onBarangAdded = { v -> onAddBarangSelected(state, viewModel, v) },
        initialKodeBarang = state.pendingAddBarangKode,
        initialNamaBarang = if (state.ocrFindIndex >= 0) state.ocrSearchTerm else null
    )

    // Edit Barang Modal
    if (state.showEditBarangModal && state.selectedBarang != null) {
        val b = state.selectedBarang!!
        val editNama = remember { mutableStateOf(b.nama ?: "") }
        val editSatuan = remember { mutableStateOf(b.satuan ?: "") }
        // HPP and price are shown truncated to whole numbers, e.g. 12500.75 -> "12500".
        val editHpp = remember { mutableStateOf("${(b.hpp ?: 0.0).toLong()}") }
        val editHarga = remember { mutableStateOf("${(b.harga ?: 0.0).toLong()}") }
        val editJenis = remember { mutableStateOf(b.jenis ?: "") }

        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        CommonResponsiveSheet(
            true,
            onDismiss = { closeEditBarang(viewModel) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            wideScreenWeight = 0.4f
        ) {
                EditItemContent(
                    item = b,
                    editNama = editNama, editSatuan = editSatuan,
                    editJenis = editJenis, editHpp = editHpp, editHarga = editHarga,
                    viewModel
                )
        }
    }

    EditPembelianItemModal(
        isVisible = state.isEditItemVisible,
        item = state.cartItems.getOrNull(state.editItemIndex),
        qty = state.editQtyInput,
        hpp = state.editHPPInput,
        disc = state.editDiscountInput,
        satuan = state.editSatuanInput,
        lokasi = state.editLokasiInput,
        availableSatuans = (state.selectedBarang?.satuan?.let { listOf(it) } ?: emptyList()) +
                           state.listMultiPrice.map { it.satuan ?: "" }.filter { it.isNotBlank() },
        availableLokasis = state.listLokasi.map { it.kode },
        calcSatuans = calcSatuans,
        onQtyChange = viewModel::onEditQtyChange,
        onHPPChange = viewModel::onEditHPPChange,
        onDiscChange = viewModel::onEditDiscountChange,
        onSatuanChange = viewModel::onEditSatuanChange,
        onLokasiChange = viewModel::onEditLokasiChange,
        onSave = { saveEditItem(viewModel) },
        onDismiss = viewModel::closeEditItem,
    )

    // Authorization dialog
    AuthorizationDialog(
        authState          = state.authState,
        onUserSelected     = viewModel::onAuthUserSelected,
        onPasswordChange   = viewModel::onAuthPasswordChange,
        onConfirm          = viewModel::confirmAuth,
        onDismiss          = viewModel::closeAuth,
    )

    if (state.showCancelModal) {
        // Confirming clears the transaction and leaves the screen in one step.
        CustomDialog(
            title = "Batalkan Transaksi?",
            message = "Semua item di keranjang akan dihapus. Lanjutkan?",
            onConfirm = {
                viewModel.confirmCancel()
                onBack()
            },
            onDismiss = { viewModel.dismissCancelConfirm() },
            confirmLabel = "Ya, Batalkan",
            dismissLabel = "Kembali",
            dialogType = DialogType.QUESTION,
            onDismissRequest = { viewModel.dismissCancelConfirm() }
        )
    }

    TempResumeModal(
        snapshot  = state.tempSnapshot,
        onResume  = viewModel::resumeTempTransaction,
        onDiscard = viewModel::discardTempTransaction
    )

    // Popup otomatis setelah simpan transaksi
    LaunchedEffect(state.showBarcodeAfterSave) {
        // The dialog opens only when there are saved items to label. Both launches use the
        // screen's scope, so changing the key does not cancel them.
        if (state.showBarcodeAfterSave && state.lastSavedItems.isNotEmpty()) {
            // Dialog dibuka otomatis setelah transaksi
            scope.launch {
                setShowBarcodeDialog(showBarcodeDialog, true)
            }

            scope.launch {
                viewModel.consumeToast()
            }
        }
    }

    // Deduplicate by kodeBarang
    val barcodeItems = remember(state.lastSavedItems) {
        state.lastSavedItems.distinctBy { it.kodeBarang }
    }
    BarcodeLabelPrintDialog(
        visible     = readShowBarcodeDialog(showBarcodeDialog),
        onDismiss   = { setShowBarcodeDialog(showBarcodeDialog, false) },
        onPrint     = { showName, size ->
            onBarcodeLabelPrint(scope, barcodeItems, snackbarHostState, rs, showName, size)
        },
        itemCount   = barcodeItems.size,
        isWideScreen = readWideScreen(isWideScreen)
    )

    if (readShowScanner(showScanner)) {
        ScannerDialog(
            onCloseRequest = { setShowScanner(showScanner, false) },
            onSuccessfullyScan = { barcode -> onScannerResult(viewModel, showScanner, barcode) }
        )
    }

    // ── Variant selector ────────────────────────────────────────────────────
    if (state.showVarianSelector) {
        VarianListSheet(
            isOpen          = true,
            onDismiss       = { dismissVarian(viewModel) },
            variants        = state.varianOptions,
            onVarianSelected = { v -> onVarianSelected(viewModel, v) },
            onVarianBaru    = { d -> onVarianBaruSelected(viewModel, d) },
            namaBarang      = state.selectedBarang?.nama ?: ""
        )
    }

    // ── Unit/Batch Entry Sheet untuk barang tekstil ────────────────────
    if (state.showUnitSheet && state.selectedBarang != null) {
        BarangUnitSheet(
            isOpen          = true,
            onDismiss       = { dismissUnitSheet(viewModel) },
            barangKode      = state.selectedBarang!!.kode,
            recalculateState = snackbarHostState,
            initialUnits    = if (state.textileUnits.isEmpty()) null else state.textileUnits
        )
    }

    // ── OCR Add Barang Content ──────────────────────────────────────────────
    if (state.showOcrAddBarang) {
        // Null when ocrAddBarangIndex does not point at a cart item.
        val item = state.cartItems.getOrNull(state.ocrAddBarangIndex)
        CommonResponsiveSheet(
            true,
            onDismiss = { onOcrAddBarangCancel(viewModel) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            wideScreenWeight = 0.8f
        ) {
                OcrAddBarangContent(viewModel, state, item)
        }
    }

    // ── OCR Image Picker ───────────────────────────────
    OcrImagePickerDialog(
        isVisible  = state.showOcrPicker,
        onImagePicked = { onOcrPicked(viewModel, it) },
        onDismiss  = { closeOcrPicker(viewModel) }
    )

    // ── Batch / Expiry Dialog ──────────────────────────────
    BatchDialog(
        isVisible     = state.showBatchDialog,
        isEditMode    = true,
        noBatchInput  = state.batchDialogNoBatch,
        tglExpiredInput = state.batchDialogTglExpired,
        availableBatch  = state.batchDialogAvailable,
        onAddBatch    = { kode, tgl -> onBatchSelected(viewModel, kode, tgl) },
        onCancel      = { closeBatchDialog(viewModel) }
    )

    // ── Excel Import Picker ────────────────────────────────────────────
    ExcelImportPickerDialog(
        isVisible    = state.showExcelImportPicker,
        onFilePicked = { path -> onExcelPicked(viewModel, path) },
        onDismiss    = { closeExcelImportPicker(viewModel) }
    )

    // ── Unit Fisik Excel Import Picker ───────────────────────────────────
    ExcelImportPickerDialog(
        isVisible    = state.showUnitImportPicker,
        onFilePicked = { path -> onUnitPicked(viewModel, path) },
        onDismiss    = { closeUnitImportPicker(viewModel) }
    )

    // ── Unit Import Preview Sheet ───────────────────────────────────
    if (state.showUnitImportPreview && state.textileImportData != null) {
        val data = state.textileImportData!!
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            true,
            onDismiss = { closeUnitImportPreview(viewModel) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen) ,
            wideScreenWeight = 0.6f
        ) {
            UnitPreviewContent(data, viewModel)
        }
    }

}
