package snr.keikopos.feature.transaksi.pembelian

import kotlinx.serialization.Serializable

/**
 * Serialized through kotlinx.serialization, so renaming or removing a property changes the encoded
 * form and can break decoding of data written earlier; nullable fields stay null when unset.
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
