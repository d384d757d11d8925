package snr.keikopos.models

import kotlinx.serialization.Serializable

/** A device bound to a terminal ID (device limit of the plan). */
@Serializable
data class BoundedDeviceModel(
    val id: String = "",
    val deviceId: String = "",
    val terminalId: String = "",
    val platform: String? = null,
    val hardwareId: String? = null,
    val isActive: Boolean = true,
    val lastSeenAt: Long = 0,
    val updatedAt: Long = 0,
    val isDeleted: Boolean = false,
)
