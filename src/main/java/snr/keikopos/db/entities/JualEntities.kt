package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Head of a sale (table jual_head), keyed by noTrx. */
@Serializable
data class JualHeadEntity(
    val noTrx: String = "",
    val id: String = "",
    val noRef: String? = null,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val total: Double = 0.0,
    val bayar: Double? = 0.0,
    val change: Double? = 0.0,
    val sisa: Double? = 0.0,
    /** 1 = paid in full. */
    val lunas: Int = 1,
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
    /** 1 = held sale (F10), stock not yet moved. */
    val isPending: Int = 0,
    val isDeleted: Int = 0,
    val isSync: Int = 0,
    val updatedAt: Long = 0L,
)

/** One line of a sale (table jual_detail). */
@Serializable
data class JualDetailEntity(
    val id: String = "",
    val noTrx: String = "",
    val nomor: Int = 0,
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
    val isDeleted: Int? = 0,
)

/** Audit row of the void log (table jual_void): a removed line, a price edit or an abandoned cart. */
@Serializable
data class JualVoidEntity(
    val id: String = "",
    /** REMOVE, EDIT_HARGA, ABANDON or VOID. */
    val tipe: String = "",
    val refId: String? = null,
    val nilai: Double? = 0.0,
    val nilaiAwal: Double? = null,
    val qtyHapus: Int? = null,
    val customer: String? = null,
    val disetujuiOleh: String? = null,
    val dieksekusiOleh: String? = null,
    val alasan: String? = null,
    val createdAt: String? = null,
    /** JSON list of AbandonedItem for an abandoned cart. */
    val snapshotData: String? = null,
)

/** A price or discount changed on a cart line (table diskon_override). */
@Serializable
data class DiskonOverrideEntity(
    val overrideId: String = "",
    val noTrx: String = "",
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val userId: String? = null,
    val hargaAsli: Double = 0.0,
    val hargaBaru: Double = 0.0,
    val diskonAsli: Double = 0.0,
    val diskonBaru: Double = 0.0,
    val selisih: Double = 0.0,
    val alasan: String? = null,
    val waktu: String? = null,
)

/** Autosaved draft of an unfinished transaction, one per jenis and user (table temp_transaksi). */
@Serializable
data class TempTransaksiEntity(
    val jenis: String = "",
    val userId: String = "",
    val noTrx: String = "",
    val headJson: String = "",
    val detailsJson: String = "",
    val extraJson: String? = null,
    val updatedAt: Long = 0L,
)
