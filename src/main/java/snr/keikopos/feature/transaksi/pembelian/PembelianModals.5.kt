package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

// This file holds part of the file-level functions of the pembelian modals: the content
// of the edit item, find supplier, find barang and add barang modals, and the cart list builder.
// Members used here but declared in other parts:
// private fun addBarangModalLambda1(isWideScreen: State<Boolean>): Boolean
// @Composable private fun editPembelianItemModalLambda8Content(qtyValue: String, multiSatuans: List<String>, satuanValue: String, onSatuanChange: (String) -> Unit, onHPPChange: (String) -> Unit, onQtyChange: (String) -> Unit, item: BeliDetailModel, qtyEditFocus: FocusRequester, availableSatuans: List<String>, satuanEditFocus: FocusRequester, discEditFocus: FocusRequester, availableLokasis: List<String>, onSave: () -> Unit, discountValue: String, onDiscountChange: (String) -> Unit, lokasiValue: String, onLokasiChange: (String) -> Unit, lokasiEditFocus: FocusRequester, hppEditFocus: FocusRequester, hppValue: String, onClose: () -> Unit)


@Composable
private fun ColumnScope.addBarangModalLambda2(
    isWideScreen: State<Boolean>,
    onClose: () -> Unit, onResult: (v_BarangModel) -> Unit,
    initialKode: String, initialNama: String
) {
    // Height is 80% of the parent when addBarangModalLambda1 returns true for isWideScreen, and
    // full height otherwise.
    Box(modifier = Modifier.fillMaxHeight(if(addBarangModalLambda1(isWideScreen)) 0.8f else 1.0f)) {
        BarangScreen(onClose, onResult, initialKode, initialNama)
    }
}

@Composable
private fun ColumnScope.findBarangModalLambda2(
    currentLokasi: String, excludeTipeProduk: List<String>, initialSearch: String, onClose: () -> Unit, onSelect: (v_BarangModel) -> Unit,
    multiSelect: Boolean, onMultiSelect: (List<v_BarangModel>) -> Unit
) {
    CariBarang(
        onlyData = true,
        lokasiKode = currentLokasi,
        excludeTipeProduk = excludeTipeProduk,
        initialSearch = initialSearch,
        onClose = onClose,
        onSelect = remember(onSelect, onClose) { { item -> onSelect(item); onClose() } },
        multiSelect = multiSelect,
        onMultiSelect = onMultiSelect
    )
}

@Composable
private fun ColumnScope.findSupplierModalLambda2(
    onClose: () -> Unit,
    onSelect: (SupplierModel) -> Unit
) {
    // The same close-after-select wrapper as in findBarangModalLambda2, with the same keying.
    CariSupplier(
        onClose = onClose,
        onSelect = remember(onSelect, onClose) { { item -> onSelect(item); onClose() } }
    )
}

/**
 * Modal body for editing one cart item, with its fields hosted inside a CommonSurfaceCard.
 */
@Composable
private fun ColumnScope.editPembelianItemModalLambda8(
    qtyValue: String, onQtyChange: (String) -> Unit,
    discountValue: String, onDiscountChange: (String) -> Unit,
    hppValue: String, onHPPChange: (String) -> Unit,
    satuanValue: String, onSatuanChange: (String) -> Unit, availableSatuans: List<String>,
    lokasiValue: String, onLokasiChange: (String) -> Unit, availableLokasis: List<String>,
    item: BeliDetailModel, multiSatuans: List<String>,
    qtyEditFocus: FocusRequester, discEditFocus: FocusRequester, hppEditFocus: FocusRequester,
    satuanEditFocus: FocusRequester, lokasiEditFocus: FocusRequester, onSave: () -> Unit, onClose: () -> Unit
) {
    // The arguments follow the declared order of editPembelianItemModalLambda8Content, not this
    // function's order. Many neighbours share a type (String, (String) -> Unit, FocusRequester),
    // so swapping two of them still compiles. Recheck both signatures together after any change.
    CommonSurfaceCard(content = {
        editPembelianItemModalLambda8Content(
            qtyValue, multiSatuans, satuanValue, onSatuanChange, onHPPChange, onQtyChange,
            item, qtyEditFocus, availableSatuans, satuanEditFocus, discEditFocus, availableLokasis,
            onSave, discountValue, onDiscountChange, lokasiValue, onLokasiChange,
            lokasiEditFocus, hppEditFocus, hppValue, onClose
        )
    })
}


// Cart rows of the pembelian cart LazyColumn, one per sorted item.
private fun LazyListScope.pembelianCartListItems(
    sortedItems: List<BeliDetailModel>,
    ocrUnmatchedKodes: Set<String>,
    expandedCartIndex: Int,
    onAddUnit: (BeliDetailModel) -> Unit,
    cartUnits: Map<String, List<Map<String, String>>>,
    unitFocusBarcodeTrigger: Int,
    onEdit: (BeliDetailModel) -> Unit,
    onRemove: (BeliDetailModel) -> Unit,
    onAddNew: (BeliDetailModel) -> Unit,
    onUpdateHarga: (BeliDetailModel) -> Unit,
    onBatch: (BeliDetailModel) -> Unit,
    onToggleUnitExpand: (Int) -> Unit,
    onRemoveUnit: (BeliDetailModel, Int) -> Unit,
    unitInputBarcode: String,
    onUnitInputBarcodeChange: (String) -> Unit,
    unitInputNama: String,
    onUnitInputNamaChange: (String) -> Unit,
    unitInputHargaJual: String,
    onUnitInputHargaJualChange: (String) -> Unit,
    unitInputQty: String,
    onUnitInputQtyChange: (String) -> Unit
) {
    // No key is passed, so rows are keyed by position in sortedItems. An empty list renders no
    // rows. Every row gets the same expandedCartIndex, cartUnits and unit input values, and
    // pembelianCartListItem applies them per item.
    items(sortedItems) { item ->
        pembelianCartListItem(
            item = item,
            ocrUnmatchedKodes = ocrUnmatchedKodes,
            expandedCartIndex = expandedCartIndex,
            onAddUnit = onAddUnit,
            cartUnits = cartUnits,
            unitFocusBarcodeTrigger = unitFocusBarcodeTrigger,
            onEdit = onEdit,
            onRemove = onRemove,
            onAddNew = onAddNew,
            onUpdateHarga = onUpdateHarga,
            onBatch = onBatch,
            onToggleUnitExpand = onToggleUnitExpand,
            onRemoveUnit = onRemoveUnit,
            unitInputBarcode = unitInputBarcode,
            onUnitInputBarcodeChange = onUnitInputBarcodeChange,
            unitInputNama = unitInputNama,
            onUnitInputNamaChange = onUnitInputNamaChange,
            unitInputHargaJual = unitInputHargaJual,
            onUnitInputHargaJualChange = onUnitInputHargaJualChange,
            unitInputQty = unitInputQty,
            onUnitInputQtyChange = onUnitInputQtyChange
        )
    }
}
