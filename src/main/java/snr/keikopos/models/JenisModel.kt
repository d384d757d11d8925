package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Item category. */
@Serializable
data class JenisModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val keterangan: String? = null,
    val created: String? = null,
    val updated: String? = null,
)
