package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** An access level; [permissions] lists its HakAksesKeys, comma-separated. */
@Serializable
data class HakAksesEntity(
    val id: String = "",
    val level: String = "",
    val permissions: String = "",
    val rowVersion: Long = 0,
    val isDeleted: Boolean = false,
)

/** The keys named in a permissions text (comma-separated; a JSON array also reads). */
fun parsePermissions(permissions: String?): Set<String> =
    permissions.orEmpty().split(',', ';', '|', '[', ']', '"', ' ', '\n', '\t')
        .map { it.trim() }.filter { it.isNotEmpty() }.toSet()

fun HakAksesEntity.hasPermission(key: String): Boolean = !isDeleted && key in parsePermissions(permissions)
