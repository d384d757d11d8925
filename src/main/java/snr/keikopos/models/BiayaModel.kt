package snr.keikopos.models

import kotlinx.serialization.Serializable

/** An operating-cost account. */
@Serializable
data class BiayaModel(
    val kode: String = "",
    val nama: String? = null,
)
