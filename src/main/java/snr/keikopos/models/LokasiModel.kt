package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Branch / warehouse location. */
@Serializable
data class LokasiModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val alamat: String? = null,
)
