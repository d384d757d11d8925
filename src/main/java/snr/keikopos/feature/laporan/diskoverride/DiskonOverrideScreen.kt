/*
 * Shows the discount-override report. ReportTableScreen hands a date range to rowsFor, which reads
 * every override row and keeps those whose time falls in the range. Each kept row becomes ten text
 * cells, in the same order as the headers.
 */
package snr.keikopos.feature.laporan.diskoverride

import androidx.compose.runtime.Composable
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ReportTableScreen
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.inPeriod

/** Price and discount changes made on cart lines in the period. */
@Composable
fun DiskonOverrideScreen(onBack: () -> Unit) {
    ReportTableScreen(
        title = "Diskon Override",
        onBack = onBack,
        headers = listOf("Waktu", "No.Trx", "Barang", "User", "Harga Asli", "Harga Baru", "Disk Asli", "Disk Baru", "Selisih", "Alasan"),
        rowsFor = { dari, sampai ->
            DatabaseHelper.database.diskonOverrideDao().selectAll().filter { inPeriod(it.waktu, dari, sampai) }.map {
                // A null time, user or reason becomes an empty cell, and a missing item name falls
                // back to the item code. Amounts go through formatReportNumber, so 12500.0 shows
                // as "12,500".
                listOf(it.waktu ?: "", it.noTrx, it.namaBarang ?: it.kodeBarang, it.userId ?: "", formatReportNumber(it.hargaAsli),
                    formatReportNumber(it.hargaBaru), formatReportNumber(it.diskonAsli), formatReportNumber(it.diskonBaru),
                    formatReportNumber(it.selisih), it.alasan ?: "")
            }
        },
    )
}
