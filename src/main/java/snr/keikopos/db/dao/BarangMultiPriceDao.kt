/*
 * Selling-unit rows per item kode. selectByBarang lists them from the smallest qty upward. One
 * barcode may match several rows, so the barcode lookup returns a list.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BarangMultiPriceModel

/** Selling units of items (table barang_multi_price). */
class BarangMultiPriceDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("barang_multi_price", BarangMultiPriceModel.serializer())

    fun selectByBarang(kode: String): List<BarangMultiPriceModel> = select(table, "WHERE kode = ? ORDER BY qty", kode)

    fun selectByBarcode(barcode: String): List<BarangMultiPriceModel> = select(table, "WHERE barcode = ?", barcode)

    fun upsert(entity: BarangMultiPriceModel): Long = upsertOne(table, entity)

    /**
     * Removes the row outright; no isDeleted flag is used here.
     */
    fun deleteById(id: String) {
        exec("DELETE FROM barang_multi_price WHERE id = ?", id)
    }
}
