package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** One serial unit of an item (status TERSEDIA, WIP, TERJUAL, HABIS). */
@Serializable
data class BarangUnitEntity(
    val id: String = "",
    val kodeBarang: String = "",
    val barcode: String? = null,
    val nama: String? = null,
    val stok: Double = 0.0,
    val hpp: Double? = null,
    val harga: Double? = null,
    val lokasi: String? = null,
    val status: String = "TERSEDIA",
    val rekananWip: String? = null,
    val kodeProduksi: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSync: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
    val stokMin: Double = 0.0,
    val updatedAtMs: Long = 0,
)
