package snr.keikopos.feature.laporan.generator

import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * A tabular report: plain [rows] under [headers], or [groups] each with its own header lines,
 * detail table and subtotal. [naPer], [alamat] and [tlp] are the company shown above the title.
 */
data class ListReportData(
    val title: String,
    val subtitle: String,
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val totalRow: List<String>? = null,
    val groups: List<ReportGroup> = emptyList(),
    val naPer: String = "",
    val alamat: String = "",
    val tlp: String = "",
)

/** One block of a grouped report (a nota, a supplier...). */
data class ReportGroup(
    val headerLines: List<String>,
    val detailHeaders: List<String>,
    val detailRows: List<List<String>> = emptyList(),
    val subtotalRow: List<String>? = null,
)

/** Number for a report cell: "," between thousands, up to two decimals ("1,250,000", "2.5"). */
fun formatReportNumber(value: Double): String =
    DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(value)

/** Folder for generated report files: `~/KeikoPOS/Laporan` (made if missing). */
val defaultReportDir: String
    get() = File(System.getProperty("user.home"), "KeikoPOS/Laporan").apply { mkdirs() }.path

/** Writes [data] as an Excel workbook: one sheet, the table or the groups one under another. */
fun writeListReportXlsx(data: ListReportData, path: String) {
    org.apache.poi.xssf.usermodel.XSSFWorkbook().use { wb ->
        val sheet = wb.createSheet(data.title.take(31).replace(Regex("[\\\\/?*\\[\\]:]"), " ").ifBlank { "Laporan" })
        var r = 0
        fun row(cells: List<String>) {
            val xr = sheet.createRow(r++)
            cells.forEachIndexed { i, c ->
                // Cells written by formatReportNumber go in as numbers.
                val n = if (c.isNotEmpty() && c.matches(Regex("-?[0-9][0-9,]*(\\.[0-9]+)?"))) c.replace(",", "").toDoubleOrNull() else null
                if (n != null) xr.createCell(i).setCellValue(n) else xr.createCell(i).setCellValue(c)
            }
        }
        if (data.naPer.isNotEmpty()) row(listOf(data.naPer))
        row(listOf(data.title))
        if (data.subtitle.isNotEmpty()) row(listOf(data.subtitle))
        if (data.headers.isNotEmpty()) row(data.headers)
        data.rows.forEach { row(it) }
        data.groups.forEach { g ->
            g.headerLines.forEach { row(listOf(it)) }
            row(g.detailHeaders)
            g.detailRows.forEach { row(it) }
            g.subtotalRow?.let { row(it) }
        }
        data.totalRow?.let { row(it) }
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { wb.write(it) }
    }
}
