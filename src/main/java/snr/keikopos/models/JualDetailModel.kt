package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * One line of a sale. `qty` and `harga` are per base unit (`satuanDasar`); `konversi` is the size
 * of the sold unit `satuan` in base units.
 */
@Serializable
data class JualDetailModel(
    val uniqueKey: String = "",
    val noTransaksi: String? = null,
    val nomor: Int? = null,
    val tanggal: String? = null,
    val jenis: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = 0.0,
    val harga: Double? = 0.0,
    val discount: Double? = 0.0,
    val qty: Double? = 0.0,
    val satuan: String? = null,
    val subHpp: Double? = 0.0,
    val subTotal: Double? = 0.0,
    val subDiscount: Double? = 0.0,
    val bkp: Int? = 0,
    val pointEnabled: Int? = 1,
    val satuanDasar: String? = null,
    val konversi: Double? = 1.0,
    val lokasi: String? = null,
    val varianId: String? = null,
    val varianNilai1: String? = null,
    val noBatchPermanen: String? = null,
    val unitId: String? = null,
)

/** A held (pending) sale loaded back: its head and lines. */
@Serializable
data class JualTransactionModel(
    val head: JualHeadModel? = null,
    val details: List<JualDetailModel>? = null,
)
