/*
 * Turns the report screen's selections into a ListReportData table and sends it to one output.
 * Each export function reads the current MutableState values and builds the table on
 * Dispatchers.IO. It uses buildGroupReport, buildTabularReport or, for products, a query written
 * inline. It then calls deliverListReport, which writes an HTML, CSV or XLSX file or fills the
 * viewer state. Any exception while building or delivering is caught in the export function and
 * only logged under the selected report name, so the caller gets neither a result nor an error.
 * The builders read DatabaseHelper.database and RepositorySwitcher directly, filter in memory and
 * format every number through formatReportNumber.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.akuntansi.generateBukuBesar
import snr.keikopos.feature.laporan.akuntansi.generateLabaRugi
import snr.keikopos.feature.laporan.akuntansi.generateLabaRugiMultiBulan
import snr.keikopos.feature.laporan.akuntansi.generateNeraca
import snr.keikopos.feature.laporan.akuntansi.generateNeracaMutasi
import snr.keikopos.feature.laporan.akuntansi.generatePerubahanModal
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.generator.writeListReportXlsx
import snr.keikopos.feature.laporan.html_builder.buildListReportCsv
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.feature.laporan.master.generateBiayaOperasional
import snr.keikopos.feature.laporan.master.generateDaftarCustomer
import snr.keikopos.feature.laporan.master.generateDaftarHutang
import snr.keikopos.feature.laporan.master.generateDaftarPiutang
import snr.keikopos.feature.laporan.master.generateDaftarSupplier
import snr.keikopos.feature.laporan.master.generateHutangJatuhTempo
import snr.keikopos.feature.laporan.master.generatePembayaranHutang
import snr.keikopos.feature.laporan.master.generatePenerimaanPiutang
import snr.keikopos.feature.laporan.master.generatePiutangJatuhTempo
import snr.keikopos.feature.laporan.pembelian.generateGroupByNota
import snr.keikopos.feature.laporan.pembelian.generateGroupByUser
import snr.keikopos.feature.laporan.pembelian.generatePembelianByBarang
import snr.keikopos.feature.laporan.pembelian.generatePembelianByNotaFull
import snr.keikopos.feature.laporan.pembelian.generatePembelianBySupplier
import snr.keikopos.feature.laporan.pembelian.generatePembelianBySupplierGrouped
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.stock.buildKartuStockData
import snr.keikopos.feature.laporan.stock.kartuStockToListReportData
import snr.keikopos.feature.laporan.tempDir
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

/**
 * Puts a finished list report where [type] asks: TAMPILKAN into the viewer (as HTML text when
 * [reportHtml] is given, else as a file in defaultReportDir), HTML into defaultReportDir and the
 * system browser, CSV and EXCEL into tempDir, opened with the system's program.
 * Returns the file written, if any.
 */
internal fun deliverListReport(
    data: ListReportData,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
    reportHtml: MutableState<String>? = null,
): String? {
    // Each branch gives back the path it wrote. A type other than the four listed gives null and
    // writes nothing.
    val path = when (type) {
        "TAMPILKAN" -> {
            // The HTML is built before the branch, so it is built whether it ends up in reportHtml
            // or in a file.
            val html = buildListReportHtml(data)
            if (reportHtml != null) {
                reportHtml.value = html
                // No file is written in this case, so null is returned and reportUrl keeps its old
                // value.
                null
            } else {
                "$defaultReportDir/$fileName.html".also { File(it).writeText(html); reportUrl.value = it }
            }.also { showViewer.value = true }
        }
        "HTML" -> "$defaultReportDir/$fileName.html".also { File(it).writeText(buildListReportHtml(data)); fileDownloader.openLocalFile(it) }
        "CSV" -> "$tempDir/$fileName.csv".also { File(it).writeText(buildListReportCsv(data)); fileDownloader.openLocalFile(it) }
        "EXCEL" -> "$tempDir/$fileName.xlsx".also { writeListReportXlsx(data, it); fileDownloader.openLocalFile(it) }
        else -> null
    }
    // When nothing was written, including for an unknown type, the log shows "viewer" instead of a
    // path.
    logToFile("LaporanSection", "${data.title} $type selesai: ${path ?: "viewer"}")
    // Callers in this file ignore the returned path.
    return path
}

/** Product list (Daftar Produk) with stock, filtered by jenis and item. */
suspend fun exportProdukBlock(
    repositorySwitcher: RepositorySwitcher,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    selectedJenis: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
) {
    // Failures in the query, the formatting or the file writes all land in the catch below, and
    // nothing reaches the caller.
    try {
        // Only building the table runs on the IO dispatcher. Delivery afterwards runs on the
        // caller's dispatcher.
        val data = withContext(Dispatchers.IO) {
            // An empty jenis or barang selection means no filter on that field. An item stays only
            // if it passes both filters.
            val list = repositorySwitcher.barangRepository.getVBarangList()
                .filter { selectedJenis.value.isEmpty() || it.jenis == selectedJenis.value }
                .filter { selectedBarang.value.isEmpty() || it.kode == selectedBarang.value }
            ListReportData(
                title = "DAFTAR PRODUK",
                subtitle = "Jumlah: ${list.size} barang",
                headers = listOf("Kode", "Nama", "Jenis", "Satuan", "Harga", "HPP", "Stok"),
                rows = list.map {
                    // A null nama, jenis or satuan becomes an empty cell, and a null harga or hpp
                    // becomes 0, so every row has the seven header columns.
                    listOf(it.kode, it.nama ?: "", it.jenis ?: "", it.satuan ?: "", formatReportNumber(it.harga ?: 0.0),
                        formatReportNumber(it.hpp ?: 0.0), formatReportNumber(it.stok))
                },
            )
        }
        // No reportHtml is passed here, so TAMPILKAN writes an .html file into defaultReportDir
        // and points reportUrl at it.
        deliverListReport(data, type, fileName, fileDownloader, reportUrl, showViewer)
    } catch (e: Exception) {
        // Only the exception message is logged; the stack trace and exception type are dropped.
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value}: ${e.message}")
    }
}

/** Sales grouped by item, payment, customer type, customer, top sellers, stock or user. */
suspend fun exportGroupBlock(
    groupBy: SalesGroupBy,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    selectedCustomer: MutableState<String>,
    selectedUserId: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedSort: MutableState<String>,
    selectedTipeCustomer: MutableState<String>,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
) {
    try {
        val data = withContext(Dispatchers.IO) {
            // The state values are read once here, so selections changed while the query runs do
            // not affect this report.
            buildGroupReport(groupBy, dari.value, sampai.value, selectedCustomer.value, selectedUserId.value,
                selectedBarang.value, selectedSort.value, selectedTipeCustomer.value)
        }
        deliverListReport(data, type, fileName, fileDownloader, reportUrl, showViewer)
    } catch (e: Exception) {
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value}: ${e.message}")
    }
}

/** Builds a grouped sales report from the period's saved sales. */
internal fun buildGroupReport(
    groupBy: SalesGroupBy, dari: String, sampai: String, customer: String, userId: String,
    barang: String, sort: String, tipeCustomer: String,
): ListReportData {
    // Runs its queries on the calling thread; exportGroupBlock calls it inside
    // withContext(Dispatchers.IO).
    val db = DatabaseHelper.database
    val fmt = ::formatReportNumber
    // An empty customer or userId keeps every head. A head whose userId is null matches only when
    // the user filter is empty.
    val heads = db.jualDao().selectHeadsByPeriod(dari, sampai).filter {
        (customer.isEmpty() || it.customer == customer) && (userId.isEmpty() || (it.userId ?: "") == userId)
    }
    // This set of transaction numbers carries the customer and user filters over to the detail
    // lines, which are fetched by period on their own.
    val noTrx = heads.map { it.noTrx }.toSet()
    // The barang filter applies only to detail lines. Groupings built from heads alone, such as
    // CARA_BAYAR and TIPE_CUSTOMER, ignore it.
    val details = db.jualDao().selectDetailsByPeriod(dari, sampai)
        .filter { it.noTrx in noTrx && (barang.isEmpty() || it.kodeBarang == barang) }
    val subtitle = "Periode: $dari s/d $sampai"
    // Net value of one sale is total minus discAkhir plus charge, with nulls as 0. For example,
    // 100000 - 5000 + 2000 = 97000. Head groupings sum this, while item groupings sum detail
    // subTotal instead.
    val netOf = { h: snr.keikopos.db.entities.JualHeadEntity -> h.total - (h.discAkhir ?: 0.0) + (h.charge ?: 0.0) }

    // Item rows: Kode, Nama, Satuan, Qty, Laba, Total.
    fun itemRows() = details.groupBy { it.kodeBarang ?: "" }.map { (kode, items) ->
        val total = items.sumOf { it.subTotal ?: 0.0 }
        // Nama and satuan come from the first detail line of each kode, and a null kode groups
        // under an empty code. Laba is summed subTotal minus summed subHpp: subtotals 30000 and
        // 20000 with HPP 35000 give 15000.
        listOf(kode, items.first().namaBarang ?: "", items.first().satuan ?: "", fmt(items.sumOf { it.qty ?: 0.0 }),
            fmt(total - items.sumOf { it.subHpp ?: 0.0 }), fmt(total))
    }
    // A sort of QTY or NAMA overrides the comparator the caller passes. NAMA uses the reverse of
    // DescendingTextColumn1Comparator's order, and any other sort value uses byTotal.
    fun sorted(rows: List<List<String>>, byTotal: Comparator<List<String>>): List<List<String>> = when (sort) {
        "QTY" -> rows.sortedWith(DescendingColumn3Comparator())
        "NAMA" -> rows.sortedWith(DescendingTextColumn1Comparator()).reversed()
        else -> rows.sortedWith(byTotal)
    }
    // Grand totals are parsed back from the formatted cells. Commas are stripped first, and a cell
    // that still fails to parse counts as 0.
    fun total(rows: List<List<String>>, col: Int) = rows.sumOf { it[col].replace(",", "").toDoubleOrNull() ?: 0.0 }

    // Each branch builds its own header list and a grand-total row with the same number of
    // columns.
    return when (groupBy) {
        SalesGroupBy.BARANG, SalesGroupBy.TOP_SALES -> {
            // TOP_SALES is the BARANG table cut to its first 20 rows after sorting, so its grand
            // total covers only those 20.
            val rows = sorted(itemRows(), DescendingColumn5Comparator()).let { if (groupBy == SalesGroupBy.TOP_SALES) it.take(20) else it }
            ListReportData(if (groupBy == SalesGroupBy.TOP_SALES) "TOP SALES" else "PENJUALAN PER BARANG", subtitle,
                listOf("Kode", "Nama", "Satuan", "Qty", "Laba", "Total"), rows,
                listOf("GRAND TOTAL", "", "", fmt(total(rows, 3)), fmt(total(rows, 4)), fmt(total(rows, 5))))
        }
        SalesGroupBy.SALES_STOCK -> {
            // Stock for a kode is the sum of all its non-deleted stock rows across every location,
            // whatever lokasi the screen shows.
            val stock = db.stockDao().selectAllStock().filter { it.isDeleted == 0 }
                .groupBy { it.kode ?: "" }.mapValues { (_, r) -> r.sumOf { it.stok } }
            // Stock is added as a seventh cell after sorting. A sold item that has no stock row
            // shows 0.
            val rows = sorted(itemRows(), DescendingColumn5Comparator()).map { it + fmt(stock[it[0]] ?: 0.0) }
            ListReportData("PENJUALAN & STOK", subtitle, listOf("Kode", "Nama", "Satuan", "Qty", "Laba", "Total", "Stok"), rows,
                listOf("GRAND TOTAL", "", "", fmt(total(rows, 3)), fmt(total(rows, 4)), fmt(total(rows, 5)), ""))
        }
        SalesGroupBy.CARA_BAYAR -> {
            // A null or blank metodeBayar falls back on nonTunai: above 0 counts as NON TUNAI,
            // otherwise TUNAI.
            val rows = heads.groupBy { it.metodeBayar?.ifBlank { null } ?: if ((it.nonTunai ?: 0.0) > 0.0) "NON TUNAI" else "TUNAI" }
                .map { (cara, hs) -> listOf(cara, fmt(hs.sumOf(netOf)), hs.size.toString()) }
                .sortedWith(DescendingColumn1Comparator())
            // The Jml Nota grand total is heads.size, which equals the sum of the row counts
            // because every head lands in exactly one group.
            ListReportData("PENJUALAN PER CARA BAYAR", subtitle, listOf("Cara Bayar", "Total", "Jml Nota"), rows,
                listOf("GRAND TOTAL", fmt(total(rows, 1)), heads.size.toString()))
        }
        SalesGroupBy.TIPE_CUSTOMER -> {
            // A customer whose tipeHarga is null or blank maps to Standard. Sales whose customer
            // code is not in the customer list also fall to Standard on the next line.
            val tipeOf = db.customerDao().selectAllList().associate { it.kode to (it.tipeHarga?.ifBlank { null } ?: "Standard") }
            // The tipeCustomer filter drops whole groups after grouping. An empty filter keeps
            // them all.
            val rows = heads.groupBy { tipeOf[it.customer ?: ""] ?: "Standard" }
                .filterKeys { tipeCustomer.isEmpty() || it == tipeCustomer }
                .map { (tipe, hs) -> listOf(tipe, fmt(hs.sumOf(netOf)), hs.size.toString()) }
                .sortedWith(DescendingColumn1Comparator())
            // The Nota total sums the shown rows, so groups dropped by the tipeCustomer filter are
            // not counted, unlike the other groupings, which use heads.size.
            ListReportData("PENJUALAN PER TIPE CUSTOMER", subtitle, listOf("Tipe Customer", "Total", "Jml Nota"), rows,
                listOf("GRAND TOTAL", fmt(total(rows, 1)), rows.sumOf { it[2].toInt() }.toString()))
        }
        SalesGroupBy.CUSTOMER -> {
            // Heads with a null customer group under an empty code, and the customer name comes
            // from the first head of the group.
            val rows = heads.groupBy { it.customer ?: "" }.map { (kode, hs) ->
                val dets = details.filter { d -> hs.any { it.noTrx == d.noTrx } }
                // Item counts detail lines after the barang filter, while Total sums the heads'
                // net values. So choosing a barang changes Item but not Total.
                listOf(kode, hs.first().namaCustomer ?: "", hs.size.toString(), dets.size.toString(), fmt(hs.sumOf(netOf)))
            }.sortedWith(DescendingColumn4CopyComparator())
            ListReportData("PENJUALAN PER CUSTOMER", subtitle, listOf("Kode", "Customer", "Nota", "Item", "Total"), rows,
                listOf("GRAND TOTAL", "", heads.size.toString(), "", fmt(total(rows, 4))))
        }
        SalesGroupBy.SALES_USERS -> {
            // Heads with a null userId group under "Unknown".
            val rows = heads.groupBy { it.userId ?: "Unknown" }.map { (user, hs) ->
                val dets = details.filter { d -> hs.any { it.noTrx == d.noTrx } }
                val net = hs.sumOf(netOf)
                // Laba per user is the heads' net value minus the HPP of their detail lines. For
                // example, net 97000 with HPP 60000 gives 37000.
                listOf(user, hs.size.toString(), dets.size.toString(), fmt(net), fmt(net - dets.sumOf { it.subHpp ?: 0.0 }))
            }.sortedWith(DescendingColumn3Comparator())
            ListReportData("PENJUALAN PER USER", subtitle, listOf("User", "Nota", "Item", "Total", "Laba"), rows,
                listOf("GRAND TOTAL", heads.size.toString(), "", fmt(total(rows, 3)), fmt(total(rows, 4))))
        }
    }
}

/** The tabular reports (master lists, receivables, payables, purchases, stock...). */
suspend fun exportTabularBlock(
    labels: ProductionLabels,
    type: String,
    sessionManager: SessionManager,
    repositorySwitcher: RepositorySwitcher,
    fileName: String,
    fileDownloader: FileDownloader,
    selectedReport: MutableState<String>,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedJenis: MutableState<String>,
    selectedLokasi: MutableState<String>,
    selectedMutasiFilter: MutableState<String>,
    selectedCustomer: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedUserId: MutableState<String>,
    selectedStatus: MutableState<String>,
    selectedTipeProduksi: MutableState<String>,
    reportHtml: MutableState<String>,
    selectedCompareMode: MutableState<Boolean>,
    selectedAkun: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
) {
    try {
        val data = withContext(Dispatchers.IO) {
            buildTabularReport(selectedReport.value, labels, repositorySwitcher, dari.value, sampai.value,
                selectedBarang.value, selectedJenis.value, selectedLokasi.value, selectedCustomer.value,
                selectedSupplier.value, selectedUserId.value, selectedAkun.value)
        }
        // reportHtml is passed here, so TAMPILKAN shows the HTML text in the viewer without
        // writing a file. The table also goes through withPerusahaan with the session before
        // delivery.
        deliverListReport(withPerusahaan(data, sessionManager), type, fileName, fileDownloader, reportUrl, showViewer, reportHtml)
    } catch (e: Exception) {
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value}: ${e.message}")
    }
}

/** Builds one tabular report by its menu name. */
internal suspend fun buildTabularReport(
    name: String, labels: ProductionLabels, repositorySwitcher: RepositorySwitcher,
    dari: String, sampai: String, barang: String, jenis: String, lokasi: String,
    customer: String, supplier: String, userId: String, akun: String = "",
): ListReportData {
    // exportTabularBlock calls this inside withContext(Dispatchers.IO), and the queries below run
    // there.
    val db = DatabaseHelper.database
    val fmt = ::formatReportNumber
    // Only reports built in this function use this subtitle. The delegated generators receive dari
    // and sampai themselves.
    val periode = "Periode: $dari s/d $sampai"
    // Items with stock at the chosen location (or over all locations).
    fun stockRows() = if (lokasi.isEmpty()) repositorySwitcher.barangRepository.getVBarangList() else {
        // With a location chosen, stock comes from that location's non-deleted rows. If a kode has
        // several such rows, associate keeps the last one.
        val stok = db.stockDao().selectAllStock().filter { it.isDeleted == 0 && it.lokasi == lokasi }.associate { (it.kode ?: "") to it.stok }
        // Items without a stock row at the location stay in the list with stock 0. Only the jenis
        // and barang filters after this remove items.
        repositorySwitcher.barangRepository.getVBarangList().map { it.copy(lokasi = lokasi, stok = stok[it.kode] ?: 0.0) }
    }.filter { (jenis.isEmpty() || it.jenis == jenis) && (barang.isEmpty() || it.kode == barang) }
    // Empty lokasi means the item list's own stock values are used, and the subtitle reads "Semua
    // lokasi".
    val lokasiText = if (lokasi.isEmpty()) "Semua lokasi" else "Lokasi: $lokasi"

    // Report names are matched exactly. Any other name falls to the else branch and gives a
    // placeholder report, not an error.
    return when (name) {
        "Daftar Customer" -> generateDaftarCustomer(customer, fmt)
        "Daftar Piutang" -> generateDaftarPiutang(customer, fmt)
        "Penerimaan Piutang" -> generatePenerimaanPiutang(dari, sampai, customer, fmt)
        "Piutang Jatuh Tempo" -> generatePiutangJatuhTempo(dari, sampai, customer, db.jualDao(), fmt)
        "Daftar Supplier" -> generateDaftarSupplier(supplier)
        "Daftar Hutang" -> generateDaftarHutang(supplier, fmt)
        "Pembayaran Hutang" -> generatePembayaranHutang(dari, sampai, supplier, fmt)
        "Hutang Jatuh Tempo" -> generateHutangJatuhTempo(dari, sampai, supplier, db.beliDao(), fmt)
        "Biaya Operasional" -> generateBiayaOperasional(dari, sampai, fmt)
        "Group By Nota" -> generateGroupByNota(dari, sampai, customer, userId, barang, db.jualDao(), fmt)
        "Group By User" -> generateGroupByUser(dari, sampai, db.jualDao(), fmt)
        "By Nota" -> generatePembelianByNotaFull(dari, sampai, supplier, db.beliDao(), fmt)
        "By Supplier" -> if (supplier.isEmpty()) generatePembelianBySupplier(dari, sampai, db.beliDao(), fmt)
            else generatePembelianBySupplierGrouped(dari, sampai, supplier, db.beliDao(), fmt)
        "By Barang" -> generatePembelianByBarang(barang, db.beliDao(), fmt)
        "Stock" -> stockRows().let { list ->
            ListReportData("LAPORAN STOK", lokasiText, listOf("Kode", "Nama", "Jenis", "Satuan", "Stok"),
                list.map { listOf(it.kode, it.nama ?: "", it.jenis ?: "", it.satuan ?: "", fmt(it.stok)) },
                listOf("TOTAL", "", "", "", fmt(list.sumOf { it.stok })))
        }
        "Nilai Stock" -> stockRows().let { list ->
            ListReportData("NILAI STOK", lokasiText, listOf("Kode", "Nama", "Stok", "HPP", "Nilai"),
                list.map { listOf(it.kode, it.nama ?: "", fmt(it.stok), fmt(it.hpp ?: 0.0), fmt(it.stok * (it.hpp ?: 0.0))) },
                listOf("TOTAL", "", "", "", fmt(list.sumOf { it.stok * (it.hpp ?: 0.0) })))
        }
        "Perhitungan Stok" -> stockRows().let { list ->
            ListReportData("FORM PERHITUNGAN STOK", lokasiText, listOf("Kode", "Nama", "Satuan", "Stok Sistem", "Stok Fisik", "Selisih"),
                list.map { listOf(it.kode, it.nama ?: "", it.satuan ?: "", fmt(it.stok), "", "") })
        }
        "Opname" -> db.stockOpnameDao().selectAll()
            .filter { o -> o.tanggal != null && o.tanggal.replace('T', ' ') >= dari && o.tanggal.replace('T', ' ') <= sampai }
            .filter { (lokasi.isEmpty() || it.lokasi == lokasi) && (barang.isEmpty() || it.kodeBarang == barang) }
            .sortedBy { it.tanggal }
            .let { list ->
                ListReportData("HASIL STOCK OPNAME", periode, listOf("Tanggal", "No.Trx", "Kode", "Nama", "Sistem", "Fisik", "Selisih"),
                    list.map { listOf(it.tanggal ?: "", it.noTrx, it.kodeBarang, it.namaBarang ?: "", fmt(it.stokSistem ?: 0.0),
                        fmt(it.stokFisik ?: 0.0), fmt(it.selisih ?: 0.0)) })
            }
        "Retur Jual" -> db.returJualDao().selectRecentHeads("", dari, sampai, Int.MAX_VALUE, 0)
            .filter { customer.isEmpty() || it.customer == customer }.sortedBy { it.tanggal }
            .let { list ->
                ListReportData("RETUR PENJUALAN", periode, listOf("Tanggal", "No.Trx", "No.Jual", "Customer", "Nominal"),
                    list.map { listOf(it.tanggal ?: "", it.noTrx, it.noJual ?: "", it.namaCustomer ?: "", fmt(it.nominal ?: 0.0)) },
                    listOf("TOTAL", "", "", "", fmt(list.sumOf { it.nominal ?: 0.0 })))
            }
        "Retur Beli" -> db.returBeliDao().selectRecentHeads("", dari, sampai, Int.MAX_VALUE, 0)
            .filter { supplier.isEmpty() || it.supplier == supplier }.sortedBy { it.tanggal }
            .let { list ->
                ListReportData("RETUR PEMBELIAN", periode, listOf("Tanggal", "No.Trx", "Supplier", "Total"),
                    list.map { listOf(it.tanggal ?: "", it.noTrx, it.namaSupplier ?: "", fmt(it.grandTotal ?: it.nominal ?: 0.0)) },
                    listOf("TOTAL", "", "", fmt(list.sumOf { it.grandTotal ?: it.nominal ?: 0.0 })))
            }
        "Kartu Stock" -> {
            // Without a barang the card is a placeholder report carrying the prompt, and no stock
            // query runs.
            if (barang.isEmpty()) ListReportData("KARTU STOK", "Pilih barang terlebih dahulu.")
            else {
                // stockRows is filtered to the chosen barang, so the first row is that item. If it
                // is missing, opening stock 0 and an empty name are used.
                val item = stockRows().firstOrNull()
                // An empty lokasi is passed on as null.
                val data = buildKartuStockData(barang, item?.stok ?: 0.0, dari, sampai, lokasi.ifEmpty { null }, labels)
                kartuStockToListReportData("KARTU STOK", periode, barang, item?.nama ?: "", data)
            }
        }
        "Neraca - Skontro", "Neraca - Staffel" ->
            generateNeraca(sampai, name == "Neraca - Skontro", repositorySwitcher.laporanAkuntansiRepository, fmt)
        "Neraca - Mutasi" -> generateNeracaMutasi(dari, sampai, db, fmt)
        "Laba Rugi HTML" -> generateLabaRugi(dari, sampai, db, fmt)
        "Laba Rugi Multi-Bulan" -> generateLabaRugiMultiBulan(sampai, db, fmt)
        "Perubahan Modal" -> generatePerubahanModal(dari, sampai, db, fmt)
        "Buku Besar HTML" -> generateBukuBesar(dari, sampai, akun, db, fmt)
        // Arus Kas, production, unit and restaurant reports have no local generator yet.
        else -> ListReportData(name.uppercase(), "Laporan ini belum tersedia.")
    }
}
