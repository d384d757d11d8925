/*
 * Fills the sale state from data loaded at startup. It starts with an empty cart, the default
 * customer "000"/"UMUM" and the first bank and PPOB service already selected.
 */
package snr.keikopos.feature.transaksi.penjualan

internal fun PenjualanViewModel.applyInitialData(
    edcList: List<String>,
    ppobItems: List<Pair<String, String>>,
    nextNo: String,
    selectedLokasi: String,
    lokasiList: List<String>,
    ppnRate: Double,
) {
    // Keeps only the part before " - ", so an entry "X - 01" yields "X". An empty list gives "".
    val firstEdc = edcList.firstOrNull()?.substringBefore(" - ")?.trim() ?: ""
    // Each pair's second value becomes the selected service and its first value the service code.
    val firstBiller = ppobItems.firstOrNull()?.second ?: ""
    val firstProduk = ppobItems.firstOrNull()?.first ?: ""
    state = state.copy(
        cartItems = emptyList(),
        customerKode = "000",
        customerNama = "UMUM",
        noTrx = nextNo,
        selectedLokasi = selectedLokasi,
        availableLokasi = lokasiList,
        selectedBank = firstEdc,
        availableBanks = edcList,
        selectedService = firstBiller,
        selectedServiceCode = firstProduk,
        availableServices = ppobItems,
        ppnRate = ppnRate,
        focusRequesterTarget = PenjualanState.FocusTarget.Kode,
    )
}
