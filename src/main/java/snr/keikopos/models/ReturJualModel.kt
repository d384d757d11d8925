package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Head of a sales return (retur penjualan). */
@Serializable
data class ReturJualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val noJual: String? = null,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val nominal: Double? = 0.0,
    val dpp: Double? = 0.0,
    val ppnRate: Double? = 0.0,
    val ppn: Double? = 0.0,
    val cash: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val bank: String? = null,
    val caraPengembalian: String? = null,
    val bySupervisor: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false,
)

/** One line of a sales return. `qty` and `harga` are per base unit. */
@Serializable
data class ReturJualModel(
    val id: String = "",
    val noTrx: String? = null,
    val tanggal: String? = null,
    val nourut: Int? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = 0.0,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = 1.0,
    val harga: Double? = 0.0,
    val hpp: Double? = 0.0,
    val subHarga: Double? = 0.0,
    val lokasi: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val bkp: Int? = 0,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val remark: String? = null,
)
