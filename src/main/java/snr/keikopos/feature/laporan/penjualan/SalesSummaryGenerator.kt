/*
 * Writes one SalesSummaryData as HTML, CSV or an xlsx workbook. summaryLines chooses the
 * label/value pairs for the level, and all three writers use it. Item lines are added only at
 * WITH_DETAIL or above, a test that relies on enum declaration order. HTML uses formatted numbers,
 * CSV uses plain numbers, and the workbook stores numeric cells with details on a second sheet.
 * The generate methods create the parent folder and overwrite the target file.
 */
package snr.keikopos.feature.laporan.penjualan

import java.io.File
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.html_builder.escapeHtml

/** Depth of a sales summary; WITH_DETAIL and MORE_DETAIL (declared last) list the item lines. */
enum class SalesSummaryLevel { SUMMARY, NO_DETAIL, BKP_NON_BKP, WITH_DETAIL, MORE_DETAIL }

/** Grouping of the grouped sales reports. */
enum class SalesGroupBy { BARANG, CARA_BAYAR, TIPE_CUSTOMER, CUSTOMER, TOP_SALES, SALES_STOCK, SALES_USERS }

/**
 * One sold item line, used only at the detail levels. The amounts arrive already computed, and the
 * writers only format them.
 */
data class SalesDetailItem(
    val noTrx: String,
    val tanggal: String,
    val namaBarang: String,
    val qty: Double,
    val satuan: String,
    val harga: Double,
    val subDiscount: Double,
    val subTotal: Double,
    val subHpp: Double,
    val margin: Double,
    val isBkp: Boolean,
    val userId: String,
    val customer: String,
)

/**
 * Totals arrive already computed. bkpNetSales and nonBkpNetSales are printed only at BKP_NON_BKP,
 * and detailItems only at the detail levels.
 */
data class SalesSummaryData(
    val startDate: String,
    val endDate: String,
    val summaryLevel: SalesSummaryLevel,
    val totalTransactions: Int,
    val totalSales: Double,
    val totalDiscount: Double,
    val totalCharge: Double,
    val netSales: Double,
    val totalTunai: Double,
    val totalNonTunai: Double,
    val totalHpp: Double,
    val grossProfit: Double,
    val avgTransactionValue: Double,
    val detailItems: List<SalesDetailItem>,
    val bkpNetSales: Double,
    val nonBkpNetSales: Double,
)

/** Writes a sales summary as HTML, CSV or an Excel workbook. */
class SalesSummaryGenerator {

    /** (label, value) lines of the summary block, by level. */
    fun summaryLines(data: SalesSummaryData): List<Pair<String, Double>> = buildList {
        // The count is stored as a Double so it fits the list type. It prints as a whole number:
        // 12.0 gives "12".
        add("Jumlah Transaksi" to data.totalTransactions.toDouble())
        add("Total Penjualan" to data.totalSales)
        add("Total Diskon" to data.totalDiscount)
        add("Total Charge" to data.totalCharge)
        add("Penjualan Bersih" to data.netSales)
        // NO_DETAIL stops after net sales. Every other level, the detail levels included, adds the
        // payment split, HPP, profit and average.
        if (data.summaryLevel != SalesSummaryLevel.NO_DETAIL) {
            add("Tunai" to data.totalTunai)
            add("Non Tunai" to data.totalNonTunai)
            add("Total HPP" to data.totalHpp)
            add("Laba Kotor" to data.grossProfit)
            add("Rata-rata per Transaksi" to data.avgTransactionValue)
        }
        // The BKP lines appear only at exactly BKP_NON_BKP, not at the detail levels.
        if (data.summaryLevel == SalesSummaryLevel.BKP_NON_BKP) {
            add("Penjualan BKP" to data.bkpNetSales)
            add("Penjualan Non BKP" to data.nonBkpNetSales)
        }
    }

    /**
     * These 13 columns must stay in the same order as detailCells, the CSV detail row and the
     * workbook cells.
     */
    private val detailHeaders = listOf("No.Trx", "Tanggal", "Barang", "Qty", "Satuan", "Harga", "Diskon", "Subtotal", "HPP", "Margin", "BKP", "User", "Customer")

    private fun detailCells(d: SalesDetailItem): List<String> = listOf(
        d.noTrx, d.tanggal, d.namaBarang, formatReportNumber(d.qty), d.satuan, formatReportNumber(d.harga),
        formatReportNumber(d.subDiscount), formatReportNumber(d.subTotal), formatReportNumber(d.subHpp),
        formatReportNumber(d.margin), if (d.isBkp) "Ya" else "Tidak", d.userId, d.customer,
    )

    fun html(data: SalesSummaryData): String = buildString {
        append("<html><head><meta charset=\"UTF-8\"><title>Ringkasan Penjualan</title>")
        append("<style>body{font-family:sans-serif;font-size:11px} table{border-collapse:collapse} th,td{border:1px solid #999;padding:2px 4px} th{background:#e3f2fd}</style>")
        append("</head><body>\n<h2>RINGKASAN PENJUALAN</h2>\n")
        append("<div>Periode: ").append(escapeHtml(data.startDate)).append(" s/d ").append(escapeHtml(data.endDate)).append("</div><br>\n")
        append("<table>\n")
        summaryLines(data).forEach { (label, value) ->
            append("<tr><td>").append(escapeHtml(label)).append("</td><td align=\"right\">").append(formatReportNumber(value)).append("</td></tr>\n")
        }
        append("</table>\n")
        // The comparison follows declaration order, so WITH_DETAIL and MORE_DETAIL both pass and
        // print the same table.
        if (data.summaryLevel >= SalesSummaryLevel.WITH_DETAIL) {
            append("<h3>Detail</h3>\n<table>\n<tr>")
            detailHeaders.forEach { append("<th>").append(it).append("</th>") }
            append("</tr>\n")
            data.detailItems.forEach { d ->
                append("<tr>")
                detailCells(d).forEach { append("<td>").append(escapeHtml(it)).append("</td>") }
                append("</tr>\n")
            }
            append("</table>\n")
        }
        append("</body></html>\n")
    }

    fun csv(data: SalesSummaryData): String = buildString {
        // Wraps a field with a comma, quote or newline in quotes and doubles any quotes inside it.
        fun cell(s: String) = if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
        append("Ringkasan Penjualan\n")
        append("Periode,").append(cell(data.startDate)).append(",").append(cell(data.endDate)).append("\n")
        // Plain numbers in CSV, so spreadsheets read them as numbers.
        summaryLines(data).forEach { (label, value) -> append(cell(label)).append(",").append(plain(value)).append("\n") }
        if (data.summaryLevel >= SalesSummaryLevel.WITH_DETAIL) {
            // The headers are constants without commas, so they are joined without quoting.
            append(detailHeaders.joinToString(",")).append("\n")
            data.detailItems.forEach { d ->
                append(listOf(cell(d.noTrx), cell(d.tanggal), cell(d.namaBarang), plain(d.qty), cell(d.satuan), plain(d.harga),
                    plain(d.subDiscount), plain(d.subTotal), plain(d.subHpp), plain(d.margin), if (d.isBkp) "Ya" else "Tidak",
                    cell(d.userId), cell(d.customer)).joinToString(",")).append("\n")
            }
        }
    }

    /**
     * Whole values print without ".0": 1500.0 gives "1500", while 2.5 stays "2.5". Infinity fails
     * the test and prints "Infinity", and NaN never equals its floor, so it prints "NaN".
     */
    private fun plain(v: Double): String = if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()

    fun generateHtml(data: SalesSummaryData, path: String) {
        File(path).apply { parentFile?.mkdirs() }.writeText(html(data))
    }

    fun generateCsv(data: SalesSummaryData, path: String) {
        File(path).apply { parentFile?.mkdirs() }.writeText(csv(data))
    }

    fun generateXlsx(data: SalesSummaryData, path: String) {
        XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet("Ringkasan")
            var r = 0
            sheet.createRow(r++).createCell(0).setCellValue("Ringkasan Penjualan")
            sheet.createRow(r++).apply {
                createCell(0).setCellValue("Periode")
                createCell(1).setCellValue(data.startDate)
                createCell(2).setCellValue(data.endDate)
            }
            summaryLines(data).forEach { (label, value) ->
                sheet.createRow(r++).apply { createCell(0).setCellValue(label); createCell(1).setCellValue(value) }
            }
            if (data.summaryLevel >= SalesSummaryLevel.WITH_DETAIL) {
                // A second sheet is made only at the detail levels. Row 0 holds the headers, so
                // item i goes on row i + 1.
                val detail = wb.createSheet("Detail")
                detail.createRow(0).apply { detailHeaders.forEachIndexed { i, h -> createCell(i).setCellValue(h) } }
                data.detailItems.forEachIndexed { i, d ->
                    detail.createRow(i + 1).apply {
                        createCell(0).setCellValue(d.noTrx); createCell(1).setCellValue(d.tanggal)
                        createCell(2).setCellValue(d.namaBarang); createCell(3).setCellValue(d.qty)
                        createCell(4).setCellValue(d.satuan); createCell(5).setCellValue(d.harga)
                        createCell(6).setCellValue(d.subDiscount); createCell(7).setCellValue(d.subTotal)
                        createCell(8).setCellValue(d.subHpp); createCell(9).setCellValue(d.margin)
                        createCell(10).setCellValue(if (d.isBkp) "Ya" else "Tidak")
                        createCell(11).setCellValue(d.userId); createCell(12).setCellValue(d.customer)
                    }
                }
            }
            // The file is written inside use, before the workbook is closed.
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { wb.write(it) }
        }
    }
}
