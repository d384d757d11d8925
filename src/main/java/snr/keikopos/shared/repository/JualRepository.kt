package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.JualTransactionModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils

/**
 * Sales. A saved sale lowers the stock of its lines; a held (pending) sale moves no stock until it
 * is saved for real under the same noTrx. Deletes are soft (`isDeleted`) and give the stock back.
 */
class JualRepository(private val db: KeikoDatabase) {
    private val dao get() = db.jualDao()
    private val stock = StockMover(db)

    /**
     * Writes [head] and [details] (replacing an earlier version of the same noTrx) and moves the
     * stock. With [isPending] the sale is only held.
     */
    fun saveTransaction(head: JualHeadModel, details: List<JualDetailModel>, isPending: Boolean = false) {
        val noTrx = head.noTrx.ifBlank { head.id }
        require(noTrx.isNotBlank()) { "Nomor transaksi kosong" }
        val tanggal = head.tanggal ?: DateTimeUtils.getCurrentDateTimeString()
        val now = System.currentTimeMillis()
        db.transaction {
            val old = dao.selectHeadByNoTrx(noTrx)
            if (old != null && old.isPending == 0 && old.isDeleted == 0) {
                moveStock(dao.selectDetailsByNoTrx(noTrx), +1.0)
            }
            dao.deleteDetailsByNoTrx(noTrx)
            dao.upsertHead(head.copy(noTrx = noTrx, tanggal = tanggal, isDeleted = 0).toEntity(isPending, now))
            val rows = details.mapIndexed { i, d -> d.toEntity(noTrx, i + 1, tanggal) }
            dao.upsertDetails(rows)
            if (!isPending) moveStock(rows, -1.0)
        }
    }

    /** Saved sales of the period (deleted ones included, flagged), newest first. */
    fun getRecentSales(
        page: Int = 1,
        limit: Int = 50,
        query: String = "",
        startDate: String = "",
        endDate: String = "",
    ): PagedResultModel<JualHeadModel>? {
        val p = page.coerceAtLeast(1)
        val items = dao.selectRecentHeads(query, startDate, endDate, limit, (p - 1) * limit).map { it.toModel() }
        return PagedResultModel(items, p, limit, dao.countRecentHeads(query, startDate, endDate))
    }

    /** Held sales whose number or customer contains [query]. */
    fun getPendingSales(query: String = ""): List<JualHeadModel>? = dao.selectPendingHeads(query).map { it.toModel() }

    /** A held sale with its lines, or null when [id] is not a held sale. */
    fun getPendingLoad(id: String): JualTransactionModel? {
        val head = (dao.selectHeadByNoTrx(id) ?: dao.selectHeadById(id))?.takeIf { it.isPending == 1 } ?: return null
        return JualTransactionModel(head.toModel(), dao.selectDetailsByNoTrx(head.noTrx).map { it.toModel() })
    }

    fun getJualDetails(noTrx: String): List<JualDetailModel> = dao.selectDetailsByNoTrx(noTrx).map { it.toModel() }

    /** Soft-deletes a sale and gives its stock back. */
    fun deleteTransaction(noTrx: String) = setDeleted(noTrx, true)

    /** Restores a soft-deleted sale and takes its stock again. */
    fun undeleteTransaction(noTrx: String) = setDeleted(noTrx, false)

    private fun setDeleted(noTrx: String, deleted: Boolean) {
        db.transaction {
            val head = dao.selectHeadByNoTrx(noTrx) ?: throw NoSuchElementException("Transaksi $noTrx tidak ditemukan")
            if ((head.isDeleted == 1) == deleted) return@transaction
            if (head.isPending == 0) moveStock(dao.selectDetailsByNoTrx(noTrx), if (deleted) +1.0 else -1.0)
            dao.setDeleted(noTrx, deleted, System.currentTimeMillis())
        }
    }

    /** [sign] -1 takes the lines' qty out of stock, +1 puts it back. */
    private fun moveStock(rows: List<JualDetailEntity>, sign: Double) {
        rows.forEach { d ->
            stock.move(d.kodeBarang, d.lokasi, sign * (d.qty ?: 0.0), d.varianId, d.noBatchPermanen, null, d.unitId)
        }
    }
}
