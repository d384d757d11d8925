/*
 * Reads every account code and every journal line up front, then walks each journal head once. It
 * reports heads whose debits and credits differ and heads that use unknown accounts. One head can
 * yield two issues.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import kotlin.math.abs

/** Finds journals whose debits and credits differ, and lines posted to accounts that do not exist. */
class JurnalChecker(private val db: KeikoDatabase) {

    /** One problem found in a journal. issueType is NOT_BALANCE or INVALID_AKUN. */
    data class JurnalIssue(
        val noTrx: String = "",
        val tanggal: String = "",
        val jenisTrx: String = "",
        val keterangan: String = "",
        val detail: String = "",
        val issueType: String = ISSUE_NOT_BALANCE,
    )

    /** Checks every journal. */
    fun check(): List<JurnalIssue> {
        val jurnalDao = db.jurnalDao()
        /**
         * Kept as a set so the per-line membership test below is a hash lookup.
         */
        val akun = db.akunDao().selectAllList().map { it.kodeAkun }.toSet()
        /**
         * Lines are grouped once by headId, so no query runs per head. Lines whose headId matches
         * no head are never checked.
         */
        val linesByHead = jurnalDao.selectAllDetails().groupBy { it.headId }
        val issues = mutableListOf<JurnalIssue>()
        for (head in jurnalDao.selectAllHeads()) {
            // A head with no lines sums to 0 on both sides and passes both checks.
            val lines = linesByHead[head.id].orEmpty()
            val debet = lines.sumOf { it.debet }
            val kredit = lines.sumOf { it.kredit }
            // The half-cent tolerance absorbs floating-point error. For example, debet 100.00
            // against kredit 100.004 passes, but against 100.01 it is reported.
            if (abs(debet - kredit) >= 0.005) {
                issues += JurnalIssue(
                    head.noTrx, head.tgl, head.refSumber, head.keterangan,
                    "Debet ${"%.2f".format(debet)} / Kredit ${"%.2f".format(kredit)}", ISSUE_NOT_BALANCE,
                )
            }
            // Blank codes count as invalid and are shown as (kosong). distinct lists a code once
            // per head even when several lines use it.
            val invalid = lines.map { it.kodeAkun }.filter { it.isBlank() || it !in akun }.distinct()
            if (invalid.isNotEmpty()) {
                issues += JurnalIssue(
                    head.noTrx, head.tgl, head.refSumber, head.keterangan,
                    invalid.joinToString { it.ifBlank { "(kosong)" } }, ISSUE_INVALID_AKUN,
                )
            }
        }
        return issues
    }

    companion object {
        const val ISSUE_NOT_BALANCE = "NOT_BALANCE"
        const val ISSUE_INVALID_AKUN = "INVALID_AKUN"
    }
}
