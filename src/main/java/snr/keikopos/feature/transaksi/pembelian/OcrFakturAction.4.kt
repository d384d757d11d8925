package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.global.toDoubleLocale

fun PembelianViewModel.closeOcrPreview() {
    state = state.copy(showOcrPreview = false, ocrItems = emptyList(), isOcrLoading = false, ocrEditIndex = -1, isOcrSaving = false, ocrError = null)
}

fun PembelianViewModel.onOcrItemEdit(index: Int) {
    val item = state.ocrItems.getOrNull(index) ?: return
    val qty   = item.qty
    val konversi = item.konversi
    // Tampilkan qty per konversi (qty / konversi)
    val displayQty = if (konversi > 0) qty / konversi else qty
    // HPP ditampilkan apa adanya dari hargaSatuan
    val displayHpp = item.hargaSatuan
    // Whole numbers are shown without ".0", so 3.0 is displayed as "3".
    val qtyStr = if (displayQty % 1.0 == 0.0) displayQty.toLong().toString() else displayQty.toString()
    val hppStr = if (displayHpp == displayHpp.toLong().toDouble()) displayHpp.toLong().toString() else displayHpp.toString()
    state = state.copy(
        ocrEditIndex    = index,
        ocrEditQty      = qtyStr,
        ocrEditHpp      = hppStr,
        ocrEditDiscount = if (item.discount == item.discount.toLong().toDouble()) item.discount.toLong().toString() else item.discount.toString(),
        ocrEditSatuan   = item.selectedSatuan ?: item.satuan ?: "",
        ocrEditBarcode  = item.barangKode ?: item.barcode ?: "",
        ocrEditNama     = item.barangNama ?: item.nama
    )
}

fun PembelianViewModel.onOcrEditQtyChange(value: String)     { state = state.copy(ocrEditQty = value) }
fun PembelianViewModel.onOcrEditHppChange(value: String)     { state = state.copy(ocrEditHpp = value) }
fun PembelianViewModel.onOcrEditDiscountChange(value: String) { state = state.copy(ocrEditDiscount = value) }

fun PembelianViewModel.onOcrEditSatuanChange(satuan: String) {
    // Does nothing when no row is being edited, since ocrEditIndex is -1.
    if (state.ocrEditIndex !in state.ocrItems.indices) return
    val item = state.ocrItems[state.ocrEditIndex]
    val barang = item.barangKode?.let { kode ->
        kotlinx.coroutines.runBlocking {
            try { barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi) } catch (_: Exception) { null }
        }
    }
    // Uses the qty of the first multiPrice whose satuan matches; e.g. a box of 12 gives konversi
    // 12. With no match or no barang, konversi is 1.0 and the HPP stays unchanged.
    val konversi = barang?.multiPrices?.firstOrNull { it.satuan == satuan }?.qty ?: 1.0
    val currentHpp = toDoubleLocale(state.ocrEditHpp)
    // Hitung HPP per satuan baru
    val newHpp = if (satuan == item.satuan) {
        // Kembali ke satuan item → HPP / konversi
        currentHpp / konversi
    } else {
        // Pilih satuan lain → HPP * konversi
        currentHpp * konversi
    }
    val hppStr = if (newHpp == newHpp.toLong().toDouble()) newHpp.toLong().toString() else newHpp.toString()
    state = state.copy(ocrEditSatuan = satuan, ocrEditHpp = hppStr)
}
fun PembelianViewModel.onOcrEditBarcodeChange(value: String) { state = state.copy(ocrEditBarcode = value) }
fun PembelianViewModel.onOcrEditNamaChange(value: String)    { state = state.copy(ocrEditNama = value) }
