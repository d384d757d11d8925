package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Prepaid PPOB product of the local price list (table mopul_pricelist). */
@Serializable
data class MoPulPriceListEntity(
    val kode: String = "",
    val tipe: String? = null,
    val operator: String? = null,
    val nominal: String? = null,
    val keterangan: String? = null,
    val harga: Double = 0.0,
    val hpp: Double = 0.0,
    val status: String? = null,
)

/** Postpaid PPOB product of the local price list (table mopul_pricelist_postpaid). */
@Serializable
data class MopulPricelistPostpaidEntity(
    val id: String = "",
    val code: String = "",
    val nama: String? = null,
    /** Lower-case product type, e.g. pln, pdam, pbb, finance, internet, tv. */
    val type: String? = null,
    val fee: Double? = 0.0,
    val komisi: Double? = 0.0,
    val status: String? = null,
)

/** Local history of prepaid purchases (table mopul_prepaid), keyed by refId. */
@Serializable
data class MopulPrepaidEntity(
    val refId: String = "",
    val tujuan: String? = null,
    val code: String? = null,
    val payTipe: String = "",
    val price: Double? = 0.0,
    val sn: String? = null,
    val rc: String? = null,
    val message: String? = null,
    val status: String? = null,
    val tgl: String? = null,
)

/** Local history of postpaid bills (table mopul_postpaid). */
@Serializable
data class MopulPostpaidEntity(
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
