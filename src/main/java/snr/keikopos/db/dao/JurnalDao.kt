/*
 * Keeps journals as a head plus ordered lines linked by headId, along with monthly closing
 * balances and month states. Heads and lines are written separately. deleteDetailsByHeadId
 * followed by upsertDetails replaces a journal's lines, and deleteHead removes only the head. The
 * two sum queries total debit and credit per account over a date range. SaldoAkunDao and
 * PeriodStatusDao address their rows by bulan and tahun.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.db.entities.SaldoAkunEntity

/** Journals (tables jurnal_head, jurnal_detail). */
class JurnalDao(db: KeikoDatabase) : BaseDao(db) {
    val heads = Table("jurnal_head", JurnalHeadEntity.serializer())
    val details = Table("jurnal_detail", JurnalDetailEntity.serializer())

    fun upsertHead(head: JurnalHeadEntity): Long = upsertOne(heads, head)
    fun upsertDetails(list: List<JurnalDetailEntity>): Long = upsertAll(details, list)
    fun deleteDetailsByHeadId(headId: String) = exec("DELETE FROM jurnal_detail WHERE headId = ?", headId)
    /**
     * Lines are not removed here; deleteDetailsByHeadId clears them.
     */
    fun deleteHead(id: String) = exec("DELETE FROM jurnal_head WHERE id = ?", id)

    fun selectHeadById(id: String): JurnalHeadEntity? = selectOne(heads, "WHERE id = ?", id)
    /**
     * Newest journals come first, and noTrx breaks ties within a date.
     */
    fun selectAllHeads(): List<JurnalHeadEntity> = select(heads, "ORDER BY tgl DESC, noTrx DESC")
    /**
     * A source pair can match more than one head, and the result is empty when none match.
     */
    fun selectHeadsByRef(refSumber: String, refId: String): List<JurnalHeadEntity> =
        select(heads, "WHERE refSumber = ? AND refId = ?", refSumber, refId)
    /**
     * urutan sets the line order inside a journal.
     */
    fun selectDetailsByHeadId(headId: String): List<JurnalDetailEntity> =
        select(details, "WHERE headId = ? ORDER BY urutan", headId)
    fun selectAllDetails(): List<JurnalDetailEntity> = select(details, "ORDER BY headId, urutan")

    /** Debit and credit per account of the journals dated up to [sampai], as (kodeAkun, debet, kredit). */
    fun sumByAkunUntil(sampai: String): List<Triple<String, Double, Double>> =
        query("SELECT d.kodeAkun, SUM(d.debet), SUM(d.kredit) FROM jurnal_detail d JOIN jurnal_head h ON h.id = d.headId " +
            "WHERE REPLACE(h.tgl, 'T', ' ') <= ? GROUP BY d.kodeAkun", sampai) {
            // Columns 1 to 3 follow the SELECT order. A null kodeAkun forms its own group and
            // comes back as an empty string. sampai is bound unchanged, unlike with trxPeriodArgs,
            // so a bare yyyy-MM-dd sorts below any timed entry on that day and leaves that day's
            // timed entries out.
            Triple(it.getString(1) ?: "", it.getDouble(2), it.getDouble(3))
        }

    /** As [sumByAkunUntil], for the journals dated in the period. */
    fun sumByAkunBetween(dari: String, sampai: String): List<Triple<String, Double, Double>> =
        query("SELECT d.kodeAkun, SUM(d.debet), SUM(d.kredit) FROM jurnal_detail d JOIN jurnal_head h ON h.id = d.headId " +
            "WHERE REPLACE(h.tgl, 'T', ' ') >= ? AND REPLACE(h.tgl, 'T', ' ') <= ? GROUP BY d.kodeAkun", dari, sampai) {
            // The mapping is the same as in sumByAkunUntil. Both bounds are bound unchanged, so
            // the same rule on bare end dates applies.
            Triple(it.getString(1) ?: "", it.getDouble(2), it.getDouble(3))
        }
}

/** Closing balances per account and month (table saldo_akun). */
class SaldoAkunDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("saldo_akun", SaldoAkunEntity.serializer())

    /**
     * This resolves to BaseDao's two-argument upsertAll, not to itself, because the argument lists
     * differ.
     */
    fun upsertAll(list: List<SaldoAkunEntity>): Long = upsertAll(table, list)
    /**
     * Matching is on the numbers bulan and tahun. An empty list means no balances are stored for
     * that month.
     */
    fun selectByPeriod(bulan: Int, tahun: Int): List<SaldoAkunEntity> =
        select(table, "WHERE bulan = ? AND tahun = ?", bulan, tahun)
}

/** Accounting month states (table period_status). */
class PeriodStatusDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("period_status", PeriodStatusEntity.serializer())

    fun upsert(entity: PeriodStatusEntity): Long = upsertOne(table, entity)
    fun selectAll(): List<PeriodStatusEntity> = select(table, "ORDER BY tahun DESC, bulan DESC")
    /**
     * Returns one row for the month, or null when the month has no state row.
     */
    fun selectByPeriod(bulan: Int, tahun: Int): PeriodStatusEntity? =
        selectOne(table, "WHERE bulan = ? AND tahun = ?", bulan, tahun)
}
