package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity

/**
 * Sales (tables jual_head, jual_detail). Period arguments are "yyyy-MM-dd" or
 * "yyyy-MM-dd HH:mm:ss" strings; a bare end date includes its whole day.
 */
class JualDao(db: KeikoDatabase) : BaseDao(db) {
    val heads = Table("jual_head", JualHeadEntity.serializer(), key = listOf("noTrx"))
    val details = Table("jual_detail", JualDetailEntity.serializer())

    fun upsertHead(head: JualHeadEntity): Long = upsertOne(heads, head)

    fun upsertDetails(list: List<JualDetailEntity>): Long = upsertAll(details, list)

    fun deleteDetailsByNoTrx(noTrx: String) = exec("DELETE FROM jual_detail WHERE noTrx = ?", noTrx)

    fun deleteHead(noTrx: String) = exec("DELETE FROM jual_head WHERE noTrx = ?", noTrx)

    fun setDeleted(noTrx: String, deleted: Boolean, updatedAt: Long) =
        exec("UPDATE jual_head SET isDeleted = ?, isSync = 0, updatedAt = ? WHERE noTrx = ?", deleted, updatedAt, noTrx)

    fun selectHeadByNoTrx(noTrx: String): JualHeadEntity? = selectOne(heads, "WHERE noTrx = ?", noTrx)

    fun selectHeadById(id: String): JualHeadEntity? = selectOne(heads, "WHERE id = ?", id)

    /** Sales of [customer] with a receivable left (sisa > 0), oldest first. */
    fun selectOpenHeadsByCustomer(customer: String): List<JualHeadEntity> =
        select(heads, "WHERE customer = ? AND isDeleted = 0 AND sisa > 0 ORDER BY tanggal", customer)

    fun selectDetailsByNoTrx(noTrx: String): List<JualDetailEntity> =
        select(details, "WHERE noTrx = ? ORDER BY nomor", noTrx)

    /** Saved (not held) sales whose noTrx, customer or customer name contain [query], newest first. */
    fun selectRecentHeads(query: String, dari: String, sampai: String, limit: Int, offset: Int): List<JualHeadEntity> =
        select(heads, "WHERE isPending = 0 AND $PERIOD AND $SEARCH ORDER BY tanggal DESC, noTrx DESC LIMIT ? OFFSET ?",
            *trxPeriodArgs(dari, sampai), *searchArgs(query), limit, offset)

    fun countRecentHeads(query: String, dari: String, sampai: String): Int =
        queryLong("SELECT COUNT(*) FROM jual_head WHERE isPending = 0 AND $PERIOD AND $SEARCH",
            *trxPeriodArgs(dari, sampai), *searchArgs(query)).toInt()

    /** Held sales that are not deleted, newest first. */
    fun selectPendingHeads(query: String): List<JualHeadEntity> =
        select(heads, "WHERE isPending = 1 AND isDeleted = 0 AND $SEARCH ORDER BY tanggal DESC", *searchArgs(query))

    /** Saved, not deleted sales of the period. */
    fun selectHeadsByPeriod(dari: String, sampai: String): List<JualHeadEntity> =
        select(heads, "WHERE isPending = 0 AND isDeleted = 0 AND $PERIOD ORDER BY tanggal", *trxPeriodArgs(dari, sampai))

    /** Lines of the saved, not deleted sales of the period. */
    fun selectDetailsByPeriod(dari: String, sampai: String): List<JualDetailEntity> =
        query("SELECT d.* FROM jual_detail d JOIN jual_head h ON h.noTrx = d.noTrx " +
            "WHERE h.isPending = 0 AND h.isDeleted = 0 AND ${PERIOD.replace("tanggal", "h.tanggal")} ORDER BY h.tanggal, d.nomor",
            *trxPeriodArgs(dari, sampai)) { details.read(it) }

    /** Lines of one item in the period, optionally at one location (stock card). */
    fun selectDetailsByBarangAndPeriode(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<JualDetailEntity> =
        query("SELECT d.* FROM jual_detail d JOIN jual_head h ON h.noTrx = d.noTrx " +
            "WHERE d.kodeBarang = ? AND h.isPending = 0 AND h.isDeleted = 0 AND ${PERIOD.replace("tanggal", "h.tanggal")} " +
            "AND (? IS NULL OR d.lokasi = ?) ORDER BY h.tanggal",
            kodeBarang, *trxPeriodArgs(dari, sampai), lokasi, lokasi) { details.read(it) }

    companion object {
        internal const val PERIOD = "REPLACE(tanggal, 'T', ' ') >= ? AND REPLACE(tanggal, 'T', ' ') <= ?"
        internal const val SEARCH = "(? = '' OR noTrx LIKE ? OR IFNULL(customer, '') LIKE ? OR IFNULL(namaCustomer, '') LIKE ?)"

        internal fun searchArgs(query: String): Array<Any?> {
            val q = query.trim()
            return arrayOf(q, "%$q%", "%$q%", "%$q%")
        }
    }
}

/** Start and end of a period as bound values; an end date without a time takes the whole day. */
internal fun trxPeriodArgs(dari: String, sampai: String): Array<Any?> {
    val from = dari.trim().replace('T', ' ').ifBlank { "0000-00-00" }
    val to = sampai.trim().replace('T', ' ').let { if (it.isBlank()) "9999-12-31 23:59:59" else if (it.length <= 10) "$it 23:59:59" else it }
    return arrayOf(from, to)
}
