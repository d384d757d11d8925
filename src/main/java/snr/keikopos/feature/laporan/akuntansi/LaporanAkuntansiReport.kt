/*
 * Builds accounting reports as ListReportData from journal sums: balance sheet, trial balance with
 * movements, profit and loss for one period and per month, changes in equity, and the general
 * ledger. Date strings are cut to their date part by day and turned into inclusive text bounds.
 * The bounds are the start of dari and 23:59:59 of sampai, or 23:59:59 of the day before dari for
 * opening balances. Debit minus credit gives asset-side balances. Credit minus debit is used for
 * profit and loss and for equity, so revenue and equity grow as positive numbers.
 */
package snr.keikopos.feature.laporan.akuntansi

import java.time.LocalDate
import java.time.ZoneId
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import snr.keikopos.shared.repository.LaporanAkuntansiRepository.Companion.KATEGORI_AKTIVA
import snr.keikopos.shared.repository.LaporanAkuntansiRepository.Companion.KATEGORI_LABA_RUGI
import snr.keikopos.shared.repository.LaporanAkuntansiRepository.Companion.KATEGORI_MODAL
import snr.keikopos.shared.repository.LaporanAkuntansiRepository.Companion.kategoriAkun

// Accounting reports from the journals. Periods are "yyyy-MM-dd" (an end may carry a time).

private fun day(s: String): LocalDate = LocalDate.parse(s.trim().take(10))

/** End of the day before [dari], for balances brought forward. */
private fun untilBefore(dari: String): String = "${day(dari).minusDays(1)} 23:59:59"

/**
 * Uses the same cut-off form as untilBefore, so a timestamp anywhere on the sampai day compares as
 * no later than this string.
 */
private fun endOf(sampai: String): String = "${day(sampai)} 23:59:59"

/** Account names: the chart of accounts first, then the names written on journal lines. */
private fun namaAkun(db: KeikoDatabase): Map<String, String> =
    db.jurnalDao().selectAllDetails().filter { it.namaAkun.isNotBlank() }.associate { it.kodeAkun to it.namaAkun } +
        db.akunDao().selectAllList().associate { it.kodeAkun to it.nama }

/** Balance sheet at [sampai]: Skontro puts AKTIVA and PASSIVA side by side, Staffel one under the other. */
fun generateNeraca(sampai: String, skontro: Boolean, repo: LaporanAkuntansiRepository, fmt: (Double) -> String): ListReportData {
    // The balance sheet is requested with the epoch millis of local midnight at the start of the
    // sampai day, in the system zone.
    val millis = day(sampai).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val items = repo.getNeraca(millis)
    val aktiva = items.filter { it.namaCategory == KATEGORI_AKTIVA }
    // Every category other than AKTIVA, equity included, is placed on the PASSIVA side.
    val passiva = items.filter { it.namaCategory != KATEGORI_AKTIVA }
    val totalA = aktiva.sumOf { it.saldo }
    val totalP = passiva.sumOf { it.saldo }
    val subtitle = "Per tanggal ${day(sampai)}"
    return if (skontro) {
        // Skontro rows pair the i-th asset with the i-th liability. With 3 aktiva and 5 passiva
        // there are 5 rows, and the left cells of the last two are blank.
        val n = maxOf(aktiva.size, passiva.size)
        val rows = (0 until n).map { i ->
            val a = aktiva.getOrNull(i); val p = passiva.getOrNull(i)
            listOf(a?.kodeAkun ?: "", a?.namaAkun ?: "", a?.let { fmt(it.saldo) } ?: "",
                p?.kodeAkun ?: "", p?.namaAkun ?: "", p?.let { fmt(it.saldo) } ?: "")
        }
        ListReportData("NERACA (SKONTRO)", subtitle, listOf("Kode", "Aktiva", "Saldo", "Kode", "Passiva", "Saldo"), rows,
            listOf("", "TOTAL AKTIVA", fmt(totalA), "", "TOTAL PASSIVA", fmt(totalP)))
    } else {
        val rows = buildList {
            add(listOf("", "AKTIVA", ""))
            aktiva.forEach { add(listOf(it.kodeAkun, it.namaAkun, fmt(it.saldo))) }
            add(listOf("", "TOTAL AKTIVA", fmt(totalA)))
            add(listOf("", "PASSIVA", ""))
            passiva.forEach { add(listOf(it.kodeAkun, it.namaAkun, fmt(it.saldo))) }
        }
        // Staffel puts TOTAL AKTIVA as a row inside the list and TOTAL PASSIVA as the footer.
        ListReportData("NERACA (STAFFEL)", subtitle, listOf("Kode", "Akun", "Saldo"), rows, listOf("", "TOTAL PASSIVA", fmt(totalP)))
    }
}

/** Per account: balance brought forward, debit and credit of the period, closing balance (debit side positive). */
fun generateNeracaMutasi(dari: String, sampai: String, db: KeikoDatabase, fmt: (Double) -> String): ListReportData {
    val names = namaAkun(db)
    // The opening balance per code is debit minus credit up to the end of the day before dari.
    val awal = db.jurnalDao().sumByAkunUntil(untilBefore(dari)).associate { (k, d, c) -> k to d - c }
    val mutasi = db.jurnalDao().sumByAkunBetween(day(dari).toString(), endOf(sampai)).associate { (k, d, c) -> k to (d to c) }
    // Codes from either map appear once, sorted as text, so "10" comes before "2".
    val kode = (awal.keys + mutasi.keys).sorted()
    val rows = kode.map { k ->
        val a = awal[k] ?: 0.0; val (d, c) = mutasi[k] ?: (0.0 to 0.0)
        // The closing balance is opening plus debit minus credit; opening 100, debit 50 and credit
        // 30 give 120.
        listOf(k, names[k] ?: k, fmt(a), fmt(d), fmt(c), fmt(a + d - c))
    }
    // Footer totals cover only the period's debit and credit; the balance columns are left blank.
    val totalD = mutasi.values.sumOf { it.first }; val totalC = mutasi.values.sumOf { it.second }
    return ListReportData("NERACA MUTASI", "Periode: ${day(dari)} s/d ${day(sampai)}",
        listOf("Kode", "Akun", "Saldo Awal", "Debet", "Kredit", "Saldo Akhir"), rows,
        listOf("", "TOTAL", "", fmt(totalD), fmt(totalC), ""))
}

/** Profit and loss accounts of the period (credit minus debit), and the net result. */
fun generateLabaRugi(dari: String, sampai: String, db: KeikoDatabase, fmt: (Double) -> String): ListReportData {
    val names = namaAkun(db)
    // Only profit-and-loss accounts are kept, in code order.
    val sums = db.jurnalDao().sumByAkunBetween(day(dari).toString(), endOf(sampai))
        .filter { kategoriAkun(it.first) == KATEGORI_LABA_RUGI }.sortedBy { it.first }
    val rows = sums.map { (k, d, c) -> listOf(k, names[k] ?: k, fmt(c - d)) }
    // Credit minus debit makes revenue positive and expenses negative. Revenue 1,000 and expenses
    // 600 give 400, labelled LABA BERSIH; a negative sum is labelled RUGI BERSIH.
    val laba = sums.sumOf { (_, d, c) -> c - d }
    return ListReportData("LABA RUGI", "Periode: ${day(dari)} s/d ${day(sampai)}", listOf("Kode", "Akun", "Jumlah"), rows,
        listOf("", if (laba >= 0) "LABA BERSIH" else "RUGI BERSIH", fmt(laba)))
}

/** Net profit per month of the year of [sampai], up to its month. */
fun generateLabaRugiMultiBulan(sampai: String, db: KeikoDatabase, fmt: (Double) -> String): ListReportData {
    val end = day(sampai)
    val rows = (1..end.monthValue).map { m ->
        val first = LocalDate.of(end.year, m, 1)
        // The last day of month m is found by stepping to the next month's first day and back one
        // day, so month lengths and leap years come from LocalDate.
        val last = first.plusMonths(1).minusDays(1)
        val sums = db.jurnalDao().sumByAkunBetween(first.toString(), "$last 23:59:59").filter { kategoriAkun(it.first) == KATEGORI_LABA_RUGI }
        // Revenue is the part of the profit-and-loss accounts whose code starts with 4. Beban is
        // revenue minus net profit, so revenue 1,000 and profit 400 show 600.
        val pendapatan = sums.filter { it.first.startsWith("4") }.sumOf { (_, d, c) -> c - d }
        val laba = sums.sumOf { (_, d, c) -> c - d }
        listOf("${end.year}-${m.toString().padStart(2, '0')}", fmt(pendapatan), fmt(pendapatan - laba), fmt(laba))
    }
    return ListReportData("LABA RUGI MULTI-BULAN", "Tahun ${end.year}", listOf("Bulan", "Pendapatan", "Beban", "Laba"), rows,
        listOf("TOTAL", fmt(rows.sumOf { it[1].replace(",", "").toDouble() }), fmt(rows.sumOf { it[2].replace(",", "").toDouble() }),
            fmt(rows.sumOf { it[3].replace(",", "").toDouble() })))
}

/** Equity at the start, its changes and the period's profit, equity at the end. */
fun generatePerubahanModal(dari: String, sampai: String, db: KeikoDatabase, fmt: (Double) -> String): ListReportData {
    val dao = db.jurnalDao()
    // Opening equity adds the equity accounts and all profit-and-loss results before the start, so
    // earlier profits count as equity.
    val awal = dao.sumByAkunUntil(untilBefore(dari)).filter { kategoriAkun(it.first) == KATEGORI_MODAL }.sumOf { (_, d, c) -> c - d } +
        dao.sumByAkunUntil(untilBefore(dari)).filter { kategoriAkun(it.first) == KATEGORI_LABA_RUGI }.sumOf { (_, d, c) -> c - d }
    val period = dao.sumByAkunBetween(day(dari).toString(), endOf(sampai))
    val mutasiModal = period.filter { kategoriAkun(it.first) == KATEGORI_MODAL }.sumOf { (_, d, c) -> c - d }
    val laba = period.filter { kategoriAkun(it.first) == KATEGORI_LABA_RUGI }.sumOf { (_, d, c) -> c - d }
    val rows = listOf(
        listOf("Modal Awal", fmt(awal)),
        listOf("Perubahan Modal", fmt(mutasiModal)),
        listOf("Laba (Rugi) Periode", fmt(laba)),
    )
    return ListReportData("PERUBAHAN MODAL", "Periode: ${day(dari)} s/d ${day(sampai)}", listOf("Uraian", "Jumlah"), rows,
        listOf("Modal Akhir", fmt(awal + mutasiModal + laba)))
}

/** Journal lines of [kodeAkun] (all accounts when blank) in the period, with a running balance per account. */
fun generateBukuBesar(dari: String, sampai: String, kodeAkun: String, db: KeikoDatabase, fmt: (Double) -> String): ListReportData {
    val names = namaAkun(db)
    val heads = db.jurnalDao().selectAllHeads().filter {
        // A 'T' separator is turned into a space so timestamps compare as text with the
        // "yyyy-MM-dd" start and the "... 23:59:59" end.
        val t = it.tgl.replace('T', ' ')
        t >= day(dari).toString() && t <= endOf(sampai)
    }.associateBy { it.id }
    val awal = db.jurnalDao().sumByAkunUntil(untilBefore(dari)).associate { (k, d, c) -> k to d - c }
    // Lines of heads outside the period are dropped too; a blank kodeAkun keeps every account.
    val lines = db.jurnalDao().selectAllDetails().filter { it.headId in heads && (kodeAkun.isEmpty() || it.kodeAkun == kodeAkun) }
    val groups = lines.groupBy { it.kodeAkun }.toSortedMap().map { (k, ls) ->
        var saldo = awal[k] ?: 0.0
        // Lines are ordered by their head's date, then by urutan, before the running balance is
        // built on the opening balance.
        val detail = ls.sortedWith(compareBy({ heads[it.headId]?.tgl }, { it.urutan })).map { l ->
            val h = heads.getValue(l.headId)
            saldo += l.debet - l.kredit
            // A blank line description falls back to the head's description.
            listOf(h.tgl, h.noTrx, l.keterangan.ifBlank { h.keterangan }, fmt(l.debet), fmt(l.kredit), fmt(saldo))
        }
        snr.keikopos.feature.laporan.generator.ReportGroup(
            headerLines = listOf("$k - ${names[k] ?: k}", "Saldo Awal: ${fmt(awal[k] ?: 0.0)}"),
            detailHeaders = listOf("Tanggal", "No.Trx", "Keterangan", "Debet", "Kredit", "Saldo"),
            detailRows = detail,
            subtotalRow = listOf("", "", "TOTAL", fmt(ls.sumOf { it.debet }), fmt(ls.sumOf { it.kredit }), fmt(saldo)),
        )
    }
    // Groups are ordered by account code and replace flat rows. A code with no lines in the period
    // gets no group, even if it has an opening balance.
    return ListReportData("BUKU BESAR", "Periode: ${day(dari)} s/d ${day(sampai)}", groups = groups)
}
