package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils

/** Purchase returns: goods go back to the supplier, so a saved return lowers stock. */
class ReturBeliRepository(private val db: KeikoDatabase) {
    private val dao get() = db.returBeliDao()
    private val stock = StockMover(db)

    /** Returns of the period whose number or supplier contains [search], newest first. */
    fun getPagedHistory(
        search: String = "",
        page: Int = 1,
        itemsPerPage: Int = 15,
        from: String = "",
        to: String = "",
    ): PagedResultModel<ReturBeliHeadModel>? {
        val p = page.coerceAtLeast(1)
        val items = dao.selectRecentHeads(search, from, to, itemsPerPage, (p - 1) * itemsPerPage).map { it.toModel() }
        return PagedResultModel(items, p, itemsPerPage, dao.countRecentHeads(search, from, to))
    }

    /** Writes the return (replacing an earlier version of the same noTrx) and lowers the stock. */
    fun saveTransaction(head: ReturBeliHeadModel, details: List<ReturBeliModel>) {
        val noTrx = head.noTrx.ifBlank { head.id }
        require(noTrx.isNotBlank()) { "Nomor transaksi kosong" }
        val tanggal = head.tanggal ?: DateTimeUtils.getCurrentDateTimeString()
        db.transaction {
            val old = dao.selectHeadByNoTrx(noTrx)
            if (old != null && old.isDeleted == 0) moveStock(dao.selectDetailsByNoTrx(noTrx), +1.0)
            dao.deleteDetailsByNoTrx(noTrx)
            dao.upsertHead(head.copy(noTrx = noTrx, tanggal = tanggal, isDeleted = false).toEntity())
            val rows = details.mapIndexed { i, d -> d.copy(tanggal = d.tanggal ?: tanggal).toEntity(noTrx, i + 1) }
            dao.upsertDetails(rows)
            moveStock(rows, -1.0)
        }
    }

    /** Soft-deletes ([deleted] true) or restores a return, moving its stock back or again. */
    fun deleteHead(noTrx: String, deleted: Boolean) {
        db.transaction {
            val head = dao.selectHeadByNoTrx(noTrx) ?: throw NoSuchElementException("Retur $noTrx tidak ditemukan")
            if ((head.isDeleted == 1) == deleted) return@transaction
            moveStock(dao.selectDetailsByNoTrx(noTrx), if (deleted) +1.0 else -1.0)
            dao.setDeleted(noTrx, deleted)
        }
    }

    fun getDetails(noTrx: String): List<ReturBeliModel>? = dao.selectDetailsByNoTrx(noTrx).map { it.toModel() }

    private fun moveStock(rows: List<ReturBeliDetailEntity>, sign: Double) {
        rows.forEach { d -> stock.move(d.kodeBarang, d.lokasi, sign * (d.qty ?: 0.0), d.varianId, d.noBatch, d.tglExpired, d.unitId) }
    }
}
