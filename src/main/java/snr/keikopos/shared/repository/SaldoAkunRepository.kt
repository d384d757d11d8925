package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.db.entities.SaldoAkunEntity

/** Month closing (tutup buku): stores each account's balance at the month's end and locks the month. */
class SaldoAkunRepository(private val db: KeikoDatabase) {

    /** The last closed month as (bulan, tahun), or null when none is closed. */
    fun getLastClosedPeriod(): Pair<Int, Int>? =
        db.periodStatusDao().selectAll()
            .filter { it.status == STATUS_TUTUP_BUKU }
            .maxByOrNull { it.tahun * 100 + it.bulan }
            ?.let { it.bulan to it.tahun }

    /** Closes month [bulan] of [tahun] at [timestamp]; a month can be closed once. */
    fun tutupBuku(bulan: Int, tahun: Int, timestamp: Long) {
        require(bulan in 1..12) { "Bulan tidak valid: $bulan" }
        db.transaction {
            check(db.periodStatusDao().selectByPeriod(bulan, tahun)?.status != STATUS_TUTUP_BUKU) {
                "Periode $bulan/$tahun sudah ditutup"
            }
            val period = "%04d-%02d".format(tahun, bulan)
            val saldo = db.jurnalDao().sumByAkunUntil("$period-31 23:59:59").map { (kode, debet, kredit) ->
                SaldoAkunEntity(
                    id = "$kode@$period", kodeAkun = kode, bulan = bulan, tahun = tahun,
                    debet = debet, kredit = kredit, saldo = debet - kredit, createdAt = timestamp,
                )
            }
            db.saldoAkunDao().upsertAll(saldo)
            db.periodStatusDao().upsert(
                PeriodStatusEntity(id = period, bulan = bulan, tahun = tahun, status = STATUS_TUTUP_BUKU, isLocked = true, closedAt = timestamp)
            )
        }
    }

    companion object {
        const val STATUS_TUTUP_BUKU = "TUTUP_BUKU"
    }
}
