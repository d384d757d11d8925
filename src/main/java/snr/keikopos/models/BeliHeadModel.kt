package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Head of a purchase (pembelian). `id` and `noTrx` carry the same transaction number. */
@Serializable
data class BeliHeadModel(
    val noTrx: String? = null,
    val id: String = "",
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val tanggal: String? = null,
    val jTempo: String? = null,
    val total: Double? = 0.0,
    val discount: Double? = 0.0,
    val discAkhir: Double? = 0.0,
    val tunai: Double? = 0.0,
    val nonTunai: Double? = 0.0,
    val kredit: Double? = 0.0,
    val bank: String? = null,
    val sisa: Double? = 0.0,
    val hutang: Double? = 0.0,
    /** True when the purchase is fully paid. */
    val canceled: Boolean? = false,
    val dpp: Double? = 0.0,
    val ppnRate: Double? = 0.0,
    val ppn: Double? = 0.0,
    val totalBayar: Double? = 0.0,
    val noDo: String? = null,
    val po: String? = null,
    val inisialKasir: String? = null,
    val biayaPerolehan: Double? = 0.0,
    val biayaPerolehanHutang: Double? = 0.0,
    val tipeBiayaPerolehan: String? = null,
    val idEkspedisi: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = null,
    val isDeleted: Boolean = false,
    /** 0 = not yet sent to the server. */
    val isSync: Int = 0,
    /** Id of the local row when this head came from a list that may hold server rows. */
    val localId: String? = null,
)
