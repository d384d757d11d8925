package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType

/**
 * Landscape layout for the purchase screen, with entry and cart on the left and document, extra
 * info and payment on the right. State is only read here. Every change goes back through
 * viewModel, and the focus requesters come from the caller.
 */
@Composable
fun PembelianLandscapeContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    barcodeFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hppFocus: FocusRequester,
    satuanFocus: FocusRequester,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester,
    onShowCalcHarga: () -> Unit,
    onShowCalcPPN: () -> Unit,
    onShowScanner: () -> Unit
) {
    // Weights split the width 2:1 after padding and spacing, so with 900dp left over the
    // input/cart column gets 600dp and the document column 300dp.
    Row(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        verticalAlignment = Alignment.Top
    ) {
        // KOLOM KIRI: Input & Cart
        Column(modifier = Modifier.weight(2f)) {
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                // The form shares barcodeFocus, qtyFocus, satuanFocus and hppFocus with the
                // caller, so the caller can move focus between fields.
                PembelianInputFormContent(
                    barcode = state.inputBarcode,
                    nama = state.inputNama,
                    qty = state.inputQty,
                    satuan = state.inputSatuan,
                    hjd = state.inputHargaJual,
                    hpp = state.inputHpp,
                    sortedSuggestions = state.sortedBarcodeSuggestions,
                    similarSuggestions = state.similarProductSuggestions,
                    hasQueried = state.hasQueried,
                    isEditing = state.isEditing,
                    isLoadingBarcode = state.isLoadingBarcode,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    satuanFocus = satuanFocus,
                    hppFocus = hppFocus,
                    onBarcodeChange = viewModel::onInputBarcodeChange,
                    onSuggestSelected = viewModel::onSuggestSelected,
                    onSimilarSelected = viewModel::onSimilarProductSelected,
                    onNamaChange = viewModel::onInputNamaChange,
                    onQtyChange = viewModel::onInputQtyChange,
                    onSatuanChange = viewModel::onInputSatuanChange,
                    onHppChange = viewModel::onInputHppChange,
                    onHargaJualChange = viewModel::onInputHargaJualChange,
                    onShowCalcHarga = onShowCalcHarga,
                    onShowCalcPPN = onShowCalcPPN,
                    onShowScanner = onShowScanner,
                    onSimpan = viewModel::simpanItem,
                    units = state.inputUnits,
                    daftarSatuan = state.daftarSatuan,
                    variantName = state.inputVariantName,
                    variantOptions = state.inputVariantOptions,
                    variantPrices = state.inputVariantPrices,
                    onVariantChange = viewModel::onVariantChange,
                    onShowUnitSheet = viewModel::showUnitSheet,
                    lastTransactionPrice = state.inputLastTransactionPrice,
                    isProductNotFound = state.inputIsProductNotFound,
                    onStayTrue = { }
                )
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

            // weight(1f) gives the cart all the height left after the form card and the fixed
            // spacer, so the list stretches or shrinks with the form.
            PembelianCartList(
                items = state.cartItems,
                ocrUnmatchedKodes = state.ocrUnmatchedKodes,
                onRemove = remember(viewModel) { { i: Int -> viewModel.removeItem(i) } },
                onEdit = remember(viewModel) { { i: Int -> viewModel.openEditItem(i) } },
                onNamaChange = remember(viewModel) { { i: Int -> viewModel.onCartItemNamaClick(i) } },
                onQtyChange = remember(viewModel) { { i: Int -> viewModel.onCartItemQtyClick(i) } },
                onHppChange = remember(viewModel) { { i: Int -> viewModel.onCartItemHppClick(i) } },
                onClickVarianTag = remember(viewModel) { { viewModel.showVarianForEdit() } },
                onClickUnitTag = remember(viewModel) { { viewModel.showUnitSheet() } },
                cartUnits = state.cartUnits,
                expandedCartIndex = state.expandedCartIndex,
                unitInputBarcode = state.unitInputBarcode,
                unitInputNama = state.unitInputNama,
                unitInputHargaJual = state.unitInputHargaJual,
                unitInputQty = state.unitInputQty,
                unitFocusBarcodeTrigger = state.unitFocusBarcodeTrigger,
                onUnitToggleExpand = remember(viewModel) { { i: Int -> viewModel.toggleUnitExpand(i) } },
                onUnitInputBarcodeChange = remember(viewModel) { { v: String -> viewModel.onUnitInputBarcodeChange(v) } },
                onUnitInputNamaChange = remember(viewModel) { { v: String -> viewModel.onUnitInputNamaChange(v) } },
                onUnitInputHargaJualChange = remember(viewModel) { { v: String -> viewModel.onUnitInputHargaJualChange(v) } },
                onUnitInputQtyChange = remember(viewModel) { { v: String -> viewModel.onUnitInputQtyChange(v) } },
                onSaveUnitToCart = remember(viewModel) { { i: Int -> viewModel.addUnitToCart(i) } },
                onRemoveUnitFromCart = remember(viewModel) { { i: Int, u: Int -> viewModel.removeUnitFromCart(i, u) } },
                modifier = Modifier.weight(1f)
            )
        }

        // KOLOM KANAN: Status Dokumen (Grouped)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            horizontalAlignment = Alignment.Start
        ) {
            // Header Dokumen & Supplier
            CommonExpandableCard(
                title = "Informasi Umum",
                isExpanded = state.isSupplierInfoExpanded,
                onExpandChange = { viewModel.setSupplierInfoExpanded(it) }
            ) {
                // Expansion is kept in state rather than remembered locally, so it follows the
                // viewModel and not this composable's lifetime.
                PembelianHeaderSection(state = state, viewModel = viewModel)
            }

            // Metadata Dokumen
            CommonExpandableCard(
                title = "Kode Produksi & Biaya Perolehan",
                isExpanded = state.isExtraInfoExpanded,
                onExpandChange = { viewModel.setExtraInfoExpanded(it) }
            ) {
                PembelianExtraInfoContent(state = state, viewModel = viewModel)
            }

            // Pembayaran & Grand Total (Bagian Bawah)
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                // weight(1f) on the wrapping card lets the payment panel take whatever height the
                // two expandable cards above leave free.
                PembelianPaymentPanel(
                    discFocus = discFocus,
                    bayarFocus = bayarFocus,
                    jatuhTempoFocus = jatuhTempoFocus,
                    state = state,
                    viewModel = viewModel
                )
            }
        }
    }

    // The dialog is composed only while showInputExpedisiBaru is true. Hiding it is left to
    // viewModel, through hideInputExpedisiBaru on dismiss.
    if (state.showInputExpedisiBaru) {
        CustomDialog(
            title = "Tambah Expedisi Baru",
            confirmLabel = "Simpan",
            dismissLabel = "Batal",
            buttonCount = 2,
            dialogType = DialogType.INFO,
            onConfirm = { if (state.inputNamaExpedisiBaru.isNotBlank()) viewModel.saveExpedisiBaru() },
            onDismissRequest = { viewModel.hideInputExpedisiBaru() }
        ) {
            // The field is single-line and writes straight to state through
            // onInputNamaExpedisiBaruChange. The value shown is always the one held in state.
            OutlinedTextField(
                value = state.inputNamaExpedisiBaru,
                onValueChange = viewModel::onInputNamaExpedisiBaruChange,
                label = { Text("Nama Expedisi") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.medium
            )
        }
    }
}
