/*
 * Builds the VAT (PPN) report for a date range and shows it in the shared report table, either as
 * a composable or as a pushed Voyager screen. ppnRows turns each transaction head into six display
 * strings. The composable passes ppnRows to ReportTableScreen as rowsFor and adds a footer that
 * totals the DPP and PPN columns.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.ReportTableScreen
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.inPeriod

/** MASUKAN: VAT on purchases; KELUARAN: VAT on sales. */
enum class PpnReportType { MASUKAN, KELUARAN }

/** PPN rows of the period: Tanggal, No.Trx, partner, DPP, rate, PPN. Only rows with PPN. */
internal fun ppnRows(type: PpnReportType, dari: String, sampai: String): List<List<String>> {
    val db = DatabaseHelper.database
    return when (type) {
        // Sales heads arrive already filtered by period from the DAO. A head whose ppnAmount is
        // null or exactly 0 is dropped, so a negative amount still shows.
        PpnReportType.KELUARAN -> db.jualDao().selectHeadsByPeriod(dari, sampai).filter { (it.ppnAmount ?: 0.0) != 0.0 }.map {
            listOf(it.tanggal ?: "", it.noTrx, it.namaCustomer ?: "", formatReportNumber(it.dpp ?: 0.0),
                formatReportNumber(it.ppnRate ?: 0.0), formatReportNumber(it.ppnAmount ?: 0.0))
        }
        // Purchase heads are all loaded and filtered here. The 'T' of an ISO date-time is replaced
        // by a space before the period check, and the same null-or-zero PPN rule applies.
        PpnReportType.MASUKAN -> db.beliDao().selectAllHeadList()
            .filter { inPeriod(it.tanggal?.replace('T', ' '), dari, sampai) && (it.ppnAmount ?: 0.0) != 0.0 }.map {
                listOf(it.tanggal ?: "", it.noTrx, it.namaSupplier ?: "", formatReportNumber(it.dpp ?: 0.0),
                    formatReportNumber(it.ppnRate ?: 0.0), formatReportNumber(it.ppnAmount ?: 0.0))
            }
    }
}

@Composable
fun PpnReportScreen(type: PpnReportType, onBack: () -> Unit) {
    // The footer reads back the formatted cells. Commas are stripped before parsing and a cell
    // that won't parse counts as 0, so columns 3 (DPP) and 5 (PPN) are totalled from the text on
    // screen.
    ReportTableScreen(
        title = if (type == PpnReportType.MASUKAN) "PPN Masukan" else "PPN Keluaran",
        onBack = onBack,
        headers = listOf("Tanggal", "No.Trx", if (type == PpnReportType.MASUKAN) "Supplier" else "Customer", "DPP", "PPN %", "PPN"),
        rowsFor = { dari, sampai -> ppnRows(type, dari, sampai) },
        footer = { rows ->
            fun sum(col: Int) = formatReportNumber(rows.sumOf { it[col].replace(",", "").toDoubleOrNull() ?: 0.0 })
            listOf("TOTAL", "", "", sum(3), "", sum(5))
        },
    )
}

/** Full-screen PPN report pushed on narrow screens. */
class PpnReportScreenModel(private val type: PpnReportType) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Back pops this screen off the navigator that pushed it.
        PpnReportScreen(type) { navigator.pop() }
    }
}
