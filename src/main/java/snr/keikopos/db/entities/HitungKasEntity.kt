package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Cash count of one cashier on one day: the opening cash (tipe MODAL) or the counted deposit (SETORAN). */
@Serializable
data class HitungKasEntity(
    val id: String = "",
    val tanggal: String = "",
    val tipe: String = "",
    val userId: String = "",
    val userName: String = "",
    val jumlah: Double = 0.0,
    /** Counted pieces as "nominal x count" pairs, e.g. "100000x3;5000x2". */
    val rincian: String = "",
    val terminalId: String = "",
    val lokasi: String = "",
    val createdBy: String = "",
    val createdAt: Long = 0L,
)
