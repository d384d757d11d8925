package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Stock of one item at one location; nama and satuan are read from barang. */
@Serializable
data class StockEntity(
    val id: String = "",
    val kode: String? = null,
    val nama: String? = null,
    val satuan: String? = null,
    val lokasi: String? = null,
    val stok: Double = 0.0,
    val used: Double = 0.0,
    val isDeleted: Int = 0,
    val updatedAt: Long = 0,
)
