/*
 * Declares the serializable supplier record.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Only kode is non-null; every other field defaults to null.
 */
@Serializable
data class SupplierModel(
    val kode: String = "",
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val saldo: Double? = null,
)
