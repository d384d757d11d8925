package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * A selling unit of an item: [qty] base units per [satuan], [harga] per base unit and
 * [hargaGab] for the whole unit. [barcode] scans straight to this unit.
 */
@Serializable
data class BarangMultiPriceModel(
    val id: String = "",
    val kode: String = "",
    val barcode: String? = null,
    val satuan: String? = null,
    val qty: Double = 1.0,
    val harga: Double? = null,
    val hargaGab: Double? = null,
    val postdate: String? = null,
)
