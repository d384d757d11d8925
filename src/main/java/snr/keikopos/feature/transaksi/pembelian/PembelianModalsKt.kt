/*
 * Wraps a single call to PembelianCartList in a private top-level function, so only code in this
 * file can call it. Cart data, the unit-entry text fields and all event callbacks come in as
 * parameters and are handed straight on, and the function keeps no state of its own. Any change to
 * the cart list's parameters has to be mirrored here in both the signature and the call.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.Modifier

// Forwards every cart list parameter unchanged to PembelianCartList.
private fun pembelianCartListUpdate(
    cartItems          : List<ItemCartPembelian>,
    ocrUnmatchedKodes  : Set<String>,
    onRemove           : (Int) -> Unit,
    onEdit             : (Int) -> Unit,
    onAddNew           : (Int) -> Unit,
    onUpdateHarga      : (Int) -> Unit,
    onBatch            : (Int) -> Unit,
    onAturVarian       : () -> Unit,
    onAturUnit         : () -> Unit,
    cartUnits          : Map<String, List<DbUnitItem>>,
    expandedCartIndex  : Int,
    unitInputBarcode   : String,
    unitInputNama      : String,
    unitInputHargaJual : String,
    unitInputQty       : String,
    unitFocusBarcodeTrigger: Int,
    onToggleUnitExpand : (String) -> Unit,
    onUnitInputBarcodeChange   : (String) -> Unit,
    onUnitInputNamaChange      : (String) -> Unit,
    onUnitInputHargaJualChange : (String) -> Unit,
    onUnitInputQtyChange       : (String) -> Unit,
    onAddUnit          : (String) -> Unit,
    onRemoveUnit       : (String, String) -> Unit,
    modifier           : Modifier  // ← parameter terakhir
) {
    // Every argument is passed by name, so the call still works if PembelianCartList reorders its
    // parameters, but a renamed or newly required parameter there breaks this call until it is
    // updated. No defaults or conversions are applied, so an empty cartItems list or any
    // expandedCartIndex value reaches the cart list exactly as given.
    PembelianCartList(
        cartItems              = cartItems,
        ocrUnmatchedKodes      = ocrUnmatchedKodes,
        onRemove               = onRemove,
        onEdit                 = onEdit,
        onAddNew               = onAddNew,
        onUpdateHarga          = onUpdateHarga,
        onBatch                = onBatch,
        onAturVarian           = onAturVarian,
        onAturUnit             = onAturUnit,
        cartUnits              = cartUnits,
        expandedCartIndex      = expandedCartIndex,
        unitInputBarcode       = unitInputBarcode,
        unitInputNama          = unitInputNama,
        unitInputHargaJual     = unitInputHargaJual,
        unitInputQty           = unitInputQty,
        unitFocusBarcodeTrigger= unitFocusBarcodeTrigger,
        onToggleUnitExpand     = onToggleUnitExpand,
        onUnitInputBarcodeChange   = onUnitInputBarcodeChange,
        onUnitInputNamaChange      = onUnitInputNamaChange,
        onUnitInputHargaJualChange = onUnitInputHargaJualChange,
        onUnitInputQtyChange       = onUnitInputQtyChange,
        onAddUnit              = onAddUnit,
        onRemoveUnit           = onRemoveUnit,
        modifier               = modifier,
    )
}
