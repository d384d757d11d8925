package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Layout of the printed receipt. */
@Serializable
enum class ReceiptFormat { POS }

/** Everything a sales receipt prints. */
@Serializable
data class ReceiptData(
    val printerFormat: ReceiptFormat = ReceiptFormat.POS,
    val noTrx: String = "",
    val customerNama: String = "",
    val customerAlamat: String? = null,
    val tempo: String? = null,
    val items: List<ReceiptItem> = emptyList(),
    val subTotal: Double = 0.0,
    val diskonTrx: Double = 0.0,
    val subDiscountTotal: Double = 0.0,
    val nonBkpTotal: Double = 0.0,
    val dpp: Double = 0.0,
    val ppnRate: Double = 0.0,
    val ppnPpn: Double = 0.0,
    val grandTotal: Double = 0.0,
    val ppnTotalBayar: Double = 0.0,
    val cashTotal: Double = 0.0,
    val cardTotal: Double = 0.0,
    val change: Double = 0.0,
    val user: String = "",
    val isReprint: Boolean = false,
    val namaToko: String = "",
    val alamatToko: String = "",
    val kontakToko: String = "",
    val npwpToko: String = "",
    val dateStr: String = "",
)

/** One receipt line, in the sold unit (qty and harga already converted from base units). */
@Serializable
data class ReceiptItem(
    val id: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val qty: Double = 0.0,
    val satuan: String = "",
    val harga: Double = 0.0,
    val subTotal: Double = 0.0,
    val subDiscount: Double = 0.0,
    val lokasi: String? = null,
    val bkp: Boolean = false,
    val konversi: Double = 1.0,
)
