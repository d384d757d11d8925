/*
 * Extension functions on PenjualanViewModel that run the sales screen. They load reference data
 * and a new transaction number in the background and then apply them on the Main dispatcher. They
 * fill the history and pending lists, recall a held or past sale into the cart, print and reprint
 * receipts, build and save a sale, and choose prices for a customer. Every change is made by
 * replacing the immutable `state` with a copy, and messages reach the UI through `notify`. Work
 * launched on `scope` stops once `clear` cancels that scope.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.math.round
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import snr.keikopos.models.v_BarangModel
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * PenjualanTransactionLogic.kt
 *
 * Proxy partial-class untuk PenjualanViewModel.
 * Berisi routine inisialisasi, mengelola state pendukung, bridging proxy,
 * riwayat transaksi lokal (local storage), serta helper internal:
 *   loadInitialData(), loadTransactions(), newTransaction(), notify(),
 *   parseNumber(), recalculate().
 */

// =========================================================
// INISIALISASI
// =========================================================
internal fun PenjualanViewModel.loadInitialData() {
    // The job is kept in initialLoadJob. Nothing is applied to the screen unless every lookup
    // below succeeds.
    initialLoadJob = scope.launch {
        try {
            val coARepo = repositorySwitcher.coARepository
            val allGroups = coARepo.getAllGroups().first()
            // Bank accounts are found in three steps: groups with categoryId 1, then headers in
            // those groups whose name contains "BANK" in any case, then the accounts under those
            // headers.
            val groupBankId = allGroups.filter { it.categoryId == 1 }.map { it.id }.toSet()
            val allHeaders = coARepo.getAllHeaders().first()
            val headerBankIds = allHeaders.filter { it.groupId in groupBankId && it.nama.contains("BANK", ignoreCase = true) }.map { it.id }.toSet()
            val allAkun = coARepo.getAllAkun().first()
            val bankAccounts = allAkun.filter { it.headerId in headerBankIds }
            // Each entry is "kodeAkun - nama", for example "1101 - Bank Kas". loadHistoryDetails
            // splits a stored bank on this " - " separator.
            val edcList = bankAccounts.map { "${it.kodeAkun} - ${it.nama}" }
            
            val rawLokasiList = lokasiRepository.getLokasiList().map { it.kode }
            // If there are no locations, the list falls back to the single code "TK".
            val lokasiList = rawLokasiList.ifEmpty { listOf("TK") }
            val sessionLokasi = sessionManager.lokasi
            // The session location is kept only if it is in the list; otherwise the first location
            // is used.
            val matchLokasi = if (sessionLokasi in lokasiList) sessionLokasi else lokasiList.firstOrNull() ?: "TK"
            
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            // A PPN rate applies only when the company row exists and pkp is 1. A null company or
            // any other pkp value gives 0.0.
            val ppnRate = if (perusahaan?.pkp == 1) perusahaan?.ppnVal ?: 0.0 else 0.0
            
            // PPOB types are de-duplicated by their trimmed lowercase form, keeping the first
            // spelling seen. Blank types and the five listed types are dropped. Each remaining
            // type is paired with its display name and sorted by that name, then by the raw type.
            val loadedTipePpob = DatabaseHelper.database.moPulPriceListDao().selectAllList().map { it.toModel() }.map { it.tipe }.distinctBy { it.lowercase().trim() }.filter { it.isNotBlank() && it.lowercase().trim() !in listOf("pdam", "pbb", "finance", "internet", "tv") }.map { tipe ->
                tipe to this@loadInitialData.getMopulDisplayName(tipe)
            }.sortedWith(compareBy({ it.second }, { it.first }))
            
            // The number is generated off the Main thread so that applyInitialData receives a
            // finished value.
            val autoTrxNo = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)
            
            withContext(Dispatchers.Main) {
                this@loadInitialData.applyInitialData(edcList, loadedTipePpob, autoTrxNo, matchLokasi, lokasiList, ppnRate)
            }
        } catch (e: Exception) {
            println("Error loadInitialData: ${e.message}")
            // On any failure, none of the loaded lists are applied. The screen still gets a fresh
            // transaction number through newTransaction.
            newTransaction() 
        }
    }
}

// =========================================================
// TRANSAKSI BARU
// =========================================================
internal fun PenjualanViewModel.newTransaction() {
    scope.launch {
        try {
            val autoTrxNo = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)
            withContext(Dispatchers.Main) {
                // The new number is applied on the Main dispatcher. If generation fails, only a
                // danger toast is shown.
                this@newTransaction.applyNewTransaction(autoTrxNo)
            }
        } catch (e: Exception) {
            notify("Gagal generate nomor transaksi", ToastLevel.Danger)
        }
    }
}

// =========================================================
// PAGINATION & DATA LOADING
// =========================================================
internal fun PenjualanViewModel.loadTransactions() {
    // The loading flag is set synchronously, before the coroutine starts, so the UI shows loading
    // right away.
    state = state.copy(isHistoryLoading = true)

    // Parse Date Filters
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val filterType = mapLabelToDateFilter(state.historyDateFilter)
    // The range comes from the filter label and, for a custom filter, the stored start and end
    // dates, counted from today in the system time zone.
    val dateRange = resolveDateRange(filterType, today, state.historyStartDate, state.historyEndDate)
    val startDate = dateRange.from
    val endDate = dateRange.to

    scope.launch {
        try {
            // Only the first page, at most 50 rows, is fetched. The pending query uses the search
            // text but no date range.
            val historyRes = localJualRepository.getRecentSales(page = 1, limit = 50, query = state.historySearchQuery, startDate = startDate, endDate = endDate)
            val pendingList = localJualRepository.getPendingSales(query = state.historySearchQuery)
            
            // Null repository results become empty lists, so the UI never gets null.
            state = state.copy(
                isHistoryLoading = false,
                historyList      = historyRes?.items ?: emptyList(),
                pendingList      = pendingList ?: emptyList(),
            )
        } catch (e: Exception) {
            state = state.copy(
                isHistoryLoading = false,
                toastMessage     = "Gagal memuat riwayat: ${e.message}",
                toastLevel       = ToastLevel.Danger,
            )
        }
    }
}

// =========================================================
// HOLD (RECALL)
// =========================================================

internal fun PenjualanViewModel.loadPendingFromServer(item: JualHeadModel) {
    scope.launch {
        try {
            val resp = localJualRepository.getPendingLoad(item.id)
            // A recall needs a head. Null details load as an empty cart.
            if (resp?.head != null) {
                val head = resp.head!!
                val details = resp.details ?: emptyList()

                // The held sale's cart, customer, number and payment inputs replace the current
                // ones. Card mode turns on when nonTunai is above zero.
                state = state.copy(
                    cartItems = details,
                    isPendingVisible = false,
                    customerKode = head.customer ?: "",
                    customerNama = head.namaCustomer ?: "",
                    noTrx = head.noTrx,
                    isCardPayment = (head.nonTunai ?: 0.0) > 0,
                    cashInput = formatInputNumber(head.tunai ?: 0.0),
                    cardInput = formatInputNumber(head.nonTunai ?: 0.0),
                    discAkhirInput = formatInputNumber(head.discAkhir ?: 0.0),
                    focusRequesterTarget = PenjualanState.FocusTarget.Kode
                )
            } else {
                notify("Gagal memuat data pending", ToastLevel.Danger)
            }
        } catch (e: Exception) {
            notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}

// =========================================================
// DETAIL HISTORY
// =========================================================

internal fun PenjualanViewModel.loadHistoryDetails(item: JualHeadModel) {
    scope.launch {
        try {
            val details = localJualRepository.getJualDetails(item.noTrx)
            // The stored bank text is cut to the part before " - ", for example "1101 - Bank Kas"
            // becomes "1101". A value without the separator is kept whole.
            val bankName = item.bank?.substringBefore(" - ")?.trim()
            
            state = state.copy(
                cartItems = details,
                customerKode = item.customer ?: "",
                customerNama = item.namaCustomer ?: "",
                noTrx = item.noTrx,
                showHistory = false,
                isCardPayment = (item.nonTunai ?: 0.0) > 0.0,
                cashInput = formatInputNumber(item.tunai ?: 0.0),
                cardInput = formatInputNumber(item.nonTunai ?: 0.0),
                discAkhirInput = formatInputNumber(item.discAkhir ?: 0.0),
                selectedBank = bankName ?: "",
                focusRequesterTarget = PenjualanState.FocusTarget.Kode
            )
        } catch (e: Exception) {
            notify("Gagal memuat detail transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
}

// =========================================================
// CETAK ULANG NOTA
// =========================================================
internal fun PenjualanViewModel.reprintHistory(index: Int) {
    // An index outside the history list returns without any message.
    val trx = state.historyList.getOrNull(index) ?: return
    // Details are cached in historyDetails by the transaction id, not by its number.
    val details = state.historyDetails[trx.id]
    if (details == null) {
        notify("Memuat detail untuk cetak ulang...", ToastLevel.Info)
        scope.launch {
            // The details are read here directly, so the first reprint does not depend on the
            // asynchronous onHistoryExpand having finished.
            val loadedDetails = try { localJualRepository.getJualDetails(trx.noTrx) } catch (e: Exception) { null }
            // Loaded details are cached so that later reprints of the same row take the
            // synchronous path below.
            if (loadedDetails != null) state = state.copy(historyDetails = state.historyDetails + (trx.id to loadedDetails))
            if (loadedDetails != null) {
                val customerName = trx.namaCustomer ?: "UMUM"
                val subTotal = loadedDetails.sumOf { it.subTotal ?: 0.0 }
                val discountTrx = trx.discAkhir ?: 0.0
                val grandTotal = trx.total ?: 0.0
                val cashTotal = trx.tunai ?: 0.0
                val cardTotal = trx.nonTunai ?: 0.0
                val change = trx.change ?: 0.0
                val user = trx.userId ?: ""
                
                val dpp = trx.dpp ?: 0.0
                val ppnRate = trx.ppnRate ?: 0.0
                val ppnPpn = trx.ppnAmount ?: 0.0
                // If the stored totalBayar is missing, total is used; if both are missing, 0.0 is
                // used.
                val ppnTotalBayar = trx.totalBayar ?: (trx.total ?: 0.0)
                
                printReceipt(trx.noTrx, customerName, loadedDetails, subTotal, discountTrx, grandTotal, cashTotal, cardTotal, change, user, isReprint = true, ppnDpp = dpp, ppnRate = ppnRate, ppnPpn = ppnPpn, ppnTotalBayar = ppnTotalBayar)
            } else {
                notify("Gagal memuat detail transaksi", ToastLevel.Danger)
            }
        }
        return
    }
    
    val customerName = trx.namaCustomer ?: "UMUM"
    // Subtotal is the sum of line subtotals. Discounts and tax come from the stored head, not from
    // the current cart.
    val subTotal = details.sumOf { it.subTotal ?: 0.0 }
    val discountTrx = trx.discAkhir ?: 0.0
    val grandTotal = trx.total ?: 0.0
    val cashTotal = trx.tunai ?: 0.0
    val cardTotal = trx.nonTunai ?: 0.0
    val change = trx.change ?: 0.0
    val user = trx.userId ?: ""
    
    val dpp = trx.dpp ?: 0.0
    val ppnRate = trx.ppnRate ?: 0.0
    val ppnPpn = trx.ppnAmount ?: 0.0
    val ppnTotalBayar = trx.totalBayar ?: (trx.total ?: 0.0)
    
    printReceipt(trx.noTrx, customerName, details, subTotal, discountTrx, grandTotal, cashTotal, cardTotal, change, user, isReprint = true, ppnDpp = dpp, ppnRate = ppnRate, ppnPpn = ppnPpn, ppnTotalBayar = ppnTotalBayar)
}

/**
 * The PPN parameters default to the current state, so a new sale can leave them out. A reprint
 * passes the values stored on the transaction.
 */
internal fun PenjualanViewModel.printReceipt(
    noTrx: String,
    customerNama: String,
    cartItems: List<JualDetailModel>,
    subtotal: Double,
    discAkhir: Double,
    grandTotal: Double,
    cash: Double,
    card: Double,
    kembali: Double,
    user: String,
    isReprint: Boolean,
    ppnDpp: Double = state.dpp,
    ppnRate: Double = state.ppnRate,
    ppnPpn: Double = state.ppnAmount,
    ppnTotalBayar: Double = state.totalBayar
) {
    val paperWidth = sessionManager.printerFormat
    val customerAddress = state.customerModel?.alamat
    // The due date comes from the loaded history entry with the same number. It is null for a sale
    // not in that list.
    val clickedTrx = state.historyList.find { it.noTrx == noTrx }
    val tempo = clickedTrx?.jTempo

    // Lines hold quantity and price per base unit; the receipt shows them per selling unit. For
    // example, qty 24 with konversi 12 and harga 1000 prints as qty 2 at 12000. The line subtotal
    // is unchanged.
    val mappedCartItems = cartItems.mapIndexed { index, item ->
        ReceiptItem(
            id = index + 1,
            kodeBarang = item.kodeBarang ?: "",
            namaBarang = item.namaBarang ?: "",
            qty = (item.qty ?: 0.0) / (item.konversi ?: 1.0),
            satuan = item.satuan ?: "",
            harga = (item.harga ?: 0.0) * (item.konversi ?: 1.0),
            subTotal = item.subTotal ?: 0.0,
            subDiscount = item.subDiscount ?: 0.0,
            lokasi = item.lokasi,
            bkp = item.bkp == 1,
            konversi = item.konversi ?: 1.0
        )
    }

    val subDiscountTotal = cartItems.sumOf { it.subDiscount ?: 0.0 }
    // Lines with bkp null or 0 count as non-BKP.
    val nonBkpTotal = cartItems.filter { (it.bkp ?: 0) == 0 }.sumOf { it.subTotal ?: 0.0 }
    val namaToko = sessionManager.storeName
    val alamatToko = sessionManager.storeAddress
    val kontakToko = sessionManager.storePhone
    val npwpToko = sessionManager.storeNpwp
    val dateStr = receiptService.getCurrentDateTimeStr()

    val receiptData = ReceiptData(
        printerFormat = paperWidth,
        noTrx = noTrx,
        customerNama = customerNama,
        customerAlamat = customerAddress,
        tempo = tempo,
        items = mappedCartItems,
        subTotal = subtotal,
        diskonTrx = discAkhir,
        subDiscountTotal = subDiscountTotal,
        nonBkpTotal = nonBkpTotal,
        dpp = ppnDpp,
        ppnRate = ppnRate,
        ppnPpn = ppnPpn,
        grandTotal = grandTotal,
        ppnTotalBayar = ppnTotalBayar,
        cashTotal = cash,
        cardTotal = card,
        change = kembali,
        user = user,
        isReprint = isReprint,
        namaToko = namaToko,
        alamatToko = alamatToko,
        kontakToko = kontakToko,
        npwpToko = npwpToko,
        dateStr = dateStr
    )

    receiptService.printReceipt(receiptData)
    // Only a reprint gets a success toast.
    if (isReprint) {
        notify("Mencetak ulang nota...", ToastLevel.Success)
    }
}

// =========================================================
// SAVE TRANSACTION (Numpang)
// =========================================================
internal fun PenjualanViewModel.savePendingTransaction(isPending: Boolean = true, shouldPrint: Boolean = true) {
    // An empty cart blocks both the pending path and the payment path.
    if (state.cartItems.isEmpty()) { notify("Keranjang masih kosong", ToastLevel.Warning); return }

    if (isPending) {
        // A pending save only opens the confirmation step. The save itself runs through
        // confirmPendingSave, without printing.
        openPendingSave()
    } else {
        if (!validatePayment()) return
        // When kembali is negative, the save stops and an underpaid confirmation is shown instead.
        if (state.kembali < 0.0) {
            state = state.copy(showUnderpaidConfirmation = true)
            return
        }
        executeSaveTransaction(isPending = false, shouldPrint = shouldPrint)
    }
}

internal fun PenjualanViewModel.confirmPendingSave() {
    executeSaveTransaction(isPending = true, shouldPrint = false)
}

// =========================================================
// SAVE TRANSACTION
// =========================================================
internal fun PenjualanViewModel.executeSaveTransaction(isPending: Boolean = false, shouldPrint: Boolean = true) {
    // isSaving is set before any values are read. Clearing it is left to the save routine.
    state = state.copy(isSaving = true)
    
    val trxId = state.noTrx
    val total = state.grandTotal
    val cashTotal = state.cashInput.toDoubleLocale()
    val cardTotal = state.cardInput.toDoubleLocale()
    val pointTotal = state.pointPayInput.toDoubleLocale()
    val totalBayar = cashTotal + cardTotal + pointTotal
    // Cash is stored as the part of the total not covered by card and points, floored at zero. For
    // example, total 100000, card 30000 and points 5000 with 100000 typed as cash store tunai
    // 65000, while bayar is 135000.
    val tunaiDb = (total - cardTotal - pointTotal).coerceAtLeast(0.0)

    // Calculate points
    val isNotUmum = state.customerKode != "000" && state.customerKode.isNotBlank() && (state.customerModel?.nonPoint ?: 0) != 1
    val poin = if (isNotUmum) {
        val pointKonversi = sessionManager.pointKonversi
        if (pointKonversi > 0) {
            // Only lines with pointEnabled 1 or null count. Points are the floor of their subtotal
            // divided by pointKonversi, so 125000 / 10000 gives 12. A pointKonversi of zero or
            // less gives 0.
            val totalForPoints = state.cartItems.filter { (it.pointEnabled ?: 1) == 1 }.sumOf { it.subTotal ?: 0.0 }
            Math.floor(totalForPoints / pointKonversi)
        } else 0.0
    } else 0.0

    val nowStr = DateTimeUtils.getCurrentDateTimeString()
    
    val jualHead = JualHeadModel(
        id = trxId,
        noTrx = trxId,
        tanggal = nowStr, 
        customer = state.customerKode,
        namaCustomer = state.customerNama,
        total = total,
        bayar = totalBayar,
        change = if (state.kembali > 0.0) state.kembali else 0.0,
        sisa = if (state.kembali < 0.0) -state.kembali else 0.0,
        lunas = state.kembali >= 0.0,
        tunai = tunaiDb,
        nonTunai = cardTotal,
        bank = state.selectedBank.ifBlank { null },
        pointPay = pointTotal,
        pointGet = poin,
        loss = 0.0,
        dpp = state.dpp,
        ppnRate = state.ppnRate,
        ppnAmount = state.ppnAmount,
        totalBayar = state.totalBayar,
        userId = sessionManager.userId
    )
    
    // Lines are numbered from 1 and keyed "trxId-n". Each is stamped with the head's timestamp, so
    // head and details share one time.
    val jualDetails = state.cartItems.mapIndexed { index, item ->
        item.copy(
            uniqueKey = "$trxId-${index + 1}",
            noTransaksi = trxId,
            tanggal = jualHead.tanggal,
            nomor = index + 1
        )
    }
    
    // The head and lines built above are handed, unchanged, to runSaveTransaction inside the
    // coroutine.
    scope.launch {
        this@executeSaveTransaction.runSaveTransaction(isPending, jualHead, jualDetails, isNotUmum, poin, pointTotal, shouldPrint, tunaiDb, cardTotal)
    }
}

internal fun PenjualanViewModel.resetTransaction() {
    newTransaction()
}

internal fun PenjualanViewModel.consumeToast() {
    state = state.copy(toastMessage = null)
}

internal fun PenjualanViewModel.clearUpgradeDialog() {
    state = state.copy(showUpgradeDialog = false, upgradeMessage = null)
}

// =========================================================
// LIFE-CYCLE
// =========================================================
internal fun PenjualanViewModel.clear() {
    // After cancellation, later scope.launch calls do not run their bodies.
    scope.cancel()
}

// =========================================================
// HELPERS
// =========================================================
internal fun PenjualanViewModel.notify(message: String, level: ToastLevel) {
    state = state.copy(
        toastMessage = message,
        toastLevel   = level,
    )
}

/**
 * A parsed value of 0.0 becomes 1.0, so "0" yields 1.0.
 */
internal fun PenjualanViewModel.parseNumber(value: String) = value.toDoubleLocale().takeIf { it != 0.0 } ?: 1.0

/**
 * The discount is a flat amount taken once, not per unit. For example, harga 5000, qty 3 and
 * discount 1000 give a subtotal of 14000. subHpp is hpp times qty, and null fields count as 0.
 */
internal fun JualDetailModel.recalculate(newTotalQty: Double): JualDetailModel {
    val h = harga ?: 0.0
    val d = discount ?: 0.0
    val hp = hpp ?: 0.0
    return copy(
        qty = newTotalQty,
        subHpp = hp * newTotalQty,
        subTotal = h * newTotalQty - d,
        discount = d,
    )
}

// =========================================================
// MULTI-HARGA / TIERED PRICING
// =========================================================

/**
 * Find the best price for a customer based on their tipeHarga.
 * Priority: customer-specific price → multi-price with lowest hargaGab → standard harga.
 */
internal fun PenjualanViewModel.getBestPriceForCustomer(
    barang: v_BarangModel,
    multiPrices: List<BarangMultiPriceModel>,
): Double {
    val tipeHarga = state.customerTipeHarga
    
    // A customer without a price type always gets the standard price.
    if (tipeHarga.isNullOrBlank()) return barang.harga ?: 0.0

    val db = DatabaseHelper.database
    // The customer type is looked up by name. A customer-specific price for this item wins only if
    // it is above zero.
    val customerType = kotlinx.coroutines.runBlocking { db.customerTypeDao().selectByNama(tipeHarga) }
    if (customerType != null) {
        val hargaCustomer = kotlinx.coroutines.runBlocking { db.barangHargaCustomerDao().selectByBarangAndType(barang.kode, customerType.nama) }
        if (hargaCustomer != null && hargaCustomer.harga > 0) {
            return hargaCustomer.harga
        }
    }

    if (multiPrices.isNotEmpty()) {
        // A null hargaGab counts as 0. If any tier lacks a price, the minimum is 0 and the
        // standard price is used.
        val lowestPrice = multiPrices.minOfOrNull { it.hargaGab ?: 0.0 } ?: 0.0
        if (lowestPrice > 0) return lowestPrice
    }

    // If no customer-specific or multi-price above zero applies, the standard price is returned,
    // and 0.0 when that is null too.
    return barang.harga ?: 0.0
}

/**
 * Load all price options for a product (standard + multi + customer-specific).
 * Returns list of (label, price) pairs for the price selector.
 */
internal fun PenjualanViewModel.loadHargaOptions(
    barang: v_BarangModel,
    multiPrices: List<BarangMultiPriceModel>,
): List<Pair<String, Double>> {
    val options = mutableListOf<Pair<String, Double>>()

    val standardPrice = barang.harga ?: 0.0
    if (standardPrice > 0) {
        options.add("Standard" to standardPrice)
    }

    for (mp in multiPrices) {
        val hargaVal = mp.hargaGab ?: 0.0
        if (hargaVal > 0 && mp.satuan != null) {
            val label = mp.satuan!!
            // A tier is skipped when its price is within 0.01 of an option already added.
            if (options.none { Math.abs(it.second - hargaVal) < 0.01 }) {
                options.add(label to hargaVal)
            }
        }
    }

    try {
        val db = DatabaseHelper.database
        // Customer-specific prices are labelled with their customerTypeId. One is skipped when the
        // label already exists or its price is within 0.01 of one already listed. A failure here
        // is ignored, leaving the standard and multi-price options.
        val hargaCustomerList = kotlinx.coroutines.runBlocking { db.barangHargaCustomerDao().selectByBarang(barang.kode) }
        hargaCustomerList.filter { it.harga > 0 }.forEach { hc ->
            val label = hc.customerTypeId
            if (options.none { it.first == label || Math.abs(it.second - hc.harga) < 0.01 }) {
                options.add(label to hc.harga)
            }
        }
    } catch (_: Exception) { }

    // Options are returned with the highest price first.
    return options.sortedByDescending { it.second }
}

/**
 * Reload pricing for all cart items based on current customer's tipeHarga.
 * Called when customer changes.
 */
internal suspend fun PenjualanViewModel.reloadCartPricing(tipeHarga: String) {
    try {
        // The loop works on a copy; state is replaced only when at least one line changes.
        val updatedCart = state.cartItems.toMutableList()
        var changed = false
        
        updatedCart.indices.forEach { i ->
            val item = updatedCart[i]
            // Lines without a code, or whose item is not found at the selected location, are left
            // unchanged.
            val kodeBarang = item.kodeBarang ?: return@forEach
            
            val barang = barangRepository.getVBarangByKodeAndLokasi(kodeBarang, state.selectedLokasi) ?: return@forEach
            val multiPrices = barangRepository.getMultiPriceByBarang(kodeBarang)
            val bestPrice = getBestPriceForCustomer(barang, multiPrices)
            
            val konversi = item.konversi ?: 1.0
            // bestPrice is per selling unit, so it is divided by konversi and rounded to two
            // decimals. For example, 12000 with konversi 12 and qty 24 gives harga 1000, 2 units,
            // and a subtotal of 24000 minus subDiscount.
            val newPricePerBaseUnit = bestPrice / konversi
            
            val oldPrice = item.harga ?: 0.0

            val unitQty = (item.qty ?: 0.0) / konversi
            val roundedHarga = round(newPricePerBaseUnit * 100.0) / 100.0
            val roundedSubTotal = round(((bestPrice * unitQty) - (item.subDiscount ?: 0.0)) * 100.0) / 100.0
            
            // A line is rewritten only when its price moves by more than 0.01.
            if (Math.abs(oldPrice - roundedHarga) > 0.01) {
                updatedCart[i] = item.copy(harga = roundedHarga, subTotal = roundedSubTotal)
                changed = true
            }
        }
        
        if (changed) {
            // The new cart and the info toast are applied together on the Main dispatcher.
            withContext(Dispatchers.Main) {
                state = state.copy(cartItems = updatedCart)
                notify("Harga disesuaikan dengan tipe pelanggan (${tipeHarga})", ToastLevel.Info)
            }
        }
    } catch (e: Exception) {
        // Errors are only printed, and the cart stays as it was.
        println("Error reloading cart pricing: ${e.message}")
    }
}
