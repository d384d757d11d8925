/*
 * Produces sales, accounting and cashier reports from a seeded store, and checks the CSV, Excel
 * and HTML viewer output. setUp saves three sales, and only the first two fall inside the period
 * the tests use. The report functions take their inputs and outputs as mutable Compose states:
 * reportUrl receives the path of the HTML file and showViewer the flag to open it. Report files
 * are read back from tempDir, and the expected figures come from the seeded numbers.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.sections.LaporanMenuContent
import snr.keikopos.feature.sections.exportGroupBlock
import snr.keikopos.feature.sections.exportTabularBlock
import snr.keikopos.feature.sections.generateSalesReport
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.services.FileDownloader

class LaporanReportTest {
    /**
     * The downloader runs on the IO dispatcher and is shared by every report call in the class.
     */
    private val downloader = FileDownloader(CoroutineScope(Dispatchers.IO))
    private val reportUrl = mutableStateOf("")
    private val showViewer = mutableStateOf(false)
    /**
     * Builds a fresh mutable string state for each positional parameter of the report functions.
     * It is empty by default.
     */
    private fun s(v: String = "") = mutableStateOf(v)

    @BeforeTest
    fun setUp() {
        TestStore.seeded()
        val repo = RepositoryHelper.switcher.jualRepository
        // S1 has a total of 100,000, a discount of 10,000, a charge of 5,000 and 95,000 in cash,
        // with an HPP of 60,000. S2 has 50,000 non-cash with an HPP of 30,000.
        repo.saveTransaction(
            JualHeadModel(noTrx = "S1", tanggal = "2026-03-05 10:00:00", customer = "C1", userId = "admin", total = 100000.0,
                discAkhir = 10000.0, charge = 5000.0, tunai = 95000.0),
            listOf(JualDetailModel(kodeBarang = "A", namaBarang = "Apel", qty = 2.0, harga = 50000.0, subTotal = 100000.0,
                subHpp = 60000.0, bkp = 1, lokasi = "TK")),
        )
        repo.saveTransaction(
            JualHeadModel(noTrx = "S2", tanggal = "2026-03-05 15:30:00", userId = "kasir", total = 50000.0, nonTunai = 50000.0),
            listOf(JualDetailModel(kodeBarang = "B", namaBarang = "Beras", qty = 1.0, harga = 50000.0, subTotal = 50000.0,
                subHpp = 30000.0, lokasi = "TK")),
        )
        // Outside the period.
        repo.saveTransaction(
            JualHeadModel(noTrx = "S3", tanggal = "2026-03-07 09:00:00", userId = "admin", total = 70000.0, tunai = 70000.0),
            listOf(JualDetailModel(kodeBarang = "A", namaBarang = "Apel", qty = 1.0, harga = 70000.0, subTotal = 70000.0, lokasi = "TK")),
        )
    }

    /**
     * Runs generateSalesReport synchronously, with the period as its two date states. The title
     * state keeps the spelling "Sales Sumaries" as given.
     */
    private fun salesReport(level: SalesSummaryLevel, type: String, dari: String, sampai: String, fileName: String) = runBlocking {
        generateSalesReport(level, type, fileName, downloader, s(dari), s(sampai), s(), s(), s(), s("Sales Sumaries"), reportUrl, showViewer)
    }

    @Test
    fun salesSummaryOfTwoSalesGivesTotalsInCsvExcelAndViewer() {
        salesReport(SalesSummaryLevel.WITH_DETAIL, "CSV", "2026-03-05", "2026-03-05 23:59:59", "test_sales")
        val csv = File("$tempDir/test_sales.csv").readText()
        assertTrue("Jumlah Transaksi,2\n" in csv, csv)
        // The expected lines fit the seed. Total is 100,000 + 50,000 = 150,000. Net is 150,000 −
        // 10,000 + 5,000 = 145,000. HPP is 60,000 + 30,000 = 90,000. Gross profit is 145,000 −
        // 90,000 = 55,000. The average is 145,000 / 2 = 72,500.
        assertTrue("Total Penjualan,150000\n" in csv, csv)
        assertTrue("Penjualan Bersih,145000\n" in csv, csv)
        assertTrue("Total HPP,90000\n" in csv, csv)
        assertTrue("Laba Kotor,55000\n" in csv, csv)
        assertTrue("Rata-rata per Transaksi,72500\n" in csv, csv)
        assertTrue(csv.contains("S1,2026-03-05 10:00:00,Apel,2") && csv.contains("S2,2026-03-05 15:30:00,Beras,1"), csv)
        // S3 is dated 7 March, after the end of the period.
        assertFalse(csv.contains("S3"))

        salesReport(SalesSummaryLevel.SUMMARY, "EXCEL", "2026-03-05", "2026-03-05 23:59:59", "test_sales")
        XSSFWorkbook(File("$tempDir/test_sales.xlsx")).use { wb ->
            val values = wb.getSheet("Ringkasan").associate { r -> r.getCell(0).stringCellValue to r.getCell(1) }
            assertEquals(145000.0, values["Penjualan Bersih"]!!.numericCellValue)
        }

        // TAMPILKAN writes HTML instead of a file for download. reportUrl then holds its path, and
        // amounts are grouped with commas.
        salesReport(SalesSummaryLevel.SUMMARY, "TAMPILKAN", "2026-03-05", "2026-03-05 23:59:59", "test_sales")
        assertTrue(showViewer.value)
        val html = File(reportUrl.value).readText()
        assertTrue(html.contains("145,000") && html.contains("55,000"), html)
    }

    @Test
    fun emptyPeriodGivesEmptyReport() {
        salesReport(SalesSummaryLevel.WITH_DETAIL, "CSV", "2026-04-01", "2026-04-30", "test_empty")
        val lines = File("$tempDir/test_empty.csv").readLines()
        // An empty period must still give the summary lines with zeros. This includes the average,
        // which must not fail on zero transactions.
        assertTrue("Jumlah Transaksi,0" in lines && "Penjualan Bersih,0" in lines && "Rata-rata per Transaksi,0" in lines, lines.toString())
        // Detail header and no detail line.
        assertTrue(lines.last().startsWith("No.Trx,"), lines.toString())
    }

    @Test
    fun groupByNotaShowsEachSaleAndGrandTotalInViewer() {
        val html = tabular("Group By Nota", "2026-03-05", "2026-03-05 23:59:59")
        assertTrue(showViewer.value)
        // Sales numbers appear as table cells. The grand total 150,000 is the sum of both totals
        // before discount.
        assertTrue(html.contains("<td>S1</td>") && html.contains("<td>S2</td>") && !html.contains("S3"), html)
        assertTrue(html.contains("150,000"), html)
    }

    @Test
    fun caraBayarSplitsCashAndNonCashNetSales() = runBlocking {
        exportGroupBlock(SalesGroupBy.CARA_BAYAR, "CSV", "test_cara", downloader, s("2026-03-05"), s("2026-03-05"),
            s(), s(), s(), s(), s(), s("Cara Bayar"), reportUrl, showViewer)
        val csv = File("$tempDir/test_cara.csv").readLines()
        // Amounts are quoted because their thousands separator is a comma. Cash is S1's net 95,000
        // and non-cash is S2's 50,000, one transaction each.
        assertTrue("TUNAI,\"95,000\",1" in csv && "NON TUNAI,\"50,000\",1" in csv, csv.toString())
        assertTrue("GRAND TOTAL,\"145,000\",2" in csv, csv.toString())
    }

    /**
     * Runs exportTabularBlock in viewer mode for the named report and returns the HTML written
     * into the html state. All other filters are left empty.
     */
    private fun tabular(name: String, dari: String, sampai: String): String = runBlocking {
        val html = s()
        exportTabularBlock(ProductionLabels.get(null), "TAMPILKAN", SessionManager.getInstance(), RepositoryHelper.switcher, "t",
            downloader, s(name), s(dari), s(sampai), s(), s(), s(), s(), s(), s(), s(), s(), s(),
            html, mutableStateOf(false), s(), reportUrl, showViewer)
        html.value
    }

    @Test
    fun labaRugiAndNeracaComeFromTheJournals() {
        val jurnal = RepositoryHelper.switcher.jurnalRepository
        jurnal.saveHeadAndDetails(JurnalHeadEntity(id = "J1", noTrx = "J1", tgl = "2026-03-05 10:00:00", totalNominal = 100000.0),
            listOf(JurnalDetailEntity(id = "J1a", headId = "J1", urutan = 1, kodeAkun = "1101", namaAkun = "Kas", debet = 100000.0),
                JurnalDetailEntity(id = "J1b", headId = "J1", urutan = 2, kodeAkun = "4101", namaAkun = "Penjualan", kredit = 100000.0)))
        // J2 uses a "T" between date and time, so the reports must also read that date form.
        jurnal.saveHeadAndDetails(JurnalHeadEntity(id = "J2", noTrx = "J2", tgl = "2026-03-06T09:00:00", totalNominal = 30000.0),
            listOf(JurnalDetailEntity(id = "J2a", headId = "J2", urutan = 1, kodeAkun = "6101", namaAkun = "Beban Listrik", debet = 30000.0),
                JurnalDetailEntity(id = "J2b", headId = "J2", urutan = 2, kodeAkun = "1101", namaAkun = "Kas", kredit = 30000.0)))

        val lr = tabular("Laba Rugi HTML", "2026-03-01", "2026-03-31 23:59:59")
        // Net profit is 100,000 in sales less the 30,000 electricity expense, which is 70,000.
        assertTrue(lr.contains("<td>Penjualan</td><td align=\"right\">100,000</td>") && lr.contains("-30,000"), lr)
        assertTrue(lr.contains("<td>LABA BERSIH</td><td align=\"right\">70,000</td>"), lr)

        val neraca = tabular("Neraca - Staffel", "2026-03-01", "2026-03-31 23:59:59")
        // Cash is 100,000 − 30,000 = 70,000 in assets. On the passiva side this is matched by the
        // 70,000 profit.
        assertTrue(neraca.contains("<td>TOTAL AKTIVA</td><td align=\"right\">70,000</td>"), neraca)
        assertTrue(neraca.contains("<td>TOTAL PASSIVA</td><td align=\"right\">70,000</td>"), neraca)
        // The day before the second journal: no expense yet.
        assertTrue(tabular("Laba Rugi HTML", "2026-03-01", "2026-03-05").contains("100,000</td></tr>\n</table>"))
    }

    @Test
    fun rekapKasirTotalsPerCashierAndHidesOthersWithoutPermission() {
        val sm = SessionManager.getInstance()
        // Takes the first access right from the seeded store, which here is expected to let the
        // cashier see every user's rows.
        sm.currentHakAkses = DatabaseHelper.database.hakAksesDao().getAllHakAkses().first()
        sm.userId = "kasir"
        val vm = RekapKasirViewModel(sm, RepositoryHelper.switcher)
        vm.tanggal = "2026-03-05"
        vm.load()
        // One row per cashier, admin before kasir: admin has S1's 95,000 and kasir has S2's
        // 50,000. S3 falls on another date.
        assertEquals(listOf("admin" to 95000.0, "kasir" to 50000.0), vm.rows.map { it.userId to it.total })
        assertEquals(95000.0, vm.rows.first().tunai)

        // A KASIR level without that right sees only the row of the current user.
        sm.currentHakAkses = HakAksesEntity(id = "K", level = "KASIR", permissions = "Penjualan")
        vm.load()
        assertEquals(listOf("kasir"), vm.rows.map { it.userId })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun menuExcelButtonRunsTheExport() = runComposeUiTest {
        val sm = SessionManager.getInstance()
        sm.currentHakAkses = DatabaseHelper.database.hakAksesDao().getAllHakAkses().first()
        // The expected name carries 23-59-59 although only the date is typed. The file is deleted
        // first so that the wait below cannot pass on a file left from an earlier run.
        val file = File("$tempDir/Group_By_Nota_2026-03-05_2026-03-05_23-59-59.xlsx").apply { delete() }
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides RepositoryHelper.switcher) {
                LaporanMenuContent(sm, onNavigate = {}, onNativeNavigate = {})
            }
        }
        // The menu text may occur more than once. The first match is scrolled into view before the
        // click.
        onAllNodesWithText("Group By Nota").onFirst().performScrollTo().performClick()
        // Date fields are found by their label together with the set-text action, so a plain text
        // node with the same words is not matched.
        onNode(hasSetTextAction() and hasText("Dari (yyyy-MM-dd)")).performTextReplacement("2026-03-05")
        onNode(hasSetTextAction() and hasText("Sampai (yyyy-MM-dd)")).performTextReplacement("2026-03-05")
        onNodeWithText("Excel").performClick()
        waitUntil(timeoutMillis = 10_000) { file.isFile }
        XSSFWorkbook(file).use { wb ->
            val cells = wb.getSheetAt(0).flatMap { r -> r.map { c -> c.toString() } }
            // Cells are compared through toString, so the numeric total shows as "150000.0".
            assertTrue("S1" in cells && "S2" in cells && "150000.0" in cells, cells.toString())
        }
    }
}
