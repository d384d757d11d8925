package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** The tenant's company profile (one row). */
@Serializable
data class PerusahaanEntity(
    val id: String = "",
    val naPer: String = "",
    val npwp: String? = null,
    val deskripsi: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Int = 0,
    val ppnVal: Double = 0.0,
    val point: Double = 0.0,
    val resetFaktur: Int = 0,
    val tipeUsaha: String? = null,
)
