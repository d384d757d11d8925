package snr.keikopos.feature.transaksi.resto

/**
 * Data class, so equals, hashCode and copy use all six fields, including the mutable qty.
 */
data class CartItem(
    val kodeBarang: String,
    val namaBarang: String,
    val harga: Double,
    var qty: Int = 1,
    val catatan: String = "",
    val sentToKitchen: Int = 0
)
