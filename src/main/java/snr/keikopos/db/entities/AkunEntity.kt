package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** A chart-of-accounts row. */
@Serializable
data class AkunEntity(
    val kodeAkun: String = "",
    val nama: String = "",
    val headerId: Int = 0,
)
