package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Which account a program function posts to. */
@Serializable
data class ConnectedAccountEntity(
    val id: String = "",
    val functionCode: String = "",
    val kodeAkun: String = "",
    val keterangan: String = "",
)
