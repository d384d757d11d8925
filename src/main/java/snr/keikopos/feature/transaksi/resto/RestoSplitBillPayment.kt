package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.formatCurrency

/** Simpan pesanan satu segmen split bill dan tampilkan hasilnya di snackbar. */
internal suspend fun restoSplitBillPayment(
    items: List<CartItem>,
    total: Double,
    taxConfig: MutableState<RestoTaxConfig>,
    selectedMeja: MutableState<MejaEntity?>,
    namaPelayan: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    nama: String
) {
    // Subtotal and taxes come from this segment's items only, so each split is taxed on its own
    // share, not the whole bill.
    val sub = items.sumOf { it.harga * it.qty }
    val splitTax = taxConfig.value.hitung(sub)
    // The amount paid is always recorded as cash, and uangTerima is the caller's total, which can
    // differ from the recomputed grandTotal.
    val result = RestoOrderAction.saveOrder(
        cart = items,
        meja = selectedMeja.value,
        tipeOrder = "SPLIT",
        namaPelayan = namaPelayan.value,
        subtotal = sub,
        pajakDaerah = splitTax.pajakDaerah,
        serviceCharge = splitTax.service,
        ppn = splitTax.ppn,
        grandTotal = splitTax.grandTotal,
        metodeBayar = "tunai",
        uangTerima = total
    )
    result.onSuccess { (noTransaksi, displayWarnings) ->
        if (displayWarnings.isEmpty()) {
            snackbarHostState.showSnackbar("$nama bayar Rp ${formatCurrency(total)} — $noTransaksi")
        } else {
            // Low-stock warnings replace the success message, so the transaction number is not
            // shown then.
            snackbarHostState.showSnackbar("Stok minim: ${displayWarnings.joinToString("; ")}")
        }
    }.onFailure {
        // A failure with no message shows "Gagal: null".
        snackbarHostState.showSnackbar("Gagal: ${it.message}")
    }
}
