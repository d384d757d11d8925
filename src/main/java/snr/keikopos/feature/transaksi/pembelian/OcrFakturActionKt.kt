/*
 * Extension functions drive the editing of invoice items read by OCR on the purchase screen. An
 * edit reads the text fields named ocrEdit* from state, writes the result into ocrItems at
 * ocrEditIndex, and then sets that index to -1 to close the editor. If a matched item's price
 * changes, save stops and stores a pending triple instead. Confirm then applies the edit, while
 * dismiss drops the pending change and leaves the editor open.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlin.collections.toMutableList
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.global.toDoubleLocale

/**
 * True when at least one item still needs a price confirmation or a verification.
 */
val PembelianState.ocrNeedsEdit: Boolean
    get() = ocrItems.any { it.isPriceChangeConfirm || it.needsVerification }
/**
 * Null when ocrEditIndex is -1 or otherwise out of range.
 */
val PembelianState.ocrCurrentEditItem: OcrItemResult?
    get() = if (ocrEditIndex in ocrItems.indices) ocrItems[ocrEditIndex] else null

fun PembelianViewModel.onOcrItemEditFindByBarcode() {
    // Does nothing for a blank barcode; ocrFindIndex records which item the lookup result belongs
    // to.
    val barcode = state.ocrEditBarcode.takeIf { it.isNotBlank() } ?: return
    state = state.copy(
        ocrFindIndex = state.ocrEditIndex,
        // Pre-fill lookup popup with the edited barcode as initial search text
        ocrSearchTerm = barcode,
        // Open the manual lookup bottom sheet
        showFindBarangModal = true
    )
}
fun PembelianViewModel.onOcrItemEditSave() {
    val idx = state.ocrEditIndex
    if (idx !in state.ocrItems.indices) return
    val item = state.ocrItems[idx]

    val unitQty = state.ocrEditQty.toDoubleLocale()
    val unitHpp = state.ocrEditHpp.toDoubleLocale()
    val disc = state.ocrEditDiscount.toDoubleLocale()
    val konversi = item.konversi
    // Quantity is entered per unit but stored in base units, e.g. 2 entered with konversi 12
    // stores 24.
    val totalQty = unitQty * konversi

    // If matched barang and HPP changed → show price update popup
    val hppChanged = item.matched && item.barangKode != null && unitHpp != item.hargaSatuan
    if (hppChanged) {
        // Pending prices are per base unit, e.g. 60000 with konversi 12 gives 5000.
        val newHppPerUnit = unitHpp / konversi
        val oldHppPerUnit = item.hargaSatuan / konversi
        state = state.copy(
            ocrShowPriceUpdate = true,
            ocrPendingHppChange = Triple(idx, oldHppPerUnit, newHppPerUnit)
        )
        // The edit fields stay in state so confirm can read them again.
        return
    }

    val updated = state.ocrItems.toMutableList().apply {
        set(idx, item.copy(
            nama = state.ocrEditNama.takeIf { it.isNotBlank() } ?: item.nama,
            qty = totalQty, hargaSatuan = unitHpp, discount = disc,
            satuan = state.ocrEditSatuan,
            barcode = state.ocrEditBarcode.takeIf { it.isNotBlank() }
        ))
    }
    state = state.copy(ocrItems = updated, ocrEditIndex = -1)
}
fun PembelianViewModel.onOcrItemEditCancel() {
    state = state.copy(ocrEditIndex = -1)
}
fun PembelianViewModel.onOcrPriceUpdateConfirm() {
    // Only the index and the new price are used; all other values are read again from the edit
    // fields.
    val (idx, _, newHpp) = state.ocrPendingHppChange ?: return
    if (idx !in state.ocrItems.indices) return
    val item = state.ocrItems[idx]
    val konversi = item.konversi
    val unitQty = state.ocrEditQty.toDoubleLocale()
    val disc = state.ocrEditDiscount.toDoubleLocale()
    val totalQty = unitQty * konversi

    val updated = state.ocrItems.toMutableList().apply {
        set(idx, item.copy(
            nama = state.ocrEditNama.takeIf { it.isNotBlank() } ?: item.nama,
            qty = totalQty,
            hargaSatuan = newHpp,
            discount = disc,
            satuan = state.ocrEditSatuan,
            barcode = state.ocrEditBarcode.takeIf { it.isNotBlank() }
        ))
    }
    state = state.copy(ocrItems = updated, ocrEditIndex = -1, ocrShowPriceUpdate = false, ocrPendingHppChange = null)
}

fun PembelianViewModel.onOcrPriceUpdateDismiss() {
    // Close the price update popup without applying the edit
    state = state.copy(ocrShowPriceUpdate = false, ocrPendingHppChange = null)
}

fun PembelianViewModel.startOcrFaktur() {
    state = state.copy(showOcrPicker = true)
}
