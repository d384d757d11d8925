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
    nama: String,
    porsi: Double = 1.0,
    lokasi: String? = null,
    onSaved: () -> Unit = {}
): Boolean {
    // Subtotal and taxes come from this segment's items only, so each split is taxed on its own
    // share, not the whole bill.
    // porsi < 1: an even split, where each person takes that share of every line.
    val sub = items.sumOf { it.harga * it.qty } * porsi
    val splitTax = taxConfig.value.hitung(sub)
    // The amount paid is always recorded as cash: the segment's own grandTotal (the dialog's
    // per-item total leaves the taxes out).
    val result = RestoOrderAction.saveOrder(
        cartItems = items,
        meja = selectedMeja.value,
        tipeOrder = "SPLIT",
        namaPelayan = namaPelayan.value,
        subtotal = sub,
        pajakDaerah = splitTax.pajakDaerah,
        service = splitTax.service,
        ppn = splitTax.ppn,
        grandTotal = splitTax.grandTotal,
        metodeBayar = "tunai",
        jumlahBayar = splitTax.grandTotal,
        cashAmount = splitTax.grandTotal,
        porsi = porsi,
        lokasi = lokasi
    )
    result.onSuccess { (noTransaksi, displayWarnings) ->
        // Runs before the snackbar, which suspends until it is dismissed.
        onSaved()
        if (displayWarnings.isEmpty()) {
            snackbarHostState.showSnackbar("$nama bayar Rp ${formatCurrency(splitTax.grandTotal)} — $noTransaksi")
        } else {
            // Low-stock warnings replace the success message, so the transaction number is not
            // shown then.
            snackbarHostState.showSnackbar("Stok minim: ${displayWarnings.joinToString("; ")}")
        }
    }.onFailure {
        // A failure with no message shows "Gagal: null".
        snackbarHostState.showSnackbar("Gagal: ${it.message}")
    }
    return result.isSuccess
}
