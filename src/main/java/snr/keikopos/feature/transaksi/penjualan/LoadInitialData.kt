package snr.keikopos.feature.transaksi.penjualan

internal suspend fun PenjualanViewModel.loadInitialData(
    edcList: List<String>,
    ppobItems: List<Pair<String, String>>,
    nextNo: String,
    selectedLokasi: String,
    lokasiList: List<String>,
    ppnRate: Double,
) {
    // Keeps only the text before the first " - " and trims it, so an entry like "BCA - Debit"
    // selects "BCA"; an empty list leaves no EDC selected.
    val firstEdc = edcList.firstOrNull()?.substringBefore(" - ")?.trim() ?: ""
    val firstBiller = ppobItems.firstOrNull()?.second ?: ""
    val firstProduk = ppobItems.firstOrNull()?.first ?: ""
    // Starts the screen with an empty cart, the "000"/"UMUM" group and focus on the item code
    // field.
    state = state.copy(
        cartItems = emptyList(),
        jenis = "000",
        namaKelompok = "UMUM",
        noJualFinal = nextNo,
        selectedLokasi = selectedLokasi,
        lokasiList = lokasiList,
        selectedEdc = firstEdc,
        edcList = edcList,
        ppobSelectedBiller = firstBiller,
        ppobSelectedProduct = firstProduk,
        ppobProducts = ppobItems,
        ppnRate = ppnRate,
        focusTarget = PenjualanState.FocusTarget.Kode,
    )
}
