package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Item master row (table barang). */
@Serializable
data class BarangEntity(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val barcode: String? = null,
    val tipeProduk: String? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val disc: Double? = null,
    val gambarPath: String? = null,
    val insertDate: String? = null,
    val updDate: String? = null,
    val updBy: String? = null,
    val isDeleted: Int = 0,
)
