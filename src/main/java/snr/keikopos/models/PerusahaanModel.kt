/*
 * Declares the serializable company profile record.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Only id and naPer are non-null strings; pkp and resetFaktur default to 0, and ppnVal defaults to
 * null.
 */
@Serializable
data class PerusahaanModel(
    val id: String = "",
    val naPer: String = "",
    val npwp: String? = null,
    val deskripsi: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Int = 0,
    val ppnVal: Double? = null,
    val resetFaktur: Int = 0,
    val tipeUsaha: String? = null,
)
