/*
 * Serializable row of one item variant, with up to three attribute and value pairs and its own
 * barcode, stock, cost and optional price.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/**
 * StockDao.syncFromVariants sums the stok of barang_varian rows with isDeleted = 0 to set the
 * item's stock.
 */
@Serializable
data class BarangVarianEntity(
    val id: String = "",
    val kodeBarang: String = "",
    val barcode: String? = null,
    val atribut1: String? = null,
    val nilai1: String? = null,
    val atribut2: String? = null,
    val nilai2: String? = null,
    val atribut3: String? = null,
    val nilai3: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val harga: Double? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)
