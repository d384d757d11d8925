package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Head of a sales return (table retur_jual_head), keyed by noTrx. */
@Serializable
data class ReturJualHeadEntity(
    val noTrx: String = "",
    val id: String = "",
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
    val isDeleted: Int = 0,
    val isSync: Int = 0,
)

/** One line of a sales return (table retur_jual_detail). */
@Serializable
data class ReturJualDetailEntity(
    val id: String = "",
    val noTrx: String = "",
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

/** Head of a purchase return (table retur_beli_head), keyed by noTrx. */
@Serializable
data class ReturBeliHeadEntity(
    val noTrx: String = "",
    val id: String = "",
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val nominal: Double? = 0.0,
    val dpp: Double? = 0.0,
    val ppnRate: Double? = 0.0,
    val ppn: Double? = 0.0,
    val grandTotal: Double? = 0.0,
    val cash: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val bank: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val isSync: Int = 0,
)

/** One line of a purchase return (table retur_beli_detail). */
@Serializable
data class ReturBeliDetailEntity(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val nourut: Int? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = 0.0,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = 1.0,
    val harga: Double? = 0.0,
    val hppExPpn: Double? = 0.0,
    val total: Double? = 0.0,
    val lokasi: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val bkp: Int? = 0,
    val noBatch: String? = null,
    val tglExpired: String? = null,
)
