/*
 * Builds purchase and sales report data (`ListReportData`) from DAO query results. Each function
 * loads heads and details with `runBlocking`, which blocks the calling thread until the DAO
 * returns. It then filters, groups and sums in memory, counting a null number as 0 and turning
 * numbers into text with the injected `fmt`. Purchase filters compare the `tanggal` strings with
 * `dari`/`sampai`, so they must be in the same text format. Several functions later read their own
 * formatted cells back as numbers after removing commas, so sorting and grand totals depend on
 * what `fmt` produces. The functions share no state, and each call queries the database again.
 */
package snr.keikopos.feature.laporan.pembelian

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup

// ── 1. PEMBELIAN PER NOTA ──
/** Inject: beliDao, format fn */
fun generatePembelianByNota(
    dari: String, sampai: String, selectedSupplier: String,
    beliDao: snr.keikopos.db.dao.BeliDao,
    fmt: (Double) -> String
): ListReportData {
    // All purchase heads are loaded, then filtered here. The date range includes both ends and
    // uses string comparison. An empty `selectedSupplier` keeps every supplier. Note that the
    // filter matches `supplier` while the header line shows `namaSupplier`.
    val heads = kotlinx.coroutines.runBlocking { beliDao.selectAllHeadList() }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .sortedBy { it.tanggal }
    // Produces one `ReportGroup` per nota, in date order. Details are queried separately for each
    // nota.
    val groups = heads.map { h ->
        val dets = kotlinx.coroutines.runBlocking { beliDao.selectDetailsByNoTrx(h.noTrx) }
        // The "Total" shown for a nota is the sum of its detail subtotals, not the header's
        // `total` field.
        val totalNota = dets.sumOf { it.subTotal ?: 0.0 }
        val headInfo = buildList {
            add("Nota: ${h.noTrx}")
            add("Tgl: ${h.tanggal ?: ""}")
            add("Supp: ${h.namaSupplier ?: "-"}")
            // JTempo, Disc and DiscAkhir appear only when present or nonzero. Sisa appears only
            // when it is positive.
            if (!h.jTempo.isNullOrBlank()) add("JTempo: ${h.jTempo}")
            if ((h.discount ?: 0.0) != 0.0) add("Disc: ${fmt(h.discount ?: 0.0)}")
            if ((h.discAkhir ?: 0.0) != 0.0) add("DiscAkhir: ${fmt(h.discAkhir ?: 0.0)}")
            add("Total: ${fmt(totalNota)}")
            add("Bayar: ${fmt(h.totalBayar ?: 0.0)}")
            if ((h.sisa ?: 0.0) > 0) add("Sisa: ${fmt(h.sisa ?: 0.0)}")
        }.joinToString(" | ")
        // The location list is read again for every nota. The "Lok" column appears only when more
        // than one location exists, and every row must then carry that extra cell.
        val defLokasi = kotlinx.coroutines.runBlocking { snr.keikopos.db.DatabaseHelper.database.lokasiDao().selectAllList() }
        val showLokasi = defLokasi.size > 1

        val detHeaders = mutableListOf("#", "Kode", "Nama Barang", "HPP", "Qty", "Sat", "Disc", "Subtotal")
        if (showLokasi) detHeaders.add("Lok")

        ReportGroup(
            headerLines = listOf(headInfo),
            detailHeaders = detHeaders,
            detailRows = dets.mapIndexed { idx, d ->
                buildList {
                    // The item code is cut to 15 characters. The unit prefers `satuan2` and falls
                    // back to `satuan`, then to an empty string.
                    add((idx + 1).toString()); add((d.kodeBarang ?: "").take(15))
                    add(d.namaBarang ?: ""); add(fmt(d.hpp ?: 0.0)); add(fmt(d.qty ?: 0.0))
                    add(d.satuan2 ?: d.satuan ?: ""); add(fmt(d.subDiscount ?: 0.0)); add(fmt(d.subTotal ?: 0.0))
                    if (showLokasi) add(d.lokasi ?: "")
                }
            },
            subtotalRow = listOf("", "", "Subtotal", "", fmt(dets.sumOf { it.qty ?: 0.0 }), "", fmt(dets.sumOf { it.subDiscount ?: 0.0 }), fmt(totalNota))
        )
    }
    // The grand total sums the header `total` fields, while each group subtotal sums detail
    // subtotals, so the two need not agree. `totalRow` has eight cells, with no "Lok" cell.
    return ListReportData(
        title    = "LAPORAN PEMBELIAN PER NOTA",
        subtitle = "Periode: $dari s/d $sampai",
        groups   = groups,
        totalRow = listOf("TOTAL SEMUA", "", "", "", "", "", "", fmt(heads.sumOf { it.total ?: 0.0 }))
    )
}

// ── 2. PEMBELIAN PER SUPPLIER ──
fun generatePembelianBySupplier(
    dari: String, sampai: String,
    beliDao: snr.keikopos.db.dao.BeliDao,
    fmt: (Double) -> String
): ListReportData {
    // Filters by date only; there is no supplier selection here.
    val heads = kotlinx.coroutines.runBlocking { beliDao.selectAllHeadList() }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
    // Heads are grouped by supplier name, with null mapped to "". Each row is name, nota count,
    // total, paid and remaining. Rows are sorted by the formatted total read back as a number.
    val rows = heads.groupBy { it.namaSupplier ?: "" }.map { (supp, hds) ->
        listOf(supp, hds.size.toString(),
            fmt(hds.sumOf { it.total ?: 0.0 }),
            fmt(hds.sumOf { it.totalBayar ?: 0.0 }),
            fmt(hds.sumOf { it.sisa ?: 0.0 }))
    }.sortedByDescending { it[2].replace(",", "").toDoubleOrNull() ?: 0.0 }
    // Reparses column 2. For example, "1,250,000" becomes 1250000.0. Text that still fails to
    // parse after removing commas adds 0.
    val grandTotal = rows.sumOf { it[2].replace(",", "").toDoubleOrNull() ?: 0.0 }
    return ListReportData(
        title    = "PEMBELIAN PER SUPPLIER",
        subtitle = "Periode: $dari s/d $sampai",
        headers  = listOf("Supplier", "Jml Nota", "Total", "Bayar", "Sisa"),
        rows     = rows,
        totalRow = listOf("GRAND TOTAL", "", fmt(grandTotal), "", "")
    )
}

// ── 3. PEMBELIAN PER BARANG ──
fun generatePembelianByBarang(
    selectedBarang: String,
    beliDao: snr.keikopos.db.dao.BeliDao,
    fmt: (Double) -> String
): ListReportData {
    // Loads every purchase detail with no date limit. An empty `selectedBarang` keeps all items.
    val details = kotlinx.coroutines.runBlocking { beliDao.selectAllDetails() }
        .filter { selectedBarang.isEmpty() || it.kodeBarang == selectedBarang }
    // Filtering uses `kodeBarang`, but grouping uses `namaBarang`, so different codes with the
    // same name merge into one row.
    val rows = details.groupBy { it.namaBarang ?: "" }.map { (n, items) ->
        val totalQty = items.sumOf { it.qty ?: 0.0 }
        val totalSub = items.sumOf { it.subTotal ?: 0.0 }
        // Gives a quantity-weighted average HPP. For example, quantity 10 with subtotal 50,000
        // gives 5,000. A total quantity of zero or below gives 0.
        val avgHpp   = if (totalQty > 0) totalSub / totalQty else 0.0
        listOf(n, fmt(totalQty), fmt(avgHpp), fmt(totalSub))
    }.sortedByDescending { it[3].replace(",", "").toDoubleOrNull() ?: 0.0 }
    // The grand total comes from the formatted SubTotal column, parsed the same way as the sort
    // key.
    val grandTotal = rows.sumOf { it[3].replace(",", "").toDoubleOrNull() ?: 0.0 }
    return ListReportData(
        title    = "LAPORAN PEMBELIAN PER BARANG",
        subtitle = "",
        headers  = listOf("Barang", "Qty", "HPP", "SubTotal"),
        rows     = rows,
        totalRow = listOf("GRAND TOTAL", "", "", fmt(grandTotal))
    )
}

// ── 4. PEMBELIAN PER SUPPLIER (GROUPED with details) ──
fun generatePembelianBySupplierGrouped(
    dari: String, sampai: String, selectedSupplier: String,
    beliDao: snr.keikopos.db.dao.BeliDao,
    fmt: (Double) -> String
): ListReportData {
    // Loads all heads and all details once and matches them in memory, rather than running one
    // query per nota.
    val heads     = kotlinx.coroutines.runBlocking { beliDao.selectAllHeadList() }
    val allDet    = kotlinx.coroutines.runBlocking { beliDao.selectAllDetails() }
    val fHeads    = heads.filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .sortedBy { it.tanggal }

    // `groupBy` keeps the order in which names first appear. Because heads are already sorted by
    // date, suppliers appear in order of their earliest nota. A null name becomes "-".
    val groups = fHeads.groupBy { it.namaSupplier ?: "-" }.map { (supplier, hList) ->
        val detRows = mutableListOf<List<String>>()
        var totalSupplier = 0.0
        for (h in hList) {
            val dets       = allDet.filter { it.noTrx == h.noTrx }
            // A nota with no details gets one placeholder row, and its header total counts toward
            // the supplier total.
            if (dets.isEmpty()) {
                detRows.add(listOf(h.noTrx, h.tanggal ?: "", "-", "-", "-", fmt(h.total ?: 0.0)))
                totalSupplier += h.total ?: 0.0
            } else {
                var notaTotal = 0.0
                dets.forEachIndexed { idx, d ->
                    notaTotal += d.subTotal ?: 0.0
                    // The Barang cell combines the line number, code and name. For example, this
                    // could read "1 - ABC Sugar".
                    detRows.add(listOf(h.noTrx, h.tanggal ?: "", "${idx+1} - ${d.kodeBarang ?: ""} ${d.namaBarang ?: ""}", fmt(d.qty ?: 0.0), fmt(d.hpp ?: 0.0), fmt(d.subTotal ?: 0.0)))
                }
                // Each nota that has details ends with a row holding the sum of its detail
                // subtotals.
                detRows.add(listOf("", "", "Subtotal Nota", "", "", fmt(notaTotal)))
                totalSupplier += notaTotal
            }
        }
        // Header lines are the supplier name and its total. That total mixes detail sums with
        // header totals for notas that have no details.
        ReportGroup(
            headerLines    = listOf(supplier, fmt(totalSupplier)),
            detailHeaders  = listOf("Nota", "Tanggal", "Barang", "Qty", "Harga", "Subtotal"),
            detailRows     = detRows,
            subtotalRow    = listOf("", "", "TOTAL $supplier", "", "", fmt(totalSupplier))
        )
    }
    // The grand total sums header totals only, so it can differ from the sum of the supplier
    // totals above.
    val grandTotal = fHeads.sumOf { it.total ?: 0.0 }
    return ListReportData(
        title    = "LAPORAN PEMBELIAN PER SUPPLIER",
        subtitle = "Periode: $dari s/d $sampai",
        groups   = groups,
        totalRow = listOf("GRAND TOTAL", "", "", "", "", fmt(grandTotal))
    )
}

// ── 5. PEMBELIAN PER NOTA (FULL) ──
/** Header lengkap per nota, kolom detail, + ringkasan */
fun generatePembelianByNotaFull(
    dari: String, sampai: String, selectedSupplier: String,
    beliDao: snr.keikopos.db.dao.BeliDao,
    fmt: (Double) -> String
): ListReportData {
    val heads = kotlinx.coroutines.runBlocking { beliDao.selectAllHeadList() }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .sortedBy { it.tanggal }

    var totalAllQty = 0.0
    // Builds groups as in the per-nota report, with extra payment and tax fields in the header.
    // The result is made mutable below so a summary group can be appended.
    val groups = heads.map { h ->
        val dets = kotlinx.coroutines.runBlocking { beliDao.selectDetailsByNoTrx(h.noTrx) }
        val totalNota = dets.sumOf { it.subTotal ?: 0.0 }
        val headInfo = buildList {
            add("Nota: ${h.noTrx}")
            add("Tgl: ${h.tanggal ?: ""}")
            add("Supp: ${h.namaSupplier ?: "-"}")
            if (!h.jTempo.isNullOrBlank()) add("JTempo: ${h.jTempo}")
            if ((h.discount ?: 0.0) != 0.0) add("Disc: ${fmt(h.discount ?: 0.0)}")
            if ((h.discAkhir ?: 0.0) != 0.0) add("DiscAkhir: ${fmt(h.discAkhir ?: 0.0)}")
            add("Total: ${fmt(totalNota)}")
            add("Bayar: ${fmt(h.totalBayar ?: 0.0)}")
            if ((h.sisa ?: 0.0) > 0) add("Sisa: ${fmt(h.sisa ?: 0.0)}")
            // Tunai and NonTunai appear only when positive. DPP and PPN appear when nonzero, and
            // the PPN label includes the formatted rate.
            if ((h.tunai ?: 0.0) > 0) add("Tunai: ${fmt(h.tunai ?: 0.0)}")
            if ((h.nonTunai ?: 0.0) > 0) add("NonTunai: ${fmt(h.nonTunai ?: 0.0)}")
            if ((h.dpp ?: 0.0) != 0.0) add("DPP: ${fmt(h.dpp ?: 0.0)}")
            if ((h.ppnRate ?: 0.0) != 0.0) add("PPN ${fmt(h.ppnRate ?: 0.0)}%: ${fmt(h.ppnAmount ?: 0.0)}")
        }.joinToString(" | ")

        val defLokasi = kotlinx.coroutines.runBlocking { snr.keikopos.db.DatabaseHelper.database.lokasiDao().selectAllList() }
        val showLokasi = defLokasi.size > 1

        val detHeaders = mutableListOf("#", "Kode", "Nama Barang", "HPP", "Qty", "Sat", "Disc", "Subtotal")
        if (showLokasi) detHeaders.add("Lok")

        val detRows = mutableListOf<List<String>>()
        var notaQty = 0.0; var notaDisc = 0.0
        if (dets.isEmpty()) {
            // A nota with no details gets one row of dashes whose width matches the headers,
            // including "Lok" when that column is shown.
            detRows.add(buildList { add("-"); add("-"); add("-"); add("-"); add("-"); add("-"); add("-"); add("-"); if (showLokasi) add("-") })
        } else {
            dets.forEachIndexed { idx, d ->
                totalAllQty += (d.qty ?: 0.0); notaQty += (d.qty ?: 0.0); notaDisc += (d.subDiscount ?: 0.0)
                detRows.add(buildList {
                    add((idx + 1).toString()); add((d.kodeBarang ?: "").take(15))
                    add(d.namaBarang ?: ""); add(fmt(d.hpp ?: 0.0)); add(fmt(d.qty ?: 0.0))
                    add(d.satuan2 ?: d.satuan ?: ""); add(fmt(d.subDiscount ?: 0.0)); add(fmt(d.subTotal ?: 0.0))
                    if (showLokasi) add(d.lokasi ?: "")
                })
            }
        }
        ReportGroup(
            headerLines   = listOf(headInfo),
            detailHeaders = detHeaders,
            detailRows    = detRows,
            subtotalRow   = buildList { add(""); add(""); add("Subtotal"); add(""); add(fmt(notaQty)); add(""); add(fmt(notaDisc)); add(fmt(totalNota)); if (showLokasi) add("") }
        )
    }.toMutableList()

    // Ringkasan
    val totalAll = heads.sumOf { it.total ?: 0.0 }
    val totalDisc = heads.sumOf { it.discount ?: 0.0 }
    val totalBayar = heads.sumOf { it.totalBayar ?: 0.0 }
    val totalSisa = heads.sumOf { it.sisa ?: 0.0 }
    val totalDpp = heads.sumOf { it.dpp ?: 0.0 }
    val totalPpn = heads.sumOf { it.ppnAmount ?: 0.0 }
    // `rh` and `rv` are parallel lists used as the summary's column headers and single value row.
    // DPP and PPN are appended only when their totals are nonzero, so both lists keep the same
    // length.
    val rh = mutableListOf("Total Nota", "Grand Total", "Total Disc", "Total Bayar", "Total Sisa")
    val rv = mutableListOf(heads.size.toString(), fmt(totalAll), fmt(totalDisc), fmt(totalBayar), fmt(totalSisa))
    if (totalDpp != 0.0) { rh.add("DPP"); rv.add(fmt(totalDpp)) }
    if (totalPpn != 0.0) { rh.add("PPN"); rv.add(fmt(totalPpn)) }
    groups.add(ReportGroup(headerLines = listOf("RINGKASAN"), detailHeaders = rh, subtotalRow = rv))

    // There is no `totalRow` here; the RINGKASAN group carries the totals instead.
    return ListReportData(
        title    = "LAPORAN PEMBELIAN PER NOTA",
        subtitle = "Periode: $dari s/d $sampai",
        groups   = groups
    )
}

// ── GROUP HELPER: Group by Nota (penjualan) ──
fun generateGroupByNota(
    dari: String, sampai: String, selectedCustomer: String, selectedUserId: String, selectedBarang: String,
    jualDao: snr.keikopos.db.dao.JualDao, fmt: (Double) -> String
): ListReportData {
    // Heads and details come from queries that already take the period. Only the customer, user
    // and item filters are applied here.
    val heads      = kotlinx.coroutines.runBlocking { jualDao.selectHeadsByPeriod(dari, sampai) }
    val allDetails = kotlinx.coroutines.runBlocking { jualDao.selectDetailsByPeriod(dari, sampai) }
    val fHeads     = heads.filter { h ->
        (selectedCustomer.isEmpty() || h.customer == selectedCustomer) &&
        (selectedUserId.isEmpty() || (h.userId ?: "") == selectedUserId)
    }
    // The set of allowed transaction numbers links the filtered heads to their details.
    val vNoTrx = fHeads.map { it.noTrx }.toSet()
    // The item filter works on detail lines. A nota with no matching item disappears, and each
    // Total covers only the matching items.
    val fDet   = allDetails.filter { it.noTrx in vNoTrx && (selectedBarang.isEmpty() || it.kodeBarang == selectedBarang) }
    // Profit is total minus summed `subHpp`. For example, 100,000 minus 70,000 gives 30,000. Rows
    // are sorted by the date string.
    val rows = fDet.groupBy { it.noTrx }.map { (noTrx, items) ->
        val h     = fHeads.find { it.noTrx == noTrx }
        val total = items.sumOf { it.subTotal ?: 0.0 }
        val hpp   = items.sumOf { it.subHpp ?: 0.0 }
        listOf(noTrx, h?.tanggal ?: "", h?.namaCustomer ?: "", items.size.toString(), fmt(total), fmt(total - hpp))
    }.sortedBy { it[1] }
    // The grand total reparses the formatted Total column by removing commas.
    val grandTotal = rows.sumOf { it[4].replace(",", "").toDoubleOrNull() ?: 0.0 }
    return ListReportData(title="PENJUALAN PER NOTA", subtitle="Periode: $dari s/d $sampai",
        headers=listOf("No.Trx","Tanggal","Customer","Item","Total","Laba"),
        rows=rows, totalRow=listOf("GRAND TOTAL","","","",fmt(grandTotal),""))
}

// ── GROUP HELPER: Group by User ──
fun generateGroupByUser(
    dari: String, sampai: String,
    jualDao: snr.keikopos.db.dao.JualDao, fmt: (Double) -> String
): ListReportData {
    val heads      = kotlinx.coroutines.runBlocking { jualDao.selectHeadsByPeriod(dari, sampai) }
    val allDetails = kotlinx.coroutines.runBlocking { jualDao.selectDetailsByPeriod(dari, sampai) }
    // Heads are grouped by `userId`, with null labelled "Unknown". Nota counts come from heads,
    // and Item counts detail lines.
    val rows = heads.groupBy { it.userId ?: "Unknown" }.map { (user, hList) ->
        val noTrxs = hList.map { it.noTrx }.toSet()
        val dets   = allDetails.filter { it.noTrx in noTrxs }
        val total  = dets.sumOf { it.subTotal ?: 0.0 }
        val hpp    = dets.sumOf { it.subHpp ?: 0.0 }
        listOf(user, hList.size.toString(), dets.size.toString(), fmt(total), fmt(total - hpp))
    }.sortedByDescending { it[3].replace(",", "").toDoubleOrNull() ?: 0.0 }
    // The grand total reads column 3 back as a number, like the descending sort key above.
    val grandTotal = rows.sumOf { it[3].replace(",", "").toDoubleOrNull() ?: 0.0 }
    return ListReportData(title="PENJUALAN PER USER", subtitle="Periode: $dari s/d $sampai",
        headers=listOf("User","Nota","Item","Total","Laba"), rows=rows,
        totalRow=listOf("GRAND TOTAL","","",fmt(grandTotal),""))
}
