package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Journal head (table jurnal_head). isAuto = 1 for journals made by the batch process. */
@Serializable
data class JurnalHeadEntity(
    val id: String = "",
    val noTrx: String = "",
    val tgl: String = "",
    val kdKet: String = "",
    val totalNominal: Double = 0.0,
    val keterangan: String = "",
    /** Source module, e.g. Manual, Penjualan, Pembelian, Penutup. */
    val refSumber: String = "",
    /** noTrx of the source transaction. */
    val refId: String = "",
    val isAuto: Int = 0,
    val isLunas: Int = 0,
    val userId: String = "",
)

/** Journal line (table jurnal_detail). */
@Serializable
data class JurnalDetailEntity(
    val id: String = "",
    val headId: String = "",
    val urutan: Int = 0,
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String = "",
)

/** Closing balance of one account for one closed month (table saldo_akun). */
@Serializable
data class SaldoAkunEntity(
    val id: String = "",
    val kodeAkun: String = "",
    val bulan: Int = 0,
    val tahun: Int = 0,
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val saldo: Double = 0.0,
    val createdAt: Long = 0L,
)

/** State of one accounting month (table period_status). status AKTIF or TUTUP_BUKU. */
@Serializable
data class PeriodStatusEntity(
    val id: String = "",
    val bulan: Int = 0,
    val tahun: Int = 0,
    val status: String = "AKTIF",
    val isLocked: Boolean = false,
    val closedAt: Long = 0L,
)
