package snr.keikopos.feature.transaksi.resto

/** Slot order tanpa meja (Take Away / Delivery); id dipakai sebagai kunci keranjang. */
data class OrderSlot(
    val id: String,
    val tipe: String,
    val label: String
)
