package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Head of a sale (penjualan). `id` and `noTrx` carry the same transaction number. */
@Serializable
data class JualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val noRef: String? = null,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val total: Double? = 0.0,
    val bayar: Double? = 0.0,
    val change: Double? = 0.0,
    val sisa: Double? = 0.0,
    val lunas: Boolean? = true,
    val tunai: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val bank: String? = null,
    val pointPay: Double? = 0.0,
    val pointGet: Double? = 0.0,
    val loss: Double? = 0.0,
    val dpp: Double? = 0.0,
    val ppnRate: Double? = 0.0,
    val ppnAmount: Double? = 0.0,
    val totalBayar: Double? = null,
    val discAkhir: Double? = 0.0,
    val charge: Double? = 0.0,
    val jTempo: String? = null,
    val metodeBayar: String? = null,
    /** 1 = deleted (soft delete). */
    val isDeleted: Int = 0,
)
