/*
 * Loads the active customer types, this item's per-customer prices and, for the F&B business type,
 * its restaurant image into the given states. Any error is printed and swallowed, so states set
 * before the failure keep their new values.
 */
package snr.keikopos.feature.master

suspend fun loadCustomerPrices(
    currentTipeUsaha: String,
    customerTypes: androidx.compose.runtime.MutableState<List<snr.keikopos.db.entities.CustomerTypeEntity>>,
    barang: androidx.compose.runtime.MutableState<snr.keikopos.models.BarangModel>,
    editGambarBlob: androidx.compose.runtime.MutableState<ByteArray?>,
    additionalPrices: androidx.compose.runtime.MutableState<Map<String, Double>>
) {
    try {
        val db = snr.keikopos.db.DatabaseHelper.database
        customerTypes.value = db.customerTypeDao().selectAllActive()
        
        val prices = db.barangHargaCustomerDao().selectByBarang(barang.value.kode)
        if (currentTipeUsaha == "F&B") {
            // Only F&B items carry a restaurant image
            val br: snr.keikopos.db.entities.BarangRestoranEntity? = db.barangRestoranDao().selectByKodeBarang(barang.value.kode)
            editGambarBlob.value = br?.gambarBlob
        }
        
        val ctIdToNama = customerTypes.value.associate { it.id to it.nama }
        // Prices are keyed by customer type name when the id matches an active type, otherwise by
        // the raw id. Two types sharing a name collapse into one entry that keeps the last price.
        additionalPrices.value = prices.associate { (ctIdToNama[it.customerTypeId] ?: it.customerTypeId) to it.harga }
    } catch (e: Exception) {
        println("Error loading customer prices: ${e.message}")
    }
}
