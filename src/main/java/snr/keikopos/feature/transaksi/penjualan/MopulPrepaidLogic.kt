/*
 * Extension functions on PenjualanViewModel for prepaid sales. selectPrabayarCategory builds the
 * service list from the local prepaid price list, and the history list lets a past transaction
 * refill the inputs or start an inquiry. addPrepaidToCart prices a record from the price list or
 * the item master before adding it to the cart. As in the postpaid code, state is replaced by
 * copy, lookups run in scope.launch, and the cart update runs on the main dispatcher.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.v_BarangModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.toModel

/**
 * Add pre-paid (Mopul) data to cart
 */
fun PenjualanViewModel.addPrepaidToCart(
    finalHarga: Double,
    barang: v_BarangModel,
    vBrg: v_BarangModel,
) {
    // Same input-filling step as the postpaid overload, with the price already chosen by the
    // caller and the unit taken from the unrenamed item.
    state = state.copy(
        qtyInput = "1",
        hargaInput = formatInputNumber(finalHarga),
        selectedSatuan = barang.satuan ?: "",
        activeBarang = vBrg,
    )
    addItemToCart()
}

fun PenjualanViewModel.onKodePulsaInputChange(value: String) {
    // Codes are stored in upper case, so "abc5" becomes "ABC5".
    state = state.copy(kodePulsaInput = value.uppercase())
}

/**
 * Lists the distinct prepaid tipe values, compared trimmed and lower-cased, without blanks and
 * without the five postpaid types. distinctBy runs before the filter and keeps the first spelling,
 * so "Pulsa" and "pulsa " give only "Pulsa". Each pair is (raw tipe, display name), sorted by
 * display name and then by raw tipe.
 */
fun PenjualanViewModel.selectPrabayarCategory() {
    scope.launch {
        try {
            val entities = DatabaseHelper.database.moPulPriceListDao().selectAllList()
            val priceList = entities.map { it.toModel() }
            
            // List of non-prepaid categories to exclude
            val excludedCategories = listOf("pdam", "pbb", "finance", "internet", "tv")
            
            // Get unique categories from pricelist excluding postpaid ones
            val categories = priceList
                .map { it.tipe }
                .distinctBy { it.lowercase().trim() }
                .filter { it.isNotBlank() && it.lowercase().trim() !in excludedCategories }
            
            // Map to pair (rawName, mappedName) and sort alphabetically by mappedName
            val items = categories
                .map { it to this@selectPrabayarCategory.getMopulDisplayName(it) }
                .sortedWith(compareBy<Pair<String, String>> { it.second }.thenBy { it.first })
            
            // selectedServiceCode holds the raw tipe and selectedService holds its display name,
            // and any earlier response text is cleared.
            state = state.copy(
                selectedService = items.firstOrNull()?.second ?: "",
                selectedServiceCode = items.firstOrNull()?.first ?: "",
                selectedCategory = "Prabayar",
                availableServices = items,
                mopulResponseText = ""
            )
        } catch (e: Exception) {
            println("Error selectPrabayarCategory: ${e.message}")
        }
    }
}

/**
 * Opening the list reloads the history every time it opens. Closing it loads nothing.
 */
fun PenjualanViewModel.togglePrepaidList() {
    val newVisible = !state.isPrepaidListVisible
    state = state.copy(isPrepaidListVisible = newVisible)
    if (newVisible) {
        loadPrepaidHistory()
    }
}

fun PenjualanViewModel.loadPrepaidHistory() {
    // The fetching flag is set before the launch, and a failure clears it while keeping the
    // previous prepaidList.
    state = state.copy(isFetchingPrepaidList = true)
    scope.launch {
        try {
            val items = repositorySwitcher.localMopulPrepaidRepository.getHistory()
            state = state.copy(
                isFetchingPrepaidList = false,
                prepaidList = items
            )
        } catch (e: Exception) {
            state = state.copy(isFetchingPrepaidList = false)
        }
    }
}

/**
 * Only the number and code are copied back into the inputs; the service and refId stay unchanged.
 */
fun PenjualanViewModel.onPrepaidSelected(item: MopulPrepaidModel) {
    state = state.copy(
        isPrepaidListVisible = false,
        noHpInput = item.tujuan ?: "",
        kodePulsaInput = item.code ?: ""
    )
}

/**
 * Uses the item master entry for the record's code, or generic item "1" when there is none; a null
 * code is looked up as "". Price and hpp come from the price-list row with the same kode when
 * there is one. Otherwise they come from the master item, with hpp falling back to price minus
 * 500, e.g. harga 10000.0 with no hpp gives 9500.0.
 */
fun PenjualanViewModel.addPrepaidToCart(item: MopulPrepaidModel) {
    scope.launch {
        try {
            val code = item.code ?: ""
            var ackSelectBarang = barangRepository.getVBarangByKode(code)
            var mappedBarangItem: v_BarangModel? = null
            
            if (ackSelectBarang != null) {
                mappedBarangItem = ackSelectBarang
            } else {
                // Try to get product with kode = "1"
                mappedBarangItem = barangRepository.getVBarangByKode("1")
            }

            if (mappedBarangItem == null) {
                notify("Item '${item.code}' atau item generic '1' tidak ditemukan", ToastLevel.Warning)
                return@launch
            }

            // Find price in pricelist by kode
            val priceList = DatabaseHelper.database.moPulPriceListDao().selectAllList().map { it.toModel() }
            val priceItem = priceList.find { it.kode == item.code }

            val finalHarga = if (priceItem != null) priceItem.harga else (mappedBarangItem.harga ?: 0.0)
            // Only the generic item is renamed to "code - tujuan"; a matched product keeps its own
            // name.
            val finalNamaBarang = if (mappedBarangItem.kode == "1") "${item.code} - ${item.tujuan}" else mappedBarangItem.nama
            val finalHpp = if (priceItem != null) priceItem.hpp else (mappedBarangItem.hpp ?: (finalHarga - 500.0))

            val vBrgCustom = mappedBarangItem.copy(
                nama = finalNamaBarang,
                hpp = finalHpp,
                harga = finalHarga,
                stok = 0.0
            )

            // finalHarga is passed separately for the price input, while the unrenamed item
            // supplies the unit.
            withContext(Dispatchers.Main) {
                this@addPrepaidToCart.addPrepaidToCart(finalHarga, mappedBarangItem, vBrgCustom)
            }
        } catch (e: Exception) {
            println("Error addPrepaidToCart: ${e.message}")
        }
    }
}

fun PenjualanViewModel.closePrepaidList() {
    state = state.copy(isPrepaidListVisible = false)
}

/**
 * Unlike onPrepaidSelected, this also sets the service from the display name of payTipe (the
 * current service is kept when that name is blank) and stores refId. A non-blank refId starts
 * doMopulInquiry at once.
 */
fun PenjualanViewModel.selectPrepaidItem(item: MopulPrepaidModel) {
    val mappedTipe = this.getMopulDisplayName(item.payTipe)
    
    state = state.copy(
        isPrepaidListVisible = false,
        noHpInput   = item.tujuan   ?: "",
        selectedService   = if (mappedTipe.isBlank()) state.selectedService else mappedTipe,
        kodePulsaInput    = item.code      ?: "",
        mopulRefId     = item.refId    ?: ""
    )
    // Auto inquiry if refId is available
    val refId = item.refId
    if (!refId.isNullOrBlank()) {
        doMopulInquiry(refId)
    }
}

/**
 * Reprints only when status equals "success" ignoring case and the code contains "pln". Every
 * other record gets a warning toast and nothing is printed.
 */
fun PenjualanViewModel.reprintPrepaid(item: MopulPrepaidModel) {
    if (item.status.equals("success", ignoreCase = true)) {
        if (item.code?.contains("pln", ignoreCase = true) == true) {
            receiptService.printPlnPrepaidReceipt(item)
            notify("Mencetak ulang token PLN...", ToastLevel.Info)
        } else {
            notify("Hanya token PLN yang didukung untuk cetak ulang saat ini", ToastLevel.Warning)
        }
    } else {
        notify("Transaksi belum sukses, tidak bisa dicetak", ToastLevel.Warning)
    }
}
