package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** One moved item of a stock transfer between locations (table transfer_stock). */
@Serializable
data class TransferStockEntity(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val varianId: String? = null,
    val qty: Double? = 0.0,
    val lokasiAsal: String = "",
    val lokasiTujuan: String = "",
    val userId: String? = null,
)

/** One counted item of a stock opname (table stock_opname). selisih = fisik - sistem. */
@Serializable
data class StockOpnameEntity(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val varianId: String? = null,
    val lokasi: String? = null,
    val stokSistem: Double? = 0.0,
    val stokFisik: Double? = 0.0,
    val selisih: Double? = 0.0,
    val hpp: Double? = 0.0,
    val userId: String? = null,
)

/** Operating cost paid from cash (table biaya_operasional). */
@Serializable
data class BiayaOperasionalEntity(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBiaya: String? = null,
    val namaBiaya: String? = null,
    val keterangan: String? = null,
    val jumlah: Double? = 0.0,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
