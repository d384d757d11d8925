/*
 * Groups the cart, the customer, the payment fields, the location and the BG details into one
 * value, which TempAutoSaveCollector receives as each emission.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.models.JualDetailModel

internal data class TempJualKey(
    val cart: List<JualDetailModel>,
    val customer: String,
    val cash: String,
    val card: String,
    val point: String,
    val discAkhir: String,
    val bank: String,
    val isCard: Boolean,
    val lokasi: String,
    val metode: String?,
    val noBG: String?,
    val tglBG: String?,
    val tempoBG: String?,
    val bankBG: String?
)
