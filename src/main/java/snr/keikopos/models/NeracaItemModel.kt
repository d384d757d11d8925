package snr.keikopos.models

import kotlinx.serialization.Serializable

/** One balance-sheet row: an account's balance under AKTIVA or PASSIVA. */
@Serializable
data class NeracaItemModel(
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val namaCategory: String = "",
    val saldo: Double = 0.0,
)
