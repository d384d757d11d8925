package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.PagedResultModel

/** Figures for the home dashboard. */
class DashboardRepository(private val db: KeikoDatabase) {

    /** Stock rows of active items, lowest stock first; the caller picks its own threshold. */
    fun getStockAlert(limit: Int = 100): PagedResultModel<StockEntity>? {
        val rows = db.stockDao().selectAllStock().filter { it.isDeleted == 0 }.sortedBy { it.stok }
        return PagedResultModel(rows.take(limit), 1, limit, rows.size)
    }
}
