package snr.keikopos.feature.transaksi.resto

/** Satu item pada detail riwayat order F&B. */
data class HistoryDetailItem(
    val namaBarang: String,
    val qty: Double,
    val harga: Double,
    val subTotal: Double
)
