package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Purchases. A saved purchase raises the stock of its lines; deletes are soft (`isDeleted`) and take
 * that stock out again. Rows are written with isSync = 0 for the sync service to carry.
 */
class BeliRepository(private val db: KeikoDatabase) {
    private val dao get() = db.beliDao()
    private val stock = StockMover(db)

    /** Every purchase head of the local database, deleted ones included. */
    val beliHeadFlow: Flow<List<BeliHeadModel>> get() = dao.selectAllHeadFlow().map { list -> list.map { it.toModel() } }

    fun generateKodeTransaksi(): String = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN)

    /** Down payments of [supplier] with a balance left. */
    fun getUangMukaList(supplier: String): List<UangMukaSupplierEntity> = db.uangMukaSupplierDao().selectBySupplier(supplier)

    fun getBeliDetails(noTrx: String): List<BeliDetailModel> = dao.selectDetailsByNoTrx(noTrx).map { it.toModel() }

    /** Purchases of the period whose number or supplier contains [searchTerm], newest first. */
    fun getRecentPurchases(
        page: Int = 1,
        pageSize: Int = 15,
        searchTerm: String = "",
        tanggalDari: String = "",
        tanggalSampai: String = "",
    ): PagedResultModel<BeliHeadModel>? {
        val p = page.coerceAtLeast(1)
        val items = dao.selectRecentHeads(searchTerm, tanggalDari, tanggalSampai, pageSize, (p - 1) * pageSize)
            .map { it.toModel() }
        return PagedResultModel(items, p, pageSize, dao.countRecentHeads(searchTerm, tanggalDari, tanggalSampai))
    }

    /**
     * Writes [head] and [details] (replacing an earlier version of the same noTrx), raises the
     * stock, and stores the item and multi-price updates chosen during the purchase.
     */
    fun saveTransaction(
        head: BeliHeadModel,
        details: List<BeliDetailModel>,
        barangUpdates: List<BarangModel>? = null,
        barangMultiPriceUpdates: List<BarangMultiPriceModel>? = null,
    ) {
        val noTrx = (head.noTrx ?: "").ifBlank { head.id }
        require(noTrx.isNotBlank()) { "Nomor transaksi kosong" }
        val tanggal = head.tanggal ?: DateTimeUtils.getCurrentDateTimeString()
        val now = System.currentTimeMillis()
        db.transaction {
            val old = dao.selectHeadByNoTrx(noTrx)
            if (old != null && old.isDeleted == 0) moveStock(dao.selectDetailsByNoTrx(noTrx), -1.0)
            dao.deleteDetailsByNoTrx(noTrx)
            dao.upsertHead(head.copy(noTrx = noTrx, tanggal = tanggal, isDeleted = false, isSync = 0).toEntity(noTrx, now))
            val rows = details.mapIndexed { i, d -> d.toEntity(noTrx, i + 1, tanggal) }
            dao.upsertDetails(rows)
            moveStock(rows, +1.0)
            barangUpdates?.forEach { db.barangDao().upsert(it.toEntity()) }
            barangMultiPriceUpdates?.forEach { db.barangMultiPriceDao().upsert(it) }
        }
    }

    /**
     * Writes the head alone, marked for sync. A change of `isDeleted` soft-deletes or restores the
     * purchase, with its stock.
     */
    fun saveBeliHeadAndSync(head: BeliHeadModel) {
        val noTrx = (head.noTrx ?: "").ifBlank { head.id }
        require(noTrx.isNotBlank()) { "Nomor transaksi kosong" }
        db.transaction {
            val old = dao.selectHeadByNoTrx(noTrx)
            if (old != null && (old.isDeleted == 1) != head.isDeleted) {
                moveStock(dao.selectDetailsByNoTrx(noTrx), if (head.isDeleted) -1.0 else +1.0)
            }
            dao.upsertHead(head.copy(noTrx = noTrx, isSync = 0).toEntity(noTrx, System.currentTimeMillis()))
        }
    }

    /** Soft-deletes a purchase and takes its stock out. */
    fun deleteTransaction(noTrx: String) = setDeleted(noTrx, true)

    /** Restores a soft-deleted purchase and puts its stock back. */
    fun undeleteTransaction(noTrx: String) = setDeleted(noTrx, false)

    /**
     * Purchases not yet carried to the server. The sync service sends them; this returns how many
     * are waiting.
     */
    fun uploadUnsynced(): Int = dao.selectUnsyncedHeads().size

    private fun setDeleted(noTrx: String, deleted: Boolean) {
        db.transaction {
            val head = dao.selectHeadByNoTrx(noTrx) ?: throw NoSuchElementException("Transaksi $noTrx tidak ditemukan")
            if ((head.isDeleted == 1) == deleted) return@transaction
            moveStock(dao.selectDetailsByNoTrx(noTrx), if (deleted) -1.0 else +1.0)
            dao.setDeleted(noTrx, deleted, System.currentTimeMillis())
        }
    }

    /** [sign] +1 puts the lines' qty into stock, -1 takes it out. */
    private fun moveStock(rows: List<BeliDetailEntity>, sign: Double) {
        rows.forEach { d ->
            stock.move(d.kodeBarang, d.lokasi, sign * (d.qty ?: 0.0), d.varianId, d.noBatch, d.tglExpired)
        }
    }
}
