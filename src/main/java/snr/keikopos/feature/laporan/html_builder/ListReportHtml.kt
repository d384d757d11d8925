/*
 * Turns a ListReportData into either an HTML page or CSV text. buildListReportHtml writes the
 * company lines, title and subtitle, an optional flat table, one table per group, and finally the
 * grand total. All text passes through escapeHtml, and cells that look numeric are right-aligned.
 * buildListReportCsv writes rows in the same order but leaves out the company lines.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.generator.ListReportData

/** One movement on a stock card; [saldo] is filled when the running balance is known. */
data class StockCardRow(
    val tanggal: String,
    val noTrx: String,
    val tipe: String,
    val masuk: Double,
    val keluar: Double,
    val saldo: Double,
    val varian: String,
)

/** Escapes text for HTML. */
fun escapeHtml(text: String): String = text
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * True when only digits remain after removing ',', '.' and '-'. "1,250,000" and "-2.5" pass, and
 * so does a date such as "01-02".
 */
private fun looksNumeric(cell: String): Boolean =
    cell.isNotEmpty() && cell.replace(",", "").replace(".", "").replace("-", "").all { it.isDigit() }

private fun StringBuilder.tableRow(cells: List<String>, tag: String, cls: String = "") {
    // The class attribute is added only when given; total rows pass "total" so the tr.total style
    // makes them bold.
    append("<tr").append(if (cls.isNotEmpty()) " class=\"$cls\"" else "").append(">")
    cells.forEach { c ->
        val align = if (tag == "td" && looksNumeric(c)) " align=\"right\"" else ""
        append("<$tag$align>").append(escapeHtml(c)).append("</$tag>")
    }
    append("</tr>\n")
}

/** Renders a [ListReportData] as one HTML page (company, title, period, table or groups, total). */
fun buildListReportHtml(data: ListReportData): String = buildString {
    append("<html><head><meta charset=\"UTF-8\"><title>").append(escapeHtml(data.title)).append("</title>\n")
    append("<style>body{font-family:sans-serif;font-size:11px} table{border-collapse:collapse;width:100%;margin-bottom:8px}")
    append(" th,td{border:1px solid #999;padding:2px 4px} th{background:#e3f2fd} tr.total td{font-weight:bold;background:#f5f5f5}")
    append(" .grp{font-weight:bold;margin-top:8px}</style></head><body>\n")
    if (data.naPer.isNotEmpty()) append("<div><b>").append(escapeHtml(data.naPer)).append("</b></div>\n")
    if (data.alamat.isNotEmpty()) append("<div>").append(escapeHtml(data.alamat)).append("</div>\n")
    if (data.tlp.isNotEmpty()) append("<div>Telp: ").append(escapeHtml(data.tlp)).append("</div>\n")
    append("<h2>").append(escapeHtml(data.title)).append("</h2>\n")
    if (data.subtitle.isNotEmpty()) append("<div>").append(escapeHtml(data.subtitle)).append("</div><br>\n")
    // The flat table is written when there are headers or rows, even if groups follow.
    if (data.headers.isNotEmpty() || data.rows.isNotEmpty()) {
        append("<table>\n")
        if (data.headers.isNotEmpty()) tableRow(data.headers, "th")
        data.rows.forEach { tableRow(it, "td") }
        // Without groups the total closes the flat table; with groups it is written after the last
        // group instead.
        if (data.groups.isEmpty()) data.totalRow?.let { tableRow(it, "td", "total") }
        append("</table>\n")
    }
    data.groups.forEach { g ->
        g.headerLines.forEach { append("<div class=\"grp\">").append(escapeHtml(it)).append("</div>\n") }
        append("<table>\n")
        tableRow(g.detailHeaders, "th")
        g.detailRows.forEach { tableRow(it, "td") }
        g.subtotalRow?.let { tableRow(it, "td", "total") }
        append("</table>\n")
    }
    // With groups present, the grand total gets its own single-row table.
    if (data.groups.isNotEmpty()) data.totalRow?.let {
        append("<table>\n"); tableRow(it, "td", "total"); append("</table>\n")
    }
    // Printed when there are neither rows nor groups, even if a header-only table was written
    // above.
    if (data.rows.isEmpty() && data.groups.isEmpty()) append("<p>Tidak ada data.</p>\n")
    append("</body></html>\n")
}

/** Renders a [ListReportData] as CSV (headers, rows, total; grouped reports row by row). */
fun buildListReportCsv(data: ListReportData): String = buildString {
    fun line(cells: List<String>) {
        // A cell containing a comma, quote or newline is wrapped in quotes, with inner quotes
        // doubled. This means formatted numbers such as 1,250 end up quoted.
        append(cells.joinToString(",") { c -> if (c.any { it == ',' || it == '"' || it == '\n' }) "\"" + c.replace("\"", "\"\"") + "\"" else c })
        append("\n")
    }
    // The title comes first; the CSV has no company lines.
    line(listOf(data.title))
    if (data.subtitle.isNotEmpty()) line(listOf(data.subtitle))
    if (data.headers.isNotEmpty()) line(data.headers)
    data.rows.forEach { line(it) }
    data.groups.forEach { g ->
        g.headerLines.forEach { line(listOf(it)) }
        line(g.detailHeaders)
        g.detailRows.forEach { line(it) }
        g.subtotalRow?.let { line(it) }
    }
    // The total always comes last, after any groups.
    data.totalRow?.let { line(it) }
}
