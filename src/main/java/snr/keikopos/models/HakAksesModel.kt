/*
 * Declares one serializable access-rights record.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Holds a level's permissions as a single string; rowVersion starts at 0.
 */
@Serializable
data class HakAksesModel(
    val id: String = "",
    val level: String = "",
    val permissions: String = "",
    val rowVersion: Long = 0,
    val isDeleted: Boolean = false,
)
