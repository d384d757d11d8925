package snr.keikopos.models

import kotlinx.serialization.Serializable

/** A chart-of-accounts group; categoryId 1 holds the cash and bank headers. */
@Serializable
data class GroupModel(
    val id: Int = 0,
    val categoryId: Int = 0,
    val nama: String = "",
)
