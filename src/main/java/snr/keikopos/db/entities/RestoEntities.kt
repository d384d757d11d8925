package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Open cart line of a restaurant table (table resto_cart). */
@Serializable
data class RestoCartEntity(
    val id: String = "",
    val mejaId: String = "",
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val harga: Double = 0.0,
    val qty: Int = 1,
    val catatan: String = "",
    /** 1 = already sent to the kitchen printer. */
    val sentToKitchen: Int = 0,
)

/** Restaurant data of a saved sale (table order_restoran). */
@Serializable
data class OrderRestoranEntity(
    val id: String = "",
    val noTrx: String = "",
    val tipeOrder: String = "",
    val noMeja: String? = null,
    val namaPelayan: String? = null,
    val status: String = "",
    val timestamp: String = "",
)

/** Kitchen note of one sale line (table order_item_note); itemIndex is the 1-based line number. */
@Serializable
data class OrderItemNoteEntity(
    val id: String = "",
    val parentTrxId: String = "",
    val itemIndex: Int = 0,
    val catatan: String = "",
)

/** Menu picture of an item (table barang_restoran), keyed by kodeBarang. */
data class BarangRestoranEntity(
    val id: String = "",
    val kodeBarang: String = "",
    val gambarBlob: ByteArray? = null,
)

/** Table reservation (table reservasi). status DIPROSES, DIKONFIRMASI, CHECK_IN, SELESAI, DIBATALKAN. */
@Serializable
data class ReservasiEntity(
    val id: String = "",
    val nama: String = "",
    val noHp: String = "",
    val tanggal: String = "",
    val jam: String = "",
    val jumlahOrang: Int = 1,
    val noMeja: String = "",
    val keterangan: String = "",
    val status: String = "DIPROSES",
)
