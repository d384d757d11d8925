package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.entities.StockEntity

/**
 * Takes each positive usage (keyed by stock row id) out of that row's stock and adds it to `used`.
 * Returns the reloaded stock list; nothing is written when an input is not a number.
 */
suspend fun saveStockUsage(
    stockDao: StockDao,
    snackbarHostState: SnackbarHostState,
    usageInputs: Map<String, String>,
    listStock: List<StockEntity>
): List<StockEntity> {
    val usages = listStock.mapNotNull { stock ->
        val text = usageInputs[stock.id]?.trim()?.replace(',', '.') ?: return@mapNotNull null
        if (text.isBlank()) return@mapNotNull null
        val qty = text.toDoubleOrNull()
        if (qty == null || qty < 0) {
            snackbarHostState.showSnackbar("Jumlah pakai ${stock.nama ?: stock.kode} tidak valid")
            return listStock
        }
        if (qty == 0.0) null else stock to qty
    }
    if (usages.isEmpty()) {
        snackbarHostState.showSnackbar("Belum ada jumlah pakai")
        return listStock
    }
    return try {
        val now = System.currentTimeMillis()
        usages.forEach { (stock, qty) ->
            stockDao.upsert(stock.copy(stok = stock.stok - qty, used = stock.used + qty, updatedAt = now))
        }
        snackbarHostState.showSnackbar("Penggunaan ${usages.size} barang disimpan")
        stockDao.selectAllStock()
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("Gagal simpan: ${e.message}")
        listStock
    }
}
