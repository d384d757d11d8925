package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Price of an item for one customer type. */
@Serializable
data class BarangHargaCustomerEntity(
    val id: String = "",
    val kodeBarang: String = "",
    val customerTypeId: String = "",
    val harga: Double = 0.0,
    val insertDate: Long = 0,
)
