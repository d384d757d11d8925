/*
 * Reads and writes purchase heads and their lines, with each line tied to a head by noTrx. A
 * purchase is saved by upserting its head and its lines, and deleteDetailsByNoTrx is the only call
 * here that drops a purchase's old lines. setDeleted resets isSync to 0, which returns the head to
 * selectUnsyncedHeads until markSynced sets it back to 1. Period and text filters reuse JualDao's
 * PERIOD, searchArgs and trxPeriodArgs, so purchases and sales filter dates and text the same way.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity

/** Purchases (tables beli_head, beli_detail). */
class BeliDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * noTrx is the key column, the same column that setDeleted, markSynced and selectHeadByNoTrx
     * use to address a head.
     */
    val heads = Table("beli_head", BeliHeadEntity.serializer(), key = listOf("noTrx"))
    val details = Table("beli_detail", BeliDetailEntity.serializer())

    fun upsertHead(head: BeliHeadEntity): Long = upsertOne(heads, head)

    fun upsertDetails(list: List<BeliDetailEntity>): Long = upsertAll(details, list)

    fun deleteDetailsByNoTrx(noTrx: String) = exec("DELETE FROM beli_detail WHERE noTrx = ?", noTrx)

    /**
     * This is a soft delete or restore. The row stays, isSync goes back to 0 so
     * selectUnsyncedHeads picks up the change, and updatedAt takes the caller's value.
     */
    fun setDeleted(noTrx: String, deleted: Boolean, updatedAt: Long) =
        exec("UPDATE beli_head SET isDeleted = ?, isSync = 0, updatedAt = ? WHERE noTrx = ?", deleted, updatedAt, noTrx)

    fun selectHeadByNoTrx(noTrx: String): BeliHeadEntity? = selectOne(heads, "WHERE noTrx = ?", noTrx)

    /** All purchases that are not deleted, oldest first. */
    fun selectAllHeadList(): List<BeliHeadEntity> = select(heads, "WHERE isDeleted = 0 ORDER BY tanggal")

    /** Purchases of [supplier] with debt left (sisa > 0), oldest first. */
    fun selectOpenHeadsBySupplier(supplier: String): List<BeliHeadEntity> =
        select(heads, "WHERE supplier = ? AND isDeleted = 0 AND sisa > 0 ORDER BY tanggal", supplier)

    /** Every head, deleted ones included; emits again after each write. */
    fun selectAllHeadFlow(): Flow<List<BeliHeadEntity>> = watch { select(heads, "ORDER BY tanggal DESC") }

    /**
     * Lines come back in idx order within the one purchase.
     */
    fun selectDetailsByNoTrx(noTrx: String): List<BeliDetailEntity> =
        select(details, "WHERE noTrx = ? ORDER BY idx", noTrx)

    /** Lines of all purchases that are not deleted. */
    fun selectAllDetails(): List<BeliDetailEntity> =
        query("SELECT d.* FROM beli_detail d JOIN beli_head h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 ORDER BY h.tanggal, d.idx") { details.read(it) }

    /**
     * Deleted heads are included, so a soft delete made through setDeleted is synced as well.
     */
    fun selectUnsyncedHeads(): List<BeliHeadEntity> = select(heads, "WHERE isSync = 0")

    /**
     * This is the counterpart of setDeleted's reset. After it runs, the head stays out of
     * selectUnsyncedHeads until its next setDeleted.
     */
    fun markSynced(noTrx: String) = exec("UPDATE beli_head SET isSync = 1 WHERE noTrx = ?", noTrx)

    /** Purchases whose noTrx, supplier or supplier name contain [query], newest first. */
    fun selectRecentHeads(query: String, dari: String, sampai: String, limit: Int, offset: Int): List<BeliHeadEntity> =
        select(heads, "WHERE $PERIOD AND $SEARCH ORDER BY tanggal DESC, noTrx DESC LIMIT ? OFFSET ?",
            *trxPeriodArgs(dari, sampai), *searchArgs(query), limit, offset)

    /**
     * It uses the same WHERE clause and bound values as selectRecentHeads, without LIMIT and
     * OFFSET, so it gives the total for paging. Deleted purchases are counted, just as that list
     * shows them.
     */
    fun countRecentHeads(query: String, dari: String, sampai: String): Int =
        queryLong("SELECT COUNT(*) FROM beli_head WHERE $PERIOD AND $SEARCH", *trxPeriodArgs(dari, sampai), *searchArgs(query)).toInt()

    /** Lines of one item in the period, optionally at one location (stock card). */
    fun selectDetailsByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BeliDetailEntity> =
        query("SELECT d.* FROM beli_detail d JOIN beli_head h ON h.noTrx = d.noTrx " +
            "WHERE d.kodeBarang = ? AND h.isDeleted = 0 AND ${PERIOD.replace("tanggal", "h.tanggal")} " +
            "AND (? IS NULL OR d.lokasi = ?) ORDER BY h.tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi) { details.read(it) }

    /**
     * PERIOD and searchArgs come from JualDao. Only SEARCH differs, because it names the supplier
     * columns.
     */
    private companion object {
        /**
         * Bounds come from trxPeriodArgs, where a bare yyyy-MM-dd end date gets 23:59:59 appended.
         * REPLACE turns a stored 'T' into a space, so stored timestamps compare as text with those
         * bounds. In the stock-card join it is rewritten to h.tanggal so the head's date decides.
         */
        const val PERIOD = JualDao.PERIOD
        /**
         * It needs four bound values: the trimmed query for the empty test, then '%query%' for
         * each LIKE. With the query " ab " the values are "ab", "%ab%", "%ab%", "%ab%". With an
         * empty query the first test is true and every row passes.
         */
        const val SEARCH = "(? = '' OR noTrx LIKE ? OR IFNULL(supplier, '') LIKE ? OR IFNULL(namaSupplier, '') LIKE ?)"
        fun searchArgs(query: String): Array<Any?> = JualDao.searchArgs(query)
    }
}
