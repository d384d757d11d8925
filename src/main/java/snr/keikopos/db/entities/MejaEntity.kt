package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** A restaurant table. */
@Serializable
data class MejaEntity(
    val id: String = "",
    val nomor: String = "",
    val nama: String? = null,
    val kapasitas: Int = 0,
    val lokasi: String? = null,
    val status: String = "KOSONG",
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
)
