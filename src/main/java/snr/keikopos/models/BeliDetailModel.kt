package snr.keikopos.models

import kotlinx.serialization.Serializable

/** One line of a purchase. `qty` and `hpp` are per base unit; `satuan2`/`konversi` is the bought unit. */
@Serializable
data class BeliDetailModel(
    val id: String = "",
    val idx: Int? = null,
    val noTrx: String? = null,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = 0.0,
    val qty: Double? = 0.0,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = 1.0,
    val subTotal: Double? = 0.0,
    val subDiscount: Double? = 0.0,
    val bkp: Int? = 0,
    val lokasi: String? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val biayaPerolehan: Double? = 0.0,
    val keterangan: String? = null,
)
