/*
 * Lists the journal heads dated within the chosen period in a table through ReportTableScreen, one
 * row per head with its total, and sums the Nominal column in a footer.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ReportTableScreen
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.inPeriod

/** Jurnal List: the journals of the period with their debit/credit totals. */
@Composable
fun JurnalReportScreen(onBack: () -> Unit) {
    ReportTableScreen(
        title = "Jurnal List",
        onBack = onBack,
        headers = listOf("Tanggal", "No.Trx", "Keterangan", "Sumber", "Nominal", "Auto"),
        rowsFor = { dari, sampai ->
            DatabaseHelper.database.jurnalDao().selectAllHeads().filter { inPeriod(it.tgl.replace('T', ' '), dari, sampai) }.map {
                // The footer reads column 4 back from this formatted text with commas stripped, so
                // any text that won't parse adds 0 to the total.
                listOf(it.tgl, it.noTrx, it.keterangan, it.refSumber, formatReportNumber(it.totalNominal), if (it.isAuto == 1) "Ya" else "")
            }
        },
        footer = { rows -> listOf("TOTAL", "", "", "", formatReportNumber(rows.sumOf { it[4].replace(",", "").toDoubleOrNull() ?: 0.0 }), "") },
    )
}
