package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * An item with its stock: [stok] at [lokasi] when read for one location, else the total over
 * all locations (lokasi null).
 */
@Serializable
data class v_BarangModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val barcode: String? = null,
    val tipeProduk: String? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val disc: Double? = null,
    val gambarPath: String? = null,
    val lokasi: String? = null,
    val stok: Double = 0.0,
) {
    /** The master data of this row. */
    val barang: BarangModel get() = toModel()
}

fun v_BarangModel.toModel(): BarangModel = BarangModel(
    id = id, kode = kode, nama = nama, jenis = jenis, satuan = satuan, harga = harga, hpp = hpp,
    barcode = barcode, tipeProduk = tipeProduk, bkp = bkp, pointEnabled = pointEnabled, disc = disc,
    gambarPath = gambarPath,
)
