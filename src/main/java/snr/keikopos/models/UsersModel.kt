/*
 * A serializable user record holding the login name, password and an optional level, with a row
 * version and a soft-delete flag.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

@Serializable
data class UsersModel(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Boolean = false,
)
