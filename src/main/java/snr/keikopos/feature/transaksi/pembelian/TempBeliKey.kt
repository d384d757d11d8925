/*
 * Gathers the purchase cart, head, units and payment inputs into one value, which as a data class
 * compares field by field.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

internal data class TempBeliKey(
    val cart: List<BeliDetailModel>,
    val head: BeliHeadModel,
    val units: Map<Int, List<BarangUnitEntity>>,
    val lokasi: String,
    val noDo: String,
    val kodeProduksi: String,
    val biaya: Double,
    val biayaHutang: Double,
    val tipePpn: String,
    val tempoDays: Int,
    val metode: String?,
    val noBG: String?,
    val tglBG: String?,
    val tempoBG: String?,
    val bankBG: String?,
    val expedisi: String?,
    val uangMuka: Set<String>
)
