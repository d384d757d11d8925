package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Stock of one batch (APOTEK); tglExp is YYYY-MM-DD. */
@Serializable
data class BatchStockEntity(
    val id: String = "",
    val kodeBarang: String = "",
    val noBatch: String = "",
    val lokasi: String = "",
    val tglExp: String? = null,
    val stok: Double = 0.0,
    val margin: Double = 0.0,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)
