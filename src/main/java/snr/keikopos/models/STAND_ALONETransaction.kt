package snr.keikopos.models

import kotlinx.serialization.Serializable

/** A transaction waiting to be sent to the server; status Pending, Failed or Synced. */
@Serializable
data class STAND_ALONETransaction(
    val id: String = "",
    val backendId: String? = null,
    val jsonReceipt: String = "",
    val status: String = "Pending",
    val errorMessage: String? = null,
    val attempts: Int = 0,
    val type: String = "",
)
