/*
 * Serializable record linking an id to one kodeBarang.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

@Serializable
data class BarangFarmasiEntity(
    val id: String = "",
    val kodeBarang: String = "",
)
