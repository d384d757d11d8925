package snr.keikopos.models

import kotlinx.serialization.Serializable

/** A chart-of-accounts header (under a group). */
@Serializable
data class HeaderModel(
    val id: Int = 0,
    val groupId: Int = 0,
    val kode: String = "",
    val nama: String = "",
)
