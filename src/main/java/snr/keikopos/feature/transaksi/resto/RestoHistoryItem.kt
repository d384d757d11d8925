package snr.keikopos.feature.transaksi.resto

/** Satu baris riwayat order F&B. */
data class RestoHistoryItem(
    val noTrx: String,
    val tanggal: String,
    val total: Double,
    val metodeBayar: String,
    val isLunas: Boolean,
    val noMeja: String?,
    val tipeOrder: String,
    val namaPelayan: String
)
