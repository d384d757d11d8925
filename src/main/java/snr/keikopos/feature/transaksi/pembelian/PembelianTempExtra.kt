/*
 * Defines the serializable state of a purchase draft: header inputs such as supplier, location,
 * tax type, due days, payment and BG details, plus one flat list of unit snapshots that link back
 * to cart rows by index.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.serialization.Serializable

/**
 * Serialization uses property names as keys and no property has a default, so renaming, adding or
 * removing one makes previously encoded drafts fail to decode; units serialize only because
 * PembelianUnitSnapshot carries its own annotation.
 */
@Serializable
data class PembelianTempExtra(
    val supplier: String,
    val namaSupplier: String,
    val selectedLokasi: String,
    val inputNoDo: String,
    val inputKodeProduksi: String,
    val inputBiayaPerolehan: Double,
    val inputBiayaPerolehanHutang: Double,
    val inputTipePpn: String,
    val inputJatuhTempoDays: Int,
    val metodeBayar: String?,
    val noBG: String?,
    val tglBG: String?,
    val jatuhTempoBG: String?,
    val bankBG: String?,
    val selectedExpedisiId: String?,
    val selectedUangMukaIds: List<String>,
    val units: List<PembelianUnitSnapshot>
)

/** One serial unit of a cart line ([idx] = cart row) as kept in the draft snapshot. */
@Serializable
data class PembelianUnitSnapshot(
    val idx: Int,
    val id: String,
    val kodeBarang: String,
    val barcode: String?,
    val nama: String?,
    val stok: Double,
    val hpp: Double?,
    val harga: Double?,
    val lokasi: String?,
    val status: String,
    val rekananWip: String?,
    val kodeProduksi: String?,
    val created: String?,
    val modified: String?,
    val rowVersion: Long,
    val isDeleted: Int,
    val isSynced: Int,
    val serverId: String?,
    val syncError: String?,
)
