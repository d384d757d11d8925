package snr.keikopos.models

import kotlinx.serialization.Serializable

/** What the void dialog shows before a sale or a draft cart is voided. */
@Serializable
data class VoidPreviewData(
    val noTrx: String = "",
    val total: Double = 0.0,
    val totalItem: Int = 0,
    val namaCustomer: String? = null,
    /** "VOID" for a saved sale, otherwise a draft cart. */
    val voidType: String = "VOID",
)

/** One line of an abandoned cart, kept as JSON in the void log. */
@Serializable
data class AbandonedItem(
    val kode: String = "",
    val nama: String = "",
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val subTotal: Double = 0.0,
)
