/*
 * Builds the purchase entry screen in Compose around one PembelianViewModel, whose state drives
 * the cart form, the history list and every sheet and dialog shown over them. Keys, buttons, the
 * scanner, file pickers and sheets pass user actions to view model methods. Each new state
 * recomposes the screen, and keyed LaunchedEffects turn state changes into side effects such as
 * moving focus, showing toasts, closing the payment sheet and sharing an exported template. Flags
 * that only this UI owns (payment sheet, calculators, scanner, label dialog) live in remembered
 * MutableStates and are read and written through small helper functions. The price update sheet
 * edits local copies of the multi-unit prices and hands them to the view model only on save.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.global.CommonUiDimens
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatCurrencyFull
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.material3.Surface
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenu
import snr.keikopos.global.CustomIconButton
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.toDoubleLocale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.BarangModel
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarDuration
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.global.formatCurrency

@Composable
fun PembelianScreen(
    onBack: () -> Unit
) {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // The view model is created once per repository switcher. A new rs value builds a fresh
    // PembelianViewModel and drops the old state, while a change of sm alone keeps the existing
    // instance.
    val viewModel = remember(rs) { PembelianViewModel(rs, sm) }
    val state = viewModel.state
    // isWideScreen is kept as a State and read through readWideScreen at each use, so key handlers
    // and sheets see the current layout rather than a value fixed when a lambda was built.
    val isWideScreen = AppState.isWideScreenState()

    // Back is resolved in a fixed order. An open history list closes first, then a cart line being
    // edited is cancelled, then a non-empty cart asks for confirmation, and only an empty entry
    // form calls onBack. For example, with two lines in the cart and no edit open, the first back
    // press shows the cancel dialog instead of leaving. Keying remember on state rebuilds the
    // lambda for each new state, so it always checks the current cart.
    val handleBack = remember(state, viewModel, onBack) {
        {
            if (state.showList) viewModel.toggleView()
            else if (state.editItemIndex >= 0) viewModel.cancelCartItemEdit()
            else if (state.cartItems.isNotEmpty()) viewModel.showCancelConfirm()
            else onBack()
        }
    }

    // Back is always intercepted, so leaving the screen goes only through handleBack and its
    // checks.
    BackHandler(true) { handleBack() }
    val snackbarHostState = remember { SnackbarHostState() }

    val scope = rememberCoroutineScope()
    // There is one requester per focusable field. They are passed to the form content and the
    // payment sheet so the focus effect below can reach those fields.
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

    // These flags open the price and PPN calculators. Keyboard shortcuts, the form content and
    // each calculator's own dismiss and confirm callbacks all set them.
    val showCalcHarga = remember { mutableStateOf(false) }
    val showCalcPPN = remember { mutableStateOf(false) }
    // Seeds the calculators' quantity. While a code is being typed, or the cart is empty, the
    // pending input quantity is used; otherwise the first cart line's qty is divided back by its
    // konversi. Zero or negative values become "1", and whole values drop the decimal: 3.0 gives
    // "3" and 2.5 gives "2.5". A first line with qty 24 and konversi 12 gives "2", and a missing
    // konversi counts as 1.0.
    val calcInitialQty =
        if (state.inputKodeBrg.isNotBlank() || state.cartItems.isEmpty()) {
            state.inputQty.let { if (it <= 0.0) "1" else if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() }
        } else {
            // This is the same first line that Ctrl+H and Ctrl+P open for editing when no code is
            // typed, so the calculator starts from that line's values.
            val item = state.cartItems.firstOrNull()
            val baseQty = ((item?.qty ?: 0.0) / (item?.konversi ?: 1.0))
            if (baseQty <= 0.0) "1" else if (baseQty == baseQty.toLong().toDouble()) baseQty.toLong().toString() else baseQty.toString()
        }
    // Builds the unit choices for the calculators and the item edit modal: the multi-price units,
    // preceded by a synthetic base unit when the base satuan is not already among them. For an
    // item in PCS with one DUS entry of qty 12, the list is BASE-<kode>/PCS/1.0 followed by
    // DUS/12. If a PCS entry already exists, the multi-price list is used as is. The list is
    // rebuilt only when the selected item code or the multi-price list changes.
    val calcSatuans = remember(state.selectedBarang?.kode, state.listMultiPrice) {
        val baseSatuan = state.selectedBarang?.satuan
        val satuanList = mutableListOf<BarangMultiPriceModel>()
        if (baseSatuan != null && state.listMultiPrice.none { it.satuan == baseSatuan }) {
            // baseSatuan is non-null only when selectedBarang is, so selectedBarang is set
            // whenever this line runs.
            satuanList.add(BarangMultiPriceModel(kode = "BASE-${state.selectedBarang!!.kode}", satuan = baseSatuan, qty = 1.0))
        }
        satuanList.addAll(state.listMultiPrice)
        satuanList.toList()
    }
    // Follows the same branch rule as the quantity. It uses the typed input's satuan2, or else the
    // first cart line's satuan2 with the input's as fallback, and "" when neither is set. first()
    // is only reached when the cart is non-empty.
    val calcInitialSatuan =
        if (state.inputKodeBrg.isNotBlank() || state.cartItems.isEmpty()) {
            state.satuan2 ?: ""
        } else {
            state.cartItems.first().satuan2 ?: state.satuan2 ?: ""
        }

    // These flags live only in this composable, not in the view model, so they start over whenever
    // the screen enters composition again.
    val showPaymentSheet = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val showBarcodeDialog = remember { mutableStateOf(false) }

    // One sheet state is shared by the payment, calculator, price update and OCR sheets. The
    // master edit sheet and the unit import sheet each create their own.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // When the price update sheet opens, focus moves to the selling price field after 100 ms. The
    // delay gives the sheet time to compose the field that hargaJualFocus is attached to. Without
    // a hardware keyboard nothing is focused.
    LaunchedEffect(state.showPriceUpdateModal) {
        if (state.showPriceUpdateModal) {
            delay(100.milliseconds)
            if (AppState.isHardwareKeyboardAvailable()) {
                hargaJualFocus.requestFocus()
            }
        }
    }

    // Routes the view model's requested focus target to the matching requester, but only when a
    // hardware keyboard is present. The target is reset afterwards even if no focus moved, so
    // asking for the same target again changes the key and reruns this effect. None and null are
    // not reset.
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
        if (state.focusRequesterTarget != PembelianState.FocusTarget.None && state.focusRequesterTarget != null) {
            viewModel.resetFocus()
        }
    }

    // Handles the screen-wide shortcuts. Only KeyDown is handled, and true marks the key as
    // consumed. Escape, Insert, F5, F4, F11 and F12 are consumed in both views even where they do
    // nothing, while the Ctrl shortcuts, F3 and Delete return false when they do not apply, so the
    // key can reach other handlers. The lambda is rebuilt for each state, so checks such as
    // cartItems.size always use the current cart.
    val onKeyEvent = remember(viewModel, state, handleBack, isWideScreen, sm) { { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown) {
            when {
                event.key == Key.Escape -> {
                    handleBack()
                    true
                }
                // Insert leaves the history list for the entry form. In the entry form it is
                // consumed with no action.
                event.key == Key.Insert -> {
                    if (state.showList) {
                        viewModel.toggleView()
                    }
                    true
                }
                // F5 and F4 open the item finder and the supplier finder, but only in the entry
                // view. In the history list they are swallowed.
                event.key == Key.F5 -> {
                    if (!state.showList) {
                        viewModel.openFindBarang()
                    }
                    true
                }
                event.key == Key.F4 -> {
                    if (!state.showList) {
                        viewModel.openFindSupplier()
                    }
                    true
                }
                // F11 and F12 share one rule. On a wide screen they request focus on the final
                // discount field or the cash field. On a narrow screen both simply open the
                // payment sheet.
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
                event.isCtrlPressed && event.key == Key.H -> {
                    // Kalkulator Harga (Ctrl+H)
                    if (!state.showList) {
                        // With no code typed and a filled cart, the first cart line is opened for
                        // editing before the calculator shows. This matches the line that
                        // calcInitialQty and calcInitialSatuan read.
                        if (state.inputKodeBrg.isBlank() && state.cartItems.isNotEmpty()) {
                            viewModel.openEditItem(0)
                        }
                        setShowCalcHarga(showCalcHarga, true)
                        true
                    } else {
                        false
                    }
                }
                event.isCtrlPressed && event.key == Key.J -> {
                    // Update harga item terakhir di keranjang (Ctrl+J)
                    if (!state.showList) {
                        // Ctrl+J works on the last cart line, index size - 1, so three lines give
                        // index 2. With an empty cart it opens the price calculator instead.
                        if (state.cartItems.isNotEmpty()) {
                            viewModel.showCartUpdateHargaDialog(state.cartItems.size - 1)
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
                        // Ctrl+P follows the same rule as Ctrl+H but opens the PPN calculator.
                        if (state.inputKodeBrg.isBlank() && state.cartItems.isNotEmpty()) {
                            viewModel.openEditItem(0)
                        }
                        setShowCalcPPN(showCalcPPN, true)
                        true
                    } else {
                        false
                    }
                }
                // F3, or Ctrl with the numpad plus key, reopens the last cart line for editing.
                // With an empty cart or in the list view the key is not consumed.
                event.key == Key.F3 || (event.isCtrlPressed && event.key == Key.NumPadAdd) -> {
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        viewModel.openEditItem(state.cartItems.size - 1)
                        true
                    } else {
                        false
                    }
                }
                event.isCtrlPressed && event.key == Key.B -> {
                    // Batch / expiry entry - only for APOTEK, MANUFAKTUR and RETAIL tipe usaha
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        // Ctrl+B is consumed only when the company type is exactly one of these
                        // strings. A null or any other tipeUsaha returns false and no dialog
                        // opens. The batch dialog always targets the last cart line.
                        val TIPE_BATCH = listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                        val tipeUsaha = sm.currentPerusahaan?.tipeUsaha
                        if (TIPE_BATCH.contains(tipeUsaha)) {
                            viewModel.openBatchDialog(state.cartItems.size - 1)
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
                event.key == Key.Delete -> {
                    if (!state.showList && state.cartItems.isNotEmpty()) {
                        // Delete removes the last cart line at once, with no confirmation.
                        viewModel.removeItem(state.cartItems.size - 1)
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        } else false
    }}

    LaunchedEffect(state.toastMessage) {
        if (state.toastMessage == null) return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only
        // afterwards and the message stays in state while it is visible. A new message changes the
        // key and cancels this run, which removes the current snackbar before the new one shows.
        snackbarHostState.showSnackbar(state.toastMessage!!)
        viewModel.consumeToast()
    }

    // Auto-close payment sheet after a successful save
    LaunchedEffect(state.isSaving) {
        // Runs when isSaving changes and also on first composition. The sheet closes only once
        // saving is over and the cart is empty, so a save that leaves lines in the cart keeps the
        // sheet open.
        if (!state.isSaving && state.cartItems.isEmpty()) {
            setShowPaymentSheet(showPaymentSheet, false)
        }
    }

    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // The level is copied into local state that the snackbar host reads when it draws, so each
    // toast shows with the level current at that moment.
    LaunchedEffect(state.toastLevel) { setToastLevel(toastLevel, state.toastLevel) }

    // Auto-share file template setelah diekspor
    LaunchedEffect(state.templateExportedPath) {
        // After sharing, the path is cleared and the key returns to null. A later export, even to
        // the same path, then changes the key again and is shared too.
        if (state.templateExportedPath != null) {
            shareTemplateFile()
            viewModel.clearTemplateExportedPath()
        }
    }

    // Auto Focus management
    LaunchedEffect(state.showList) {
        // Switching views moves focus after 300 ms: to the barcode field in the entry form, or to
        // the main container in the list view. This happens only with a hardware keyboard. The
        // effect also runs on first composition, so a fresh screen starts in the barcode field.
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

    // The payment sheet reuses the wide-screen form content inside a bottom sheet. The discount,
    // cash and due-date requesters are passed in so the focus targets for those fields still reach
    // them here.
    if (readShowPaymentSheet(showPaymentSheet)) {
        CommonManagedModalBottomSheet(
            true,
            onDismissRequest = { setShowPaymentSheet(showPaymentSheet, false) },
            sheetState = sheetState
        ) {
                PembelianLandscapeFormContent(
                    state, viewModel, discFocus, bayarFocus, jatuhTempoFocus
                )
            }

    }

    // On narrow screens the history appears as a sheet over the entry screen. Dismissing it
    // toggles back to the entry view.
    if (!readWideScreen(isWideScreen) && state.showList) {
        PembelianHistoryMobileSheet(
            state = state,
            viewModel = viewModel,
            onDismiss = { viewModel.toggleView() }
        )
    }

    // The bottom bar holds the narrow-screen summary, and the snackbar host draws the view model's
    // toasts with the level kept in toastLevel.
    Scaffold(
        topBar = { pembelianTopBarGradient(state, handleBack, viewModel, isWideScreen) },
        bottomBar = { pembelianStickyArea(state, isWideScreen, showPaymentSheet) },
        snackbarHost = { pembelianSnackbarHost(snackbarHostState, toastLevel) },
        containerColor = Color.Transparent
    ) { paddingValues ->
        PembelianScreenContent(
            mainFocus, onKeyEvent, state, viewModel, scope,
            barcodeFocus, qtyFocus, hppFocus, satuanFocus, discFocus, bayarFocus, jatuhTempoFocus,
            isWideScreen, showCalcHarga, showCalcPPN, showScanner,
            paddingValues
        )
    }

    // The calculator sheets take 40% of the width on wide screens. Dismissing one only clears its
    // local flag and leaves the cart untouched.
    if (readShowCalcHarga(showCalcHarga)) {
        CommonResponsiveSheet(
            true,
            onDismiss = { setShowCalcHarga(showCalcHarga, false) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            widthFraction = 0.4f
        ) {
                CalcHargaCard(
                    calcInitialQty, calcSatuans, calcInitialSatuan, viewModel, showCalcHarga
                )
        }
    }

    if (readShowCalcPPN(showCalcPPN)) {
        CommonResponsiveSheet(
            true,
            onDismiss = { setShowCalcPPN(showCalcPPN, false) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            widthFraction = 0.4f
        ) {
                CalcPpnCard(
                    calcInitialQty, calcSatuans, calcInitialSatuan, viewModel, showCalcPPN
                )
        }
    }

    // The price update sheet is composed only while it is requested and an item is selected. The
    // values remembered below live only as long as this block stays composed, so closing and
    // reopening the sheet seeds them again.
    if (state.showPriceUpdateModal && state.selectedBarang != null) {
        val mainHargaJual = remember {
            // Starts from newHargaJual: 0.0 shows an empty field, 15000.0 shows "15000" and 12.5
            // shows "12.5".
            mutableStateOf(if (state.newHargaJual == 0.0) "" else "${state.newHargaJual.let { if (it == it.toLong().toDouble()) it.toLong() else it }}")
        }

        // This is the local working copy of the multi-unit prices. Edits replace entries here and
        // reach the view model only through a save.
        val multiPriceList = remember { mutableStateListOf<BarangMultiPriceModel>() }
        // Prevent FocusRequester recreation every recomposition
        val multiFocusRequesters = remember(state.listMultiPrice.size) {
            // One requester per multi-price row, recreated only when the number of rows in state
            // changes.
            List(state.listMultiPrice.size) { FocusRequester() }
        }
        val initialized = remember { mutableStateOf(false) }

        // Copies the state list into the working list once per opening. The dismiss, Batal and
        // save paths shown here set initialized back to false, so the next opening copies fresh
        // values instead of leftover edits.
        if (!initialized.value) {
            multiPriceList.clear()
            multiPriceList.addAll(state.listMultiPrice.map { it.copy() })
            initialized.value = true
        }

        CommonResponsiveSheet(
            true,
            onDismiss = {
                viewModel.closePriceUpdateModal()
                initialized.value = false
            },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            widthFraction = 0.4f
        ) {
                PembelianScreenSheetContent(
                    viewModel, initialized, state, multiPriceList, mainHargaJual,
                    hargaJualFocus, multiFocusRequesters
                )
        }
    }

    // The finder allows several items to be picked at once; these arrive as a map in
    // addMultipleBarangs, while a single pick goes through onBarangPicked. initialSearch carries
    // the OCR search term.
    FindBarangModal(
        visible = state.showFindBarangModal,
        currentLokasi = state.selectedLokasi,
        initialSearch = state.ocrSearchTerm,
        onClose = {
            viewModel.closeFindBarang()
        },
        onSelect = { barang -> onBarangPicked(state, viewModel, barang) },
        multiSelect = true,
        onMultiSelect = { mapData -> viewModel.addMultipleBarangs(mapData) },
        excludeTipeProduk = listOf("BARANG_JADI") // Barang jadi tidak dibeli
    )

    FindSupplierModal(
        visible = state.showFindSupplierModal,
        onClose = {
            viewModel.closeFindSupplier()
        },
        onSelect = { supplier -> viewModel.onSupplierSelected(supplier) }
    )

    // A null result only closes the modal. The name is prefilled from the OCR term only while an
    // OCR row is being matched, that is when ocrFindIndex is 0 or more.
    AddBarangModal(
        visible = state.showAddBarangModal,
        onClose = { viewModel.closeAddBarang() },
        onResult = { v -> if (v != null) onBarangAdded(state, viewModel, v) else viewModel.closeAddBarang() },
        initialKode = state.pendingAddBarangKode,
        initialNama = if (state.ocrFindIndex >= 0) state.ocrSearchTerm else null
    )

    // Edit Barang Modal
    if (state.showEditBarangModal && state.selectedBarang != null) {
        val b = state.selectedBarang!!
        // The fields are seeded once from the selected item when the sheet opens. HPP and price
        // are cut to whole numbers, so 12500.75 shows "12500" and a null price shows "0".
        val editNama = remember { mutableStateOf(b.nama ?: "") }
        val editSatuan = remember { mutableStateOf(b.satuan ?: "") }
        val editHpp = remember { mutableStateOf("${(b.hpp ?: 0.0).toLong()}") }
        val editHarga = remember { mutableStateOf("${(b.harga ?: 0.0).toLong()}") }
        val editJenis = remember { mutableStateOf(b.jenis ?: "") }

        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        CommonResponsiveSheet(
            true,
            onDismiss = { viewModel.closeEditBarang() },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            widthFraction = 0.4f
        ) {
                EditBarangSheet(
                    b, editNama, editSatuan, editJenis, editHpp, editHarga, viewModel
                )
        }
    }

    // item is null when editItemIndex is -1 or past the end of the cart. The unit list starts with
    // the base satuan and adds every non-blank multi-price unit, for example PCS then DUS.
    // multiSatuans passes the same list the calculators use.
    EditPembelianItemModal(
        visible = state.isEditItemVisible,
        item = state.cartItems.getOrNull(state.editItemIndex),
        qtyValue = state.editQtyInput,
        hppValue = state.editHPPInput,
        discountValue = state.editDiscountInput,
        satuanValue = state.editSatuanInput,
        lokasiValue = state.editLokasiInput,
        availableSatuans = (state.selectedBarang?.satuan?.let { listOf(it) } ?: emptyList()) +
                           state.listMultiPrice.map { it.satuan ?: "" }.filter { it.isNotBlank() },
        availableLokasis = state.listLokasi.map { it.kode },
        multiSatuans = calcSatuans,
        onQtyChange = viewModel::onEditQtyChange,
        onHPPChange = viewModel::onEditHPPChange,
        onDiscountChange = viewModel::onEditDiscountChange,
        onSatuanChange = viewModel::onEditSatuanChange,
        onLokasiChange = viewModel::onEditLokasiChange,
        onSave = { viewModel.saveEditItem() },
        onClose = viewModel::closeEditItem,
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
        // Confirming clears the cart through the view model and then leaves the screen at once.
        CustomDialog(
            title = "Batalkan Transaksi?",
            message = "Semua item di keranjang akan dihapus. Lanjutkan?",
            onConfirm = {
                viewModel.confirmCancel()
                onBack()
            },
            onDismiss = { viewModel.dismissCancelConfirm() },
            confirmText = "Ya, Batalkan",
            dismissText = "Kembali",
            dialogType = DialogType.QUESTION,
        )
    }

    // Shown only while a stored draft snapshot exists.
    TempResumeModal(
        snapshot  = state.tempSnapshot,
        onResume  = viewModel::resumeTempTransaction,
        onDiscard = viewModel::discardTempTransaction
    )

    // Popup otomatis setelah simpan transaksi
    LaunchedEffect(state.showBarcodeAfterSave) {
        // After a save that has saved lines, the label dialog opens and consumeToast is called for
        // the pending toast.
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
        // Keeps one label entry per item code, using the first line of each. Saved lines A, B, A
        // give two entries and an itemCount of 2.
        state.lastSavedItems.distinctBy { it.kodeBarang }
    }
    // Printing is launched in the screen's coroutine scope, so it keeps running after the dialog
    // is dismissed, as long as the screen stays composed.
    BarcodeLabelPrintDialog(
        visible     = readShowBarcodeDialog(showBarcodeDialog),
        onDismiss   = { setShowBarcodeDialog(showBarcodeDialog, false) },
        onPrint     = { showName, size ->
            scope.launch { printPembelianBarcodes(barcodeItems, showName, size, snackbarHostState, rs) }
        },
        itemCount   = barcodeItems.size,
        isWideScreen = readWideScreen(isWideScreen)
    )

    // A scanned code goes through the same input and check path as a typed code.
    if (readShowScanner(showScanner)) {
        ScannerDialog(
            onDismiss = { setShowScanner(showScanner, false) },
            onResult = { barcode -> scanBarcodeAction(viewModel, showScanner, barcode) }
        )
    }

    // ── Variant selector ────────────────────────────────────────────────────
    if (state.showVarianSelector) {
        VarianListSheet(
            visible         = true,
            onDismiss       = { viewModel.dismissVarian() },
            varianList      = state.varianOptions,
            onSelect        = { v -> selectVarianAction(viewModel, v) },
            onAddNew        = { d -> addVarianBaruAction(viewModel, d) },
            barangNama      = state.selectedBarang?.nama ?: ""
        )
    }

    // ── Unit/Batch Entry Sheet untuk barang tekstil ────────────────────
    if (state.showUnitSheet && state.selectedBarang != null) {
        // initialUnits is passed as null rather than an empty list when no units are held yet.
        BarangUnitSheet(
            visible         = true,
            onDismiss       = { viewModel.dismissUnitSheet() },
            kodeBarang      = state.selectedBarang!!.kode,
            snackbarHostState = snackbarHostState,
            initialUnits    = if (state.textileUnits.isEmpty()) null else state.textileUnits
        )
    }

    // ── OCR Add Barang Content ──────────────────────────────────────────────
    if (state.showOcrAddBarang) {
        // item is null when ocrAddBarangIndex is outside the cart. The sheet then opens without a
        // price or unit hint, and it takes 80% of the width on wide screens.
        val item = state.cartItems.getOrNull(state.ocrAddBarangIndex)
        CommonResponsiveSheet(
            true,
            onDismiss = { viewModel.onOcrAddBarangCancel() },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            widthFraction = 0.8f
        ) {
                ocrAddBarangSheet(viewModel, state, item)
        }
    }

    // ── OCR Image Picker ───────────────────────────────
    OcrImagePickerDialog(
        isVisible  = state.showOcrPicker,
        onImagePicked = { ocrImageCapturedAction(viewModel, it) },
        onDismiss  = { viewModel.closeOcrPicker() }
    )

    // ── Batch / Expiry Dialog ──────────────────────────────
    BatchDialog(
        isVisible     = state.showBatchDialog,
        isEditMode    = true,
        noBatchInput  = state.batchDialogNoBatch,
        tglExpiredInput = state.batchDialogTglExpired,
        availableBatch  = state.batchDialogAvailable,
        onAddBatch    = { kode, tgl -> batchSelectAction(viewModel, kode, tgl) },
        onCancel      = { viewModel.closeBatchDialog() }
    )

    // ── Excel Import Picker ────────────────────────────────────────────
    ExcelImportPickerDialog(
        isVisible    = state.showExcelImportPicker,
        onFilePicked = { path -> excelFilePickedAction(viewModel, path) },
        onDismiss    = { viewModel.closeExcelImportPicker() }
    )

    // ── Unit Fisik Excel Import Picker ───────────────────────────────────
    ExcelImportPickerDialog(
        isVisible    = state.showUnitImportPicker,
        onFilePicked = { path -> unitFilePickedAction(viewModel, path) },
        onDismiss    = { viewModel.closeUnitImportPicker() }
    )

    // ── Unit Import Preview Sheet ───────────────────────────────────
    if (state.showUnitImportPreview && state.textileImportData != null) {
        // The !! holds because the same if condition has just checked textileImportData for null.
        val data = state.textileImportData!!
        // This sheet uses its own sheet state rather than the shared one.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            true,
            onDismiss = { viewModel.closeUnitImportPreview() },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen) ,
            widthFraction = 0.6f
        ) {
            UnitImportPreviewSheet(data, viewModel)
        }
    }

}

@Composable
private fun RowScope.topBarActions(
    state: PembelianState,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>,
) {
    // The help button always comes first. Wide screens show the landscape actions, and narrow
    // screens show the portrait actions with the import menu.
    HelpButton("Pembelian")
    if (isWideScreen.value) {
        PembelianLandscapeActions(state, viewModel)
    } else {
        PembelianPortraitActions(
            onFindBarang = { viewModel.openFindBarang() },
            onToggleView = { viewModel.toggleView() },
            isListView = state.showList,
            onExportTemplate = { viewModel.exportUnitTemplate() },
            onImportUnit = { viewModel.startUnitImport() },
            onOcrImport = { viewModel.startOcrFaktur() },
            onExcelImport = { viewModel.startExcelImport() }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun pembelianTopAppBar(
    state: PembelianState,
    handleBack: () -> Unit,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>,
) {
    // The app bar is transparent so the gradient drawn by CommonTopBarGradient shows through.
    val topBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent
    )

    TopAppBar(
        title = {
            topBarTitle(state)
        },
        navigationIcon = {
            topBarNavigation(handleBack)
        },
        actions = { topBarActions(state, viewModel, isWideScreen) },
        colors = topBarColors
    )
}

@Composable
private fun pembelianTopBarGradient(
    state: PembelianState,
    handleBack: () -> Unit,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>,
) {
    CommonTopBarGradient {
        pembelianTopAppBar(state, handleBack, viewModel, isWideScreen)
    }
}

@Composable
private fun pembelianStickyArea(
    state: PembelianState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
) {

    // The sticky summary exists only on narrow screens in the entry view. Pressing pay sets the
    // same payment flag that F11 and F12 use.
    if (!isWideScreen.value) {
        if (!state.showList) {
            PembelianStickySummary(
                state = state,
                onPayClick = { showPaymentSheet.value = true },
                isProcessing = state.isSaving
            )
        }
    }
}

@Composable
private fun snackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    // The level is read each time a snackbar is composed, not stored with the message.
    CustomToastSnackbar(data = data, level = toastLevel.value)
}

@Composable
private fun pembelianSnackbarHost(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>
) {
    SnackbarHost(hostState = snackbarHostState) { data ->
        snackbarContent(toastLevel, data)
    }
}

private fun editHistoryItem(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = viewModel.editHistory(head)

private fun deleteHistoryItem(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = viewModel.deleteHistory(head)

private fun undeleteHistoryItem(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = viewModel.undeleteHistory(head)

private fun openHistoryItemDetail(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = viewModel.openDetail(head)

// Calculator sheets for harga and PPN, and the keyboard and price-change handlers of PembelianScreen.

private fun onCalcSatuanSelected(
    viewModel: PembelianViewModel,
    satuan: String,
    konversi: Double
) {
    // A unit picked in the price calculator is forwarded with its konversi, for example DUS with
    // 12.
    viewModel.applyCalcSatuan(satuan, konversi)
}

private fun onCalcHargaConfirmed(
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>,
    result: Double,
    qty: Double
) {
    // On confirm, the result becomes the input HPP and qty becomes the input quantity, then the
    // sheet closes. With a hardware keyboard, focus is then asked to move to the HPP field.
    viewModel.onHPPChange(result)
    viewModel.onQtyChange(qty)
    showCalcHarga.value = false
    if (AppState.isHardwareKeyboardAvailable()) viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
}

@Composable
private fun CalcHargaSheet(
    calcInitialQty: String,
    calcSatuans: List<BarangMultiPriceModel>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>
) {
    // The callbacks are remembered with viewModel as the key so the calculator gets stable lambdas
    // across recompositions. showCalcHarga is the same remembered state object each time, so
    // capturing it once is enough.
    val onCalcSatuan: (String, Double) -> Unit = remember(viewModel) {
        { satuan, konversi -> onCalcSatuanSelected(viewModel, satuan, konversi) }
    }
    val onCalcDismiss = remember {
        { showCalcHarga.value = false }
    }
    val onCalcConfirm: (Double, Double) -> Unit = remember(viewModel) {
        { result, qty -> 
            onCalcHargaConfirmed(viewModel, showCalcHarga, result, qty)
        }
    }
    CalculatorHargaScreen(
        initialQty = calcInitialQty,
        satuans = calcSatuans,
        initialSatuan = calcInitialSatuan,
        onSatuanSelected = onCalcSatuan,
        onBack = onCalcDismiss,
        onConfirm = onCalcConfirm
    )
}

@Composable
private fun ColumnScope.CalcHargaCard(
    calcInitialQty: String,
    calcSatuans: List<BarangMultiPriceModel>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcHarga: MutableState<Boolean>
) {
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
    ) {
        CalcHargaSheet(
            calcInitialQty, calcSatuans, calcInitialSatuan, viewModel, showCalcHarga
        )
    }
}

private fun onCalcPpnSatuanSelected(
    viewModel: PembelianViewModel,
    satuan: String,
    konversi: Double
) {
    // The PPN calculator forwards unit choices the same way as the price calculator.
    viewModel.applyCalcSatuan(satuan, konversi)
}

private fun onCalcPpnConfirmed(
    viewModel: PembelianViewModel,
    showCalcPPN: MutableState<Boolean>,
    result: Double,
    qty: Double
) {
    // A confirmed PPN result fills the same HPP and quantity inputs as the price calculator and
    // asks for the same focus target.
    viewModel.onHPPChange(result)
    viewModel.onQtyChange(qty)
    showCalcPPN.value = false
    if (AppState.isHardwareKeyboardAvailable()) viewModel.updateFocusTarget(PembelianState.FocusTarget.HPP)
}

@Composable
private fun CalcPpnSheet(
    calcInitialQty: String,
    calcSatuans: List<BarangMultiPriceModel>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcPPN: MutableState<Boolean>
) {
    val onCalcSatuan: (String, Double) -> Unit = remember(viewModel) {
        { satuan, konversi -> onCalcPpnSatuanSelected(viewModel, satuan, konversi) }
    }
    val onCalcDismiss = remember {
        { showCalcPPN.value = false }
    }
    val onCalcConfirm: (Double, Double) -> Unit = remember(viewModel) {
        { result, qty ->
            onCalcPpnConfirmed(viewModel, showCalcPPN, result, qty)
        }
    }
    // Receives the same initial quantity, unit list and unit as the price calculator, so both
    // calculators start from the same line.
    CalculatorPPNScreen(
        initialQty = calcInitialQty,
        satuans = calcSatuans,
        initialSatuan = calcInitialSatuan,
        onSatuanSelected = onCalcSatuan,
        onBack = onCalcDismiss,
        onConfirm = onCalcConfirm
    )
}

@Composable
private fun ColumnScope.CalcPpnCard(
    calcInitialQty: String,
    calcSatuans: List<BarangMultiPriceModel>,
    calcInitialSatuan: String,
    viewModel: PembelianViewModel,
    showCalcPPN: MutableState<Boolean>
) {
    CommonSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
    ) {
        CalcPpnSheet(
            calcInitialQty, calcSatuans, calcInitialSatuan, viewModel, showCalcPPN
        )
    }
}

private fun KeyboardActionScope.onMainHargaDone(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>
) {
    // Done on the main price saves it together with the edited multi-unit copies, but passes no
    // customer-type prices. It then marks the sheet for a fresh copy on the next opening.
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    viewModel.executeUpdateBarang(hargaUtama, multiPriceList.toList())
    initialized.value = false
}

private fun KeyboardActionScope.onMultiFocusDone(
    multiFocusRequesters: List<FocusRequester>
) {
    // Next from the main price moves to the first multi-unit row. With no rows, focus stays where
    // it is.
    if (multiFocusRequesters.isNotEmpty()) {
        multiFocusRequesters[0].requestFocus()
    }
}

private fun onMainHargaChange(
    mainHargaJual: MutableState<String>,
    it: String
) {
    mainHargaJual.value = it
}

private fun onHargaCustomerChange(
    tipeName: String,
    hargaCustomerInputs: MutableState<Map<String, String>>,
    it: String
) {
    // Builds a new map with this customer type's entry replaced, or added if it is missing.
    // Assigning the new map to the state triggers recomposition of the fields.
    hargaCustomerInputs.value = hargaCustomerInputs.value + (tipeName to it)
}

private fun onHargaCustomerDone(
    viewModel: PembelianViewModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    initialized: MutableState<Boolean>,
    mainHargaJual: MutableState<String>,
    hargaCustomerInputs: MutableState<Map<String, String>>
) {
    // Done on any customer-type field saves everything in one call: the main price, the multi-unit
    // copies and each customer price parsed from its text.
    val hargaUtama = mainHargaJual.value.toDoubleLocale()
    val hargaMap = hargaCustomerInputs.value.mapValues {
        it.value.toDoubleLocale()
    }
    viewModel.executeUpdateBarang(
        harga = hargaUtama,
        multiPrice = multiPriceList.toList(),
        hargaCustomer = hargaMap
    )
    initialized.value = false
}

private fun onMultiPriceChange(
    item: BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx: Int,
    newVal: String
) {
    val newHarga = newVal.toDoubleLocale()
    val qty = item.qty ?: 1.0
    multiPriceList[idx] = item.copy(
        harga = newHarga,
        hargaGab = newHarga * qty
    )
}

private fun mainHargaDoneAction(
    viewModel: PembelianViewModel,
    multiPriceList:    SnapshotStateList<BarangMultiPriceModel>,
    initialized:       MutableState<Boolean>,
    mainHargaJualText: MutableState<String>,
): KeyboardActionScope.() -> Unit = {
    viewModel.executeUpdateBarang(
        harga      = mainHargaJualText.value.toDoubleLocale(),
        multiPrice = multiPriceList.toList(),
    )
    initialized.value = false
}

/**
 * Next on a multi-unit row moves to the following row. On the last row, where idx equals size - 1,
 * it does nothing.
 */
private fun moveFocusToNextAction(
    idx: Int,
    multiFocusRequesters: List<FocusRequester>,
): KeyboardActionScope.() -> Unit = {
    if (idx < multiFocusRequesters.size - 1)
        multiFocusRequesters[idx + 1].requestFocus()
}

/**
 * The field edits hargaGab, the price of one whole unit, and harga is derived per base unit by
 * dividing by that unit's qty. For DUS with qty 12, typing 120000 stores hargaGab 120000 and harga
 * 10000. A missing qty counts as 1, so harga equals hargaGab.
 */
private fun multiPriceValueChanged(
    item:           BarangMultiPriceModel,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    idx:            Int,
    newVal:         String,
) {
    val newHargaGab = newVal.toDoubleLocale()
    // A missing quantity counts as 1
    val qty = item.qty ?: 1.0
    // A qty of 0 gives a harga of 0 rather than dividing by zero, while hargaGab keeps the typed
    // value.
    val newHarga = if (qty == 0.0) 0.0
        else newHargaGab / qty
    multiPriceList[idx] = item.copy(harga = newHarga, hargaGab = newHargaGab)
}

/**
 * Builds the Simpan handler. It saves the main price, the multi-unit copies and all customer-type
 * prices in one call, then marks the sheet for a fresh copy.
 */
private fun saveAllPricesAction(
    viewModel: PembelianViewModel,
    multiPriceList:          SnapshotStateList<BarangMultiPriceModel>,
    initialized:             MutableState<Boolean>,
    mainHargaJualText:       MutableState<String>,
    hargaCustomerInputsMap:  MutableState<Map<String, String>>,
): () -> Unit = {
    viewModel.executeUpdateBarang(
        harga         = mainHargaJualText.value.toDoubleLocale(),
        multiPrice    = multiPriceList.toList(),
        hargaCustomer = hargaCustomerInputsMap.value.mapValues { it.value.toDoubleLocale() },
    )
    initialized.value = false
}

// Sheet content for editing a master item's fields, with cancel and save buttons.
@Composable
private fun ColumnScope.EditBarangSheet(b: BarangModel, editNama: MutableState<String>, editSatuan: MutableState<String>, editJenis: MutableState<String>, editHpp: MutableState<String>, editHarga: MutableState<String>, viewModel: PembelianViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Edit Master Barang",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            "Kode: ${b.kode}",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall
        )
        CustomInput(
            value = editNama.value,
            onValueChange = { editNama.value = it },
            label = "Nama",
            modifier = Modifier.fillMaxWidth(),
            contentDescription = "Nama barang master"
        )
        CustomInput(
            value = editSatuan.value,
            onValueChange = { editSatuan.value = it },
            label = "Satuan",
            modifier = Modifier.fillMaxWidth(),
            contentDescription = "Satuan barang master"
        )
        CustomInput(
            value = editJenis.value,
            onValueChange = { editJenis.value = it },
            label = "Jenis",
            modifier = Modifier.fillMaxWidth(),
            contentDescription = "Jenis atau kategori barang"
        )
        CustomInput(
            value = editHpp.value,
            onValueChange = { editHpp.value = it },
            label = "HPP",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            contentDescription = "Harga Pokok Penjualan"
        )
        CustomInput(
            value = editHarga.value,
            onValueChange = { editHarga.value = it },
            label = "Harga Jual",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            contentDescription = "Harga jual barang"
        )
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CustomOutlinedButton(
                text = "BATAL",
                onClick = { viewModel.closeEditBarang() },
                modifier = Modifier.weight(1f),
                contentDescription = "Batal edit barang master"
            )
            // SIMPAN stays disabled while the name is blank. The other fields are sent as typed,
            // for example HPP "12500" saves 12500.0.
            CustomButton(
                text = "SIMPAN",
                onClick = {
                    // Unparsable prices fall back to 0.0; a blank jenis is saved as null
                    viewModel.saveEditBarang(
                        nama = editNama.value,
                        satuan = editSatuan.value,
                        hpp = editHpp.value.toDoubleOrNull() ?: 0.0,
                        harga = editHarga.value.toDoubleOrNull() ?: 0.0,
                        jenis = editJenis.value.ifBlank { null }
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = editNama.value.isNotBlank(),
                contentDescription = "Simpan perubahan barang master"
            )
        }
    }
}

private fun scanBarcodeAction(viewModel: PembelianViewModel, showScanner: MutableState<Boolean>,barcode:String){
    // The scanned text is stored as the code input before checkBarang runs, so the check reads the
    // new code. The scanner closes afterwards.
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    showScanner.value = false
}
private fun selectVarianAction(viewModel: PembelianViewModel, item: BarangVarianEntity){
    viewModel.selectVarian(item)
}

private fun addVarianBaruAction(viewModel: PembelianViewModel, data: VarianBaruData){
    viewModel.addVarianBaru(data)
}

private fun ocrAddBarangAction(viewModel: PembelianViewModel, barang: v_BarangModel) {
    viewModel.onOcrAddBarangFromScreen(barang)
}

@Composable
private fun ColumnScope.ocrAddBarangSheet(viewModel: PembelianViewModel, state : PembelianState, cartItem:BeliDetailModel?){
    Box(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
        // The arguments are positional. With no cart line, the price and unit hints are null, and
        // the final false is passed unchanged to BarangScreen.
        BarangScreen(
            { viewModel.onOcrAddBarangCancel() },
            { barang -> ocrAddBarangAction(viewModel,barang)
            },
            null,
            state.ocrAddBarangNama,
            // harga per satuan besar: hpp dikali konversi (default 1)
            cartItem?.hpp?.times((cartItem.konversi?:1.0)),
            cartItem?.satuan2,
            false,
        )
    }
}
private fun ocrImageCapturedAction(viewModel: PembelianViewModel,bytes:ByteArray) {
    viewModel.onOcrImageCaptured(bytes)
}

private fun batchSelectAction(viewModel: PembelianViewModel, noBatch: String, tglExpired: String) {
    viewModel.onBatchDialogSelect(noBatch, tglExpired)
}
private fun excelFilePickedAction(viewModel: PembelianViewModel, filePath: String){
    viewModel.onExcelFilePicked(filePath)
}

private fun unitFilePickedAction(viewModel: PembelianViewModel, filePath: String) {
    viewModel.onUnitFilePicked(filePath)
}

// Preview sheet for a unit import: summary rows, the list of units and the action buttons.
@Composable
private fun ColumnScope.UnitImportPreviewSheet(
    data: UnitImportData,
    viewModel: PembelianViewModel
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                "Preview Import ${UnitLabelHelper.getUnitLabel()}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))

            // Header informasi
            if (data.noDo.isNotBlank()) SummaryRow("No DO", data.noDo)
            if (data.supplier.isNotBlank()) SummaryRow("Supplier", data.supplier)
            if (data.keterangan.isNotBlank()) SummaryRow("Keterangan", data.keterangan)
            if (data.kodeBarang.isNotBlank()) SummaryRow("Kode Barang", data.kodeBarang)
            if (data.namaBarang.isNotBlank()) SummaryRow("Nama Barang", data.namaBarang)
            // Price and discount rows appear only when above zero, just as the text rows appear
            // only when non-blank.
            if (data.harga > 0) SummaryRow("Harga", formatCurrency(data.harga))
            if (data.diskon > 0) SummaryRow("Diskon", formatCurrency(data.diskon))
            if (data.kodeProduksi.isNotBlank()) SummaryRow("Kode Produksi", data.kodeProduksi)

            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp)
            )

            // Daftar unit
            Text(
                "Units (${data.units.size})",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))

            // Header Rincian Unit
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        androidx.compose.foundation.shape.RoundedCornerShape(
                            topStart = 6.dp, topEnd = 6.dp
                        )
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Header and row cells use the same weights (0.4, 2, 0.6 and 0.8) so the columns
                // line up.
                Text(
                    "No",
                    modifier = Modifier.weight(0.4f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Barcode / Nama",
                    modifier = Modifier.weight(2f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Qty",
                    modifier = Modifier.weight(0.6f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    "Harga",
                    modifier = Modifier.weight(0.8f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
            }

            // List unit dengan border, sudut bawah membulat
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 250.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState())
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        androidx.compose.foundation.shape.RoundedCornerShape(
                            bottomEnd = 6.dp,
                            bottomStart = 6.dp
                        )
                    )
            ) {
                // The list is capped at 250 dp and scrolls beyond that. Even indexes get a
                // half-transparent surface tint, so the rows numbered 1, 3, 5 in the No column are
                // shaded.
                data.units.forEachIndexed { idx, unit ->
                    val rowColor = if (idx % 2 == 0) {
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)
                    } else {
                        androidx.compose.ui.graphics.Color.Transparent
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(rowColor)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        Text(
                            "${idx + 1}",
                            modifier = Modifier.weight(0.4f),
                            fontSize = 11.sp
                        )
                        Column(modifier = Modifier.weight(2f)) {
                            // A blank name falls back to the barcode. The barcode gets its own
                            // second line only when both name and barcode are present.
                            Text(
                                unit.namaUnit.ifBlank { unit.barcode },
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            if (unit.namaUnit.isNotBlank() && unit.barcode.isNotBlank()) {
                                Text(
                                    unit.barcode,
                                    fontSize = 10.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1
                                )
                            }
                        }
                        // Quantity is cut to a whole number, so 2.7 shows "2", and a null price in
                        // the next cell shows as zero.
                        Text(
                            "${unit.qty.toLong()}",
                            modifier = Modifier.weight(0.6f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.End
                        )
                        Text(
                            formatCurrency(unit.harga ?: 0.0),
                            modifier = Modifier.weight(0.8f),
                            fontSize = 11.sp,
                            textAlign = TextAlign.End,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }

            androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CustomOutlinedButton(
                    text = "BATAL",
                    onClick = { viewModel.closeUnitImportPreview() },
                    modifier = Modifier.weight(1f),
                    contentDescription = "Batal impor satuan"
                )
                // Apply hands the previewed data to applyUnitImport. Cancel closes the preview
                // without applying anything.
                CustomButton(
                    text = "TERAPKAN ke CART",
                    onClick = {
                        viewModel.applyUnitImport()
                    },
                    modifier = Modifier.weight(1f),
                    contentDescription = "Terapkan impor satuan ke cart"
                )
            }
        }
    }
}

// State holders of the screen's sheets and dialogs.
internal fun readWideScreen(state: State<Boolean>): Boolean = state.value
internal fun readShowPaymentSheet(flag: MutableState<Boolean>): Boolean = flag.value
/**
 * These helpers take the MutableState itself, so a write here shows in every reader on the next
 * recomposition.
 */
internal fun setShowPaymentSheet(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun readShowCalcHarga(flag: MutableState<Boolean>): Boolean = flag.value
internal fun setShowCalcHarga(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun readShowCalcPPN(flag: MutableState<Boolean>): Boolean = flag.value
internal fun setShowCalcPPN(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun readShowScanner(flag: MutableState<Boolean>): Boolean = flag.value
internal fun setShowScanner(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun readShowBarcodeDialog(flag: MutableState<Boolean>): Boolean = flag.value
internal fun setShowBarcodeDialog(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setToastLevel(holder: MutableState<ToastLevel>, level: ToastLevel) { holder.value = level }
internal fun updateHargaCustomerInputs(inputs: MutableState<Map<String, String>>, values: Map<String, String>) { inputs.value = values }
internal fun readMainHargaJual(mainHargaJual: MutableState<String>): String = mainHargaJual.value

/** After the labels of a save were offered, the saved lines are forgotten. */
internal fun resetBarcodeAfterSave(viewModel: PembelianViewModel) {
    viewModel.state = viewModel.state.copy(showBarcodeAfterSave = false, lastSavedItems = emptyList())
}

@Composable
private fun topBarTitle(state: PembelianState) {
    // In the list view the title reads "Riwayat Pembelian". Otherwise it shows the transaction
    // number, or "Pembelian " with nothing after it when noTrx is null.
    Text(
        if (state.showList) "Riwayat Pembelian" else "Pembelian ${state.beliHead.noTrx ?: ""}",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
private fun topBarNavigation(handleBack: () -> Unit) {
    IconButton(onClick = handleBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
    }
}

/** Narrow-screen actions: search, history and the import menu. */
@Composable
private fun PembelianPortraitActions(
    onFindBarang: () -> Unit,
    onToggleView: () -> Unit,
    isListView: Boolean,
    onExportTemplate: () -> Unit,
    onImportUnit: () -> Unit,
    onOcrImport: () -> Unit,
    onExcelImport: () -> Unit
) {
    // The menu's open state is local to these actions and starts closed each time they enter
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    if (!isListView) {
        CustomIconButton(Icons.Default.Search, onFindBarang, contentDescription = "Cari barang", tooltip = "Cari barang (F5)")
    }
    // The toggle shows Add in the list view and History in the entry view. The search button and
    // the import menu appear only in the entry view.
    CustomIconButton(
        if (isListView) Icons.Default.Add else Icons.Default.History, onToggleView,
        contentDescription = if (isListView) "Transaksi baru" else "Riwayat", tooltip = if (isListView) "Transaksi baru" else "Riwayat"
    )
    if (!isListView) {
        Box {
            CustomIconButton(Icons.Default.MoreVert, { menuOpen = true }, contentDescription = "Menu import")
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each menu item closes the menu before running its action.
                DropdownMenuItem(text = { Text("Scan Faktur") }, onClick = { menuOpen = false; onOcrImport() })
                DropdownMenuItem(text = { Text("Import Excel") }, onClick = { menuOpen = false; onExcelImport() })
                DropdownMenuItem(text = { Text("Template ${UnitLabelHelper.getUnitLabel()}") }, onClick = { menuOpen = false; onExportTemplate() })
                DropdownMenuItem(text = { Text("Import ${UnitLabelHelper.getUnitLabel()}") }, onClick = { menuOpen = false; onImportUnit() })
            }
        }
    }
}

/** Narrow-screen footer: total and the pay button that opens the payment sheet. */
@Composable
private fun PembelianStickySummary(state: PembelianState, onPayClick: () -> Unit, isProcessing: Boolean) {
    Surface(tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                // The count is the number of cart lines, not the sum of their quantities.
                Text("${state.cartItems.size} item", style = MaterialTheme.typography.labelMedium)
                Text(formatCurrencyFull(state.totalBayar), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // BAYAR is disabled while the cart is empty or a save is running, and shows loading
            // during the save.
            CustomButton(
                text = "BAYAR", onClick = onPayClick, enabled = state.cartItems.isNotEmpty() && !isProcessing,
                isLoading = isProcessing, contentDescription = "Buka pembayaran"
            )
        }
    }
}

/** Offers to continue the purchase draft kept from an earlier session. */
@Composable
private fun TempResumeModal(snapshot: TempTransaksiEntity?, onResume: () -> Unit, onDiscard: () -> Unit) {
    if (snapshot == null) return
    // The dialog's dismiss action is wired to onDiscard, so closing it without confirming throws
    // the draft away.
    CustomDialog(
        title = "Lanjutkan Transaksi?",
        message = "Ada transaksi pembelian ${snapshot.noTrx} yang belum disimpan. Lanjutkan transaksi tersebut?",
        onConfirm = onResume,
        onDismiss = onDiscard,
        confirmText = "Lanjutkan",
        dismissText = "Buang",
        dialogType = DialogType.QUESTION,
    )
}

/** Price update sheet: selling price, multi-unit prices and customer-type prices of the item. */
@Composable
internal fun PembelianScreenSheetDetails(
    state: PembelianState,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    mainHargaJual: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>,
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>
) {
    // The customer-type inputs live here and are refilled whenever newHargaCustomerMap changes.
    // Edits stay local until a Done or Simpan sends them.
    val hargaCustomerInputs = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    LaunchedEffect(state.newHargaCustomerMap) { syncHargaCustomerInputs(state, hargaCustomerInputs) }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Update Harga Jual", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(state.selectedBarang?.nama ?: "", style = MaterialTheme.typography.bodyMedium)
        // Enter on this field goes through MultiPriceEnterKeyHandler, while the IME Next action
        // moves to the first multi-unit row.
        CustomInput(
            value = mainHargaJual.value,
            onValueChange = { onMainHargaChange(mainHargaJual, it) },
            label = "Harga Jual ${state.selectedBarang?.satuan ?: ""}",
            modifier = Modifier.fillMaxWidth().focusRequester(hargaJualFocus)
                .onPreviewKeyEvent(MultiPriceEnterKeyHandler(multiFocusRequesters, viewModel, multiPriceList, initialized, mainHargaJual)),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(
                onNext = { onMultiFocusDone(multiFocusRequesters) },
                onDone = { onMainHargaDone(viewModel, multiPriceList, initialized, mainHargaJual) }
            ),
            textAlign = TextAlign.End,
            contentDescription = "Harga jual satuan dasar"
        )
        // Each row shows hargaGab, the price of the whole unit, with its qty in the label, for
        // example "Harga DUS (isi 12)". The row index also picks that row's focus requester.
        multiPriceList.forEachIndexed { idx, item ->
            CustomInput(
                value = formatInputNumber(item.hargaGab ?: 0.0),
                onValueChange = { multiPriceValueChanged(item, multiPriceList, idx, it) },
                label = "Harga ${item.satuan ?: ""} (isi ${formatInputNumber(item.qty)})",
                modifier = Modifier.fillMaxWidth().focusRequester(multiFocusRequesters[idx])
                    .onPreviewKeyEvent(MultiPriceNextFocusKeyHandler(idx, multiFocusRequesters, viewModel, multiPriceList, initialized, mainHargaJual)),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = moveFocusToNextAction(idx, multiFocusRequesters)),
                textAlign = TextAlign.End,
            )
        }
        // One field per customer type, in the map's order. Done on any of them saves all prices at
        // once.
        hargaCustomerInputs.value.forEach { (tipe, value) ->
            CustomInput(
                value = value,
                onValueChange = { onHargaCustomerChange(tipe, hargaCustomerInputs, it) },
                label = "Harga $tipe",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    onHargaCustomerDone(viewModel, multiPriceList, initialized, mainHargaJual, hargaCustomerInputs)
                }),
                textAlign = TextAlign.End,
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Batal closes the sheet without saving and resets initialized, so the next opening
            // copies fresh values.
            CustomOutlinedButton("Batal", { viewModel.closePriceUpdateModal(); initialized.value = false }, modifier = Modifier.padding(end = 8.dp))
            CustomButton("Simpan", saveAllPricesAction(viewModel, multiPriceList, initialized, mainHargaJual, hargaCustomerInputs))
        }
    }
}

/** Esc closes the price update sheet. */
internal fun pembelianScreenKeyHandler(viewModel: PembelianViewModel, initialized: MutableState<Boolean>): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
        viewModel.closePriceUpdateModal()
        initialized.value = false
        true
    } else false
}
