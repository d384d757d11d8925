/*
 * Completes a paid order. It saves the order through RestoOrderAction.saveOrder, tries to print
 * the customer bill, sets the affected table statuses to KOSONG, empties the affected carts, and
 * reports the outcome in a snackbar. A gabung order is saved with no single meja and the type
 * GABUNG; any other order uses the selected meja and the current order type. A failed save shows
 * the error and returns before any printing, table or cart change.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.ToastLevel

internal suspend fun submitRestoOrder(
    isGabung: Boolean,
    currentItems: List<CartItem>,
    subForPayment: Double,
    pdForPayment: Double,
    svcForPayment: Double,
    ppnForPayment: Double,
    totalForPayment: Double,
    discAkhir: Double,
    metodeBayar: String,
    jumlahBayar: Double,
    bank: String,
    noKartu: String,
    cashAmt: Double,
    cardAmt: Double,
    selectedMeja: MutableState<MejaEntity?>,
    tipeOrder: MutableState<String>,
    namaPelayan: MutableState<String>,
    customerKode: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    tax: TaxResult,
    mejaDao: MejaDao,
    snackbarLevel: MutableState<ToastLevel>,
    sessionManager: SessionManager,
    customerNama: MutableState<String>,
    pendingGabungSelectedIds: MutableState<Set<String>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    pendingGabungItems: MutableState<List<CartItem>>,
    currentMejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    billPrinted: MutableState<Boolean>
) {
    val meja = if (!isGabung) selectedMeja.value else null
    val tipe = if (isGabung) "GABUNG" else tipeOrder.value
    // A blank customer code becomes null, so saveOrder receives no customer.
    val customerKodeValue = customerKode.value.ifBlank { null }

    val orderResult = RestoOrderAction.saveOrder(
        cartItems = currentItems,
        meja = meja,
        tipeOrder = tipe,
        namaPelayan = namaPelayan.value,
        subtotal = subForPayment,
        pajakDaerah = pdForPayment,
        service = svcForPayment,
        ppn = ppnForPayment,
        grandTotal = totalForPayment - discAkhir,
        metodeBayar = metodeBayar,
        jumlahBayar = jumlahBayar,
        bank = bank,
        noKartu = noKartu,
        customer = customerKodeValue,
        discAkhir = discAkhir,
        cashAmount = cashAmt,
        cardAmount = cardAmt,
        lokasi = sessionManager.lokasi.ifBlank { null }
    )
    val error = orderResult.exceptionOrNull()
    if (error != null) {
        snackbarHostState.showSnackbar("Gagal simpan: ${error.message}")
        return
    }
    // getOrThrow cannot throw at this point, because the failure case has already returned. The
    // result holds the transaction number and any stock warnings.
    val (noTrx, warnings) = orderResult.getOrThrow()
    // Cetak Bill Customer
    try {
        // Print failures are swallowed, so the saved order still gets its table and cart updates.
        printRestoBill(
            sessionManager = sessionManager,
            customerName = customerNama, items = currentItems,
            tax = tax, isDpPayment = false
        )
    } catch (_: Exception) {}
    // Set meja status to KOSONG after payment
    if (meja != null) {
        mejaDao.updateStatus(meja.id, "KOSONG")
    }
    if (isGabung) {
        // Every merged table's cart is emptied (and stored) and the table freed.
        pendingGabungSelectedIds.value.forEach { mejaId ->
            updateCart(cartPerMeja, mejaId, scope, restoCartDao, emptyList())
            mejaDao.updateStatus(mejaId, "KOSONG")
        }
        // The pending merge state is cleared only after the loop has read every selected id.
        pendingGabungItems.value = emptyList()
        pendingGabungSelectedIds.value = emptySet()
    } else {
        // For a non-merged order only the current table's cart is emptied, even when no meja was
        // selected.
        updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, emptyList())
    }
    // This is reset after every successful save, whether or not printing succeeded.
    billPrinted.value = false
    // The message comes last: showSnackbar suspends until it is dismissed, and the table and
    // cart must not wait for that.
    // Stock warnings do not block the sale; only the first is shown, and the level is left
    // unchanged.
    if (warnings.isEmpty()) {
        snackbarLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("Pembayaran berhasil — $noTrx")
    } else {
        snackbarHostState.showSnackbar("Order tersimpan. Stok minim: ${warnings.first()}")
    }
}
