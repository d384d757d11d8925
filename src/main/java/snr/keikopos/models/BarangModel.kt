/*
 * Defines the serializable item record and two extension functions that copy it field by field to
 * and from the database entity BarangEntity. Screens and storage therefore exchange the same
 * sixteen values. A field added to the class must also be added to the entity and to both mappers,
 * or it is dropped on the way through.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.BarangEntity

/** Item master data. bkp 1 = taxable (PPN), pointEnabled 1 = earns customer points. */
@Serializable
data class BarangModel(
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
    val insertDate: String? = null,
    val updDate: String? = null,
    val updBy: String? = null,
)

/**
 * Copies every entity column unchanged, nulls included, and fills in no defaults, so a null harga
 * or bkp stays null in the model.
 */
fun BarangEntity.toModel(): BarangModel = BarangModel(
    id = id, kode = kode, nama = nama, jenis = jenis, satuan = satuan, harga = harga, hpp = hpp,
    barcode = barcode, tipeProduk = tipeProduk, bkp = bkp, pointEnabled = pointEnabled, disc = disc,
    gambarPath = gambarPath, insertDate = insertDate, updDate = updDate, updBy = updBy,
)

/**
 * Mirrors toModel field for field, so any field added to one mapper must also be added to the
 * other or it is lost on the round trip.
 */
fun BarangModel.toEntity(): BarangEntity = BarangEntity(
    id = id, kode = kode, nama = nama, jenis = jenis, satuan = satuan, harga = harga, hpp = hpp,
    barcode = barcode, tipeProduk = tipeProduk, bkp = bkp, pointEnabled = pointEnabled, disc = disc,
    gambarPath = gambarPath, insertDate = insertDate, updDate = updDate, updBy = updBy,
)
