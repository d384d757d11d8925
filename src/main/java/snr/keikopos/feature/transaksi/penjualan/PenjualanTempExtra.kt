/*
 * Bundles a form's customer, payment amounts, card, location and BG entries as strings plus one
 * Boolean flag, so they serialize as one value.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.serialization.Serializable

/**
 * No field has a default, so with default Json settings every key, including the nullable ones,
 * must be present when decoding.
 */
@Serializable
data class PenjualanTempExtra(
    val customerKode: String,
    val customerNama: String,
    val cashInput: String,
    val cardInput: String,
    val pointPayInput: String,
    val discAkhirInput: String,
    val selectedBank: String,
    val isCardPayment: Boolean,
    val selectedLokasi: String,
    val metodeBayar: String?,
    val noBG: String?,
    val tglBG: String?,
    val jatuhTempoBG: String?,
    val bankBG: String?
)
