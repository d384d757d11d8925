/*
 * Declares the serializable customer record.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Only id, kode and nama are non-null, defaulting to empty strings; isMember defaults to 0 and
 * every other field to null, so a decoded record may omit any of them.
 */
@Serializable
data class CustomerModel(
    val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val region: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val saldoAwal: Double? = null,
    val npwp: String? = null,
    val nonPoint: Int? = null,
    val registered: String? = null,
    val updated: String? = null,
    val createdBy: String? = null,
    val saldo: Double? = null,
    val point: Double? = null,
    val tipeHarga: String? = null,
    val isMember: Int = 0,
    val barcode: String? = null,
    val keterangan: String? = null,
)
