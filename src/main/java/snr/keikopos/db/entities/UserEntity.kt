/*
 * A user account row: login name and password, access level, row version, soft-delete flag and
 * dirty marker.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

@Serializable
data class UserEntity(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Boolean = false,
    val isDirty: Int = 0,
    val iD_Cabang: Int = 0,
)
