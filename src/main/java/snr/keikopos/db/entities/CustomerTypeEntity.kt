/*
 * Serializable customer type holding a whole-number discount percent, a sort order and Int flags
 * for active, deleted and synced.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

@Serializable
data class CustomerTypeEntity(
    val id: String = "",
    val nama: String = "",
    val diskonPersen: Int = 0,
    val sortOrder: Int = 0,
    val active: Int = 1,
    val insertDate: Long = 0,
    val isDeleted: Int = 0,
    val isSync: Int = 0,
)
