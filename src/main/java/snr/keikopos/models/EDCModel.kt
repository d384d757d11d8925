package snr.keikopos.models

import kotlinx.serialization.Serializable

/** A card terminal (EDC) and its bank account. */
@Serializable
data class EDCModel(
    val noAccount: String = "",
    val bank: String? = null,
)
