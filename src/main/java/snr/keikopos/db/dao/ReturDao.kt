/*
 * Two matching data-access classes, one for sales returns and one for purchase returns. Each has a
 * head table keyed by noTrx and a detail table of lines tied to it by noTrx. A return is saved by
 * upserting the head and its lines, and deleteDetailsByNoTrx lets the old lines be cleared first.
 * setDeleted soft-deletes a head and sets isSync to 0. Paged lists and counts reuse JualDao's
 * period and search fragments. The stock-card queries join each line to its head and keep only
 * lines whose head is not deleted.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity

/** Sales returns (tables retur_jual_head, retur_jual_detail). */
class ReturJualDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * noTrx is given as the key the upsert helpers use for head rows.
     */
    val heads = Table("retur_jual_head", ReturJualHeadEntity.serializer(), key = listOf("noTrx"))
    val details = Table("retur_jual_detail", ReturJualDetailEntity.serializer())

    fun upsertHead(head: ReturJualHeadEntity): Long = upsertOne(heads, head)
    fun upsertDetails(list: List<ReturJualDetailEntity>): Long = upsertAll(details, list)
    fun deleteDetailsByNoTrx(noTrx: String) = exec("DELETE FROM retur_jual_detail WHERE noTrx = ?", noTrx)
    /**
     * Only the head row changes. Its lines stay in the table, and the stock-card query leaves them
     * out through h.isDeleted = 0.
     */
    fun setDeleted(noTrx: String, deleted: Boolean) =
        exec("UPDATE retur_jual_head SET isDeleted = ?, isSync = 0 WHERE noTrx = ?", deleted, noTrx)
    fun selectHeadByNoTrx(noTrx: String): ReturJualHeadEntity? = selectOne(heads, "WHERE noTrx = ?", noTrx)
    fun selectDetailsByNoTrx(noTrx: String): List<ReturJualDetailEntity> =
        select(details, "WHERE noTrx = ? ORDER BY nourut", noTrx)

    /**
     * Placeholders bind in text order: the period args, then the search args, then limit and
     * offset. Changing how many ? PERIOD or SEARCH holds means changing trxPeriodArgs or
     * searchArgs to match.
     */
    fun selectRecentHeads(query: String, dari: String, sampai: String, limit: Int, offset: Int): List<ReturJualHeadEntity> =
        select(heads, "WHERE ${JualDao.PERIOD} AND ${JualDao.SEARCH} ORDER BY tanggal DESC LIMIT ? OFFSET ?",
            *trxPeriodArgs(dari, sampai), *JualDao.searchArgs(query), limit, offset)

    /**
     * Uses the same WHERE as selectRecentHeads but without LIMIT, so it counts every head the
     * pages are cut from. The COUNT is read as a Long and narrowed to Int.
     */
    fun countRecentHeads(query: String, dari: String, sampai: String): Int =
        queryLong("SELECT COUNT(*) FROM retur_jual_head WHERE ${JualDao.PERIOD} AND ${JualDao.SEARCH}",
            *trxPeriodArgs(dari, sampai), *JualDao.searchArgs(query)).toInt()

    /** Lines of one item in the period, optionally at one location (stock card). */
    fun selectDetailsByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturJualDetailEntity> =
        query("SELECT d.* FROM retur_jual_detail d JOIN retur_jual_head h ON h.noTrx = d.noTrx " +
            "WHERE d.kodeBarang = ? AND h.isDeleted = 0 AND ${JualDao.PERIOD.replace("tanggal", "h.tanggal")} " +
            "AND (? IS NULL OR d.lokasi = ?) ORDER BY h.tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi) { details.read(it) }
}

/** Purchase returns (tables retur_beli_head, retur_beli_detail). */
class ReturBeliDao(db: KeikoDatabase) : BaseDao(db) {
    val heads = Table("retur_beli_head", ReturBeliHeadEntity.serializer(), key = listOf("noTrx"))
    val details = Table("retur_beli_detail", ReturBeliDetailEntity.serializer())

    fun upsertHead(head: ReturBeliHeadEntity): Long = upsertOne(heads, head)
    fun upsertDetails(list: List<ReturBeliDetailEntity>): Long = upsertAll(details, list)
    fun deleteDetailsByNoTrx(noTrx: String) = exec("DELETE FROM retur_beli_detail WHERE noTrx = ?", noTrx)
    fun setDeleted(noTrx: String, deleted: Boolean) =
        exec("UPDATE retur_beli_head SET isDeleted = ?, isSync = 0 WHERE noTrx = ?", deleted, noTrx)
    fun selectHeadByNoTrx(noTrx: String): ReturBeliHeadEntity? = selectOne(heads, "WHERE noTrx = ?", noTrx)
    fun selectDetailsByNoTrx(noTrx: String): List<ReturBeliDetailEntity> =
        select(details, "WHERE noTrx = ? ORDER BY nourut", noTrx)

    /**
     * Same as the sales version, except the search fragment is this class's SEARCH over supplier
     * fields. It is still bound with JualDao.searchArgs, so SEARCH must keep the same number and
     * order of ? as JualDao.SEARCH.
     */
    fun selectRecentHeads(query: String, dari: String, sampai: String, limit: Int, offset: Int): List<ReturBeliHeadEntity> =
        select(heads, "WHERE ${JualDao.PERIOD} AND $SEARCH ORDER BY tanggal DESC LIMIT ? OFFSET ?",
            *trxPeriodArgs(dari, sampai), *JualDao.searchArgs(query), limit, offset)

    fun countRecentHeads(query: String, dari: String, sampai: String): Int =
        queryLong("SELECT COUNT(*) FROM retur_beli_head WHERE ${JualDao.PERIOD} AND $SEARCH",
            *trxPeriodArgs(dari, sampai), *JualDao.searchArgs(query)).toInt()

    /** Lines of one item in the period, optionally at one location (stock card). */
    fun selectDetailsByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturBeliDetailEntity> =
        query("SELECT d.* FROM retur_beli_detail d JOIN retur_beli_head h ON h.noTrx = d.noTrx " +
            "WHERE d.kodeBarang = ? AND h.isDeleted = 0 AND ${JualDao.PERIOD.replace("tanggal", "h.tanggal")} " +
            "AND (? IS NULL OR d.lokasi = ?) ORDER BY h.tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi) { details.read(it) }

    private companion object {
        /**
         * When the first argument is an empty string, the group is true and every head passes.
         * Otherwise the remaining three ? are LIKE patterns, and IFNULL turns a NULL supplier or
         * namaSupplier into '' before matching.
         */
        const val SEARCH = "(? = '' OR noTrx LIKE ? OR IFNULL(supplier, '') LIKE ? OR IFNULL(namaSupplier, '') LIKE ?)"
    }
}
