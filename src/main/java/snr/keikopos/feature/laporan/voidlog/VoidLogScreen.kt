/*
 * Lists the void log entries whose createdAt falls in the chosen period in the shared report
 * table, one row of eight text cells per entry. The footer gives the row count and the sum of the
 * Nilai column, parsed back from its formatted text with commas removed.
 */
package snr.keikopos.feature.laporan.voidlog

import androidx.compose.runtime.Composable
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ReportTableScreen
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.inPeriod

/** Void log: removed lines, price edits, abandoned carts and voided sales of the period. */
@Composable
fun VoidLogScreen(onBack: () -> Unit) {
    ReportTableScreen(
        title = "Void Log",
        onBack = onBack,
        headers = listOf("Waktu", "Tipe", "Ref", "Nilai", "Customer", "Disetujui", "Dieksekusi", "Alasan"),
        rowsFor = { dari, sampai ->
            DatabaseHelper.database.jualVoidDao().selectAll().filter { inPeriod(it.createdAt, dari, sampai) }.map {
                // All entries are loaded, and the period filter runs in memory.
                listOf(it.createdAt ?: "", it.tipe, it.refId ?: "", formatReportNumber(it.nilai ?: 0.0), it.customer ?: "",
                    it.disetujuiOleh ?: "", it.dieksekusiOleh ?: "", it.alasan ?: "")
            }
        },
        footer = { rows -> listOf("TOTAL", "${rows.size} baris", "", formatReportNumber(rows.sumOf { it[3].replace(",", "").toDoubleOrNull() ?: 0.0 })) },
    )
}
