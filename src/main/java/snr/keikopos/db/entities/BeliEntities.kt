package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Head of a purchase (table beli_head), keyed by noTrx. */
@Serializable
data class BeliHeadEntity(
    val noTrx: String = "",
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
    val canceled: Int = 0,
    val dpp: Double? = 0.0,
    val ppnRate: Double? = 0.0,
    val ppnAmount: Double? = 0.0,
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
    val isDeleted: Int = 0,
    val isSync: Int = 0,
    val updatedAt: Long = 0L,
)

/** One line of a purchase (table beli_detail). */
@Serializable
data class BeliDetailEntity(
    val id: String = "",
    val noTrx: String = "",
    val idx: Int? = null,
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

/** Supplier down payment (table uang_muka_supplier), used up by later purchases. */
@Serializable
data class UangMukaSupplierEntity(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val supplier: String = "",
    val namaSupplier: String? = null,
    val nominal: Double = 0.0,
    val sisa: Double = 0.0,
    val sudahDigunakan: Double = 0.0,
    val metodeBayar: String? = null,
    val keterangan: String? = null,
    /** noTrx of the last purchase that used it. */
    val noTrxPembelian: String? = null,
    val isLunas: Boolean = false,
    val isDeleted: Int = 0,
    val updatedAt: Long = 0L,
)

/** Payment of a supplier debt (table hutang). */
@Serializable
data class HutangEntity(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val noBeli: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val bayar: Double? = 0.0,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)

/** Payment received on a customer receivable (table piutang). */
@Serializable
data class PiutangEntity(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val noJual: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val bayar: Double? = 0.0,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
)

/** OCR code learnt for an item of a supplier's invoice (table ocr_resolver). */
@Serializable
data class OcrResolverEntity(
    val id: String = "",
    val ocrKode: String = "",
    val kodeBarang: String = "",
    val supplier: String = "",
    val updatedAt: Long = 0L,
)

/** Giro cheque (table bilyet_giro). tipe MASUK/KELUAR, status BEREDAR/JATUH_TEMPO/CAIR/TOLAK. */
@Serializable
data class BilyetGiroEntity(
    val id: String = "",
    val noBG: String = "",
    val tanggal: String = "",
    val jatuhTempo: String = "",
    val nilai: Double = 0.0,
    val bank: String = "",
    val status: String = "BEREDAR",
    val tipe: String = "KELUAR",
    val sumber: String = "",
    val transaksiId: String? = null,
    val keterangan: String? = null,
    val createdBy: String? = null,
    val updatedAt: Long = 0L,
)

/** Expedition company (table expedisi). */
@Serializable
data class ExpedisiEntity(
    val id: String = "EXP-" + java.util.UUID.randomUUID().toString(),
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val bank: String? = null,
    val noRekening: String? = null,
    val namaRekening: String? = null,
    val keterangan: String? = null,
    val isDeleted: Int = 0,
)

/** Payment of an expedition's debt (table hutang_expedisi). */
@Serializable
data class HutangExpedisiEntity(
    val id: String = "",
    val expedisiId: String = "",
    val tanggal: String = "",
    val jumlah: Double = 0.0,
    /** TUNAI, TRANSFER or BG. */
    val metode: String = "TUNAI",
    val noRef: String? = null,
    val keterangan: String? = null,
)
