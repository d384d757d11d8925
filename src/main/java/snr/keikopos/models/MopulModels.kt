package snr.keikopos.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One prepaid PPOB product of the local price list. */
@Serializable
data class MoPulPricelistModel(
    val kode: String = "",
    val tipe: String = "",
    val operator: String = "",
    val nominal: String = "",
    val keterangan: String = "",
    val harga: Double = 0.0,
    val hpp: Double = 0.0,
)

/** One prepaid PPOB purchase (local history). */
@Serializable
data class MopulPrepaidModel(
    val refId: String? = null,
    val tujuan: String? = null,
    val code: String? = null,
    val payTipe: String = "",
    val price: Double? = 0.0,
    val sn: String? = null,
    val rc: String? = null,
    val message: String? = null,
    /** "success", "pending" or "failed". */
    val status: String? = null,
    val tgl: String? = null,
)

/** One postpaid PPOB bill: the inquiry result, then its payment (local history). */
@Serializable
data class MopulPostpaidModel(
    val id: String = "",
    val trId: String? = null,
    val code: String? = null,
    val hp: String? = null,
    val trName: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
    val denda: Double? = null,
    val fee: Double? = null,
    val price: Double? = null,
    val sellingPrice: Double? = null,
    val refId: String? = null,
    val rc: String? = null,
    val message: String? = null,
    val sn: String? = null,
    val noref: String? = null,
    val status: String? = null,
    val tgl: String? = null,
)

/** Answer of the PPOB host to a postpaid inquiry, payment or status check. */
@Serializable
data class MopulPostpaidResponse(
    val rc: String? = null,
    val message: String? = null,
    @SerialName("tr_id") val tr_id: String? = null,
    @SerialName("tr_name") val tr_name: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
    val price: Double? = null,
    @SerialName("selling_price") val sellingPrice: Double? = null,
    val sn: String? = null,
    val noref: String? = null,
    @SerialName("ref_id") val refId: String? = null,
)
