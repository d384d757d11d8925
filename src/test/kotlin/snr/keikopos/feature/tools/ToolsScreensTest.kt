/*
 * Runs the tools screens and helpers against the store seeded by TestStore.seeded(): the raw
 * printer test, the year-end closing journal, backup and restore, the journal check, the
 * book-closing balance sheet, and the Excel item template import. UI tests either wrap a screen in
 * a Navigator or provide RepositoryHelper.switcher as LocalRepositorySwitcher, while the db getter
 * reads DatabaseHelper.database on every use. Several tests poll the database or the node tree
 * with waitUntil, because their checks follow clicks whose effects arrive later.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity

@OptIn(ExperimentalTestApi::class)
class ToolsScreensTest {
    /**
     * A getter, so each access goes through DatabaseHelper.database instead of a cached instance.
     */
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() = TestStore.seeded()

    @Test
    fun printerTestSendsRawJobToThePrinter() = runComposeUiTest {
        // createTempFile followed by delete and mkdirs turns a unique temporary path into an empty
        // directory.
        val dir = File.createTempFile("printed", "").apply { delete(); mkdirs() }
        System.setProperty("keikopos.printer.dir", dir.path)
        // Together with keikopos.printer.dir, this printer name lets the test read the printed job
        // back as a file in dir.
        SessionManager.getInstance().printerName = "KeikoPOS File Printer"
        setContent { Navigator(PrinterTestScreen()) }
        onNodeWithText("Test RAW/ESC").performClick()
        waitUntil(timeoutMillis = 5000) { dir.listFiles()?.isNotEmpty() == true }
        // ISO_8859_1 maps each byte to one character, so raw printer bytes decode without
        // replacement and the marker text can be searched; exactly one file is expected.
        assertTrue(dir.listFiles()!!.single().readText(Charsets.ISO_8859_1).contains("KEIKOPOS TEST PRINT RAW"))
    }

    @Test
    fun jurnalPenutupNeedsLabaDitahanThenClosesTheYear() = runComposeUiTest {
        // Last year by the system clock, so the journal below, dated June of that year, falls in
        // the year being closed.
        val tahun = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year - 1
        // A balanced journal: 1101 debited 500 and 4101 credited 500.
        RepositoryHelper.switcher.jurnalRepository.saveHeadAndDetails(
            JurnalHeadEntity(id = "J1", noTrx = "J1", tgl = "$tahun-06-01 10:00:00", refSumber = "Manual"),
            listOf(JurnalDetailEntity(id = "J1-1", kodeAkun = "1101", debet = 500.0), JurnalDetailEntity(id = "J1-2", kodeAkun = "4101", kredit = 500.0))
        )
        setContent { CompositionLocalProvider(LocalRepositorySwitcher provides RepositoryHelper.switcher) { JurnalPenutupScreen(onBack = {}) } }
        // With no LABA_DITAHAN connected account the run reports "Gagal" and writes no Penutup
        // journal for that year.
        onNodeWithText("Proses $tahun").performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Gagal", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(db.jurnalDao().selectHeadsByRef("Penutup", tahun.toString()).isEmpty())

        // Maps LABA_DITAHAN to 3201; the test then waits up to 10 s for the Proses button to show
        // again before clicking it a second time.
        db.connectedAccountDao().upsert(ConnectedAccountEntity(id = "L", functionCode = "LABA_DITAHAN", kodeAkun = "3201"))
        waitUntil(timeoutMillis = 10000) { onAllNodesWithText("Proses $tahun").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Proses $tahun").performClick()
        waitUntil(timeoutMillis = 5000) { db.jurnalDao().selectAllHeads().any { it.refId == tahun.toString() } }
        val head = db.jurnalDao().selectAllHeads().single { it.refId == tahun.toString() }
        // Only debit values are compared: 4101 is debited 500, which offsets its 500 credit, and
        // the 3201 line carries 0.0 debit.
        assertEquals(listOf("4101" to 500.0, "3201" to 0.0), db.jurnalDao().selectDetailsByHeadId(head.id).map { it.kodeAkun to it.debet })
    }

    @Test
    fun backupClearTransactionsAndRestore() {
        db.jualDao().upsertHead(snr.keikopos.db.entities.JualHeadEntity(noTrx = "PJ-1", id = "PJ-1", total = 10.0))
        val dir = File.createTempFile("backup", "").apply { delete(); mkdirs() }
        // backup returns the file it wrote, and the file must not be empty.
        val file = DatabaseMaintenance.backup(db, dir)
        assertTrue(file.length() > 0)

        // Clearing transactions removes the sale, but the admin user survives, so master data
        // stays.
        DatabaseMaintenance.deleteAllTransactions(db)
        assertEquals(null, db.jualDao().selectHeadByNoTrx("PJ-1"))
        assertTrue(db.userDao().getByUserName("admin") != null)

        // After the restore, the sale is read through DatabaseHelper.database again instead of the
        // earlier reference.
        DatabaseMaintenance.restoreLatest(dir)
        assertEquals(10.0, DatabaseHelper.database.jualDao().selectHeadByNoTrx("PJ-1")?.total)
    }

    @Test
    fun cekJurnalListsUnbalancedJournalAndOpensIt() = runComposeUiTest {
        db.akunDao().upsert(snr.keikopos.db.entities.AkunEntity(kodeAkun = "1101", nama = "Kas"))
        // Debit 100 against credit 90 leaves the journal unbalanced by 10, and 9999 has no
        // AkunEntity while 1101 does, so the summary counts one of each.
        RepositoryHelper.switcher.jurnalRepository.saveHeadAndDetails(
            JurnalHeadEntity(id = "JX", noTrx = "JX", tgl = "2026-02-01 10:00:00", refSumber = "Manual"),
            listOf(JurnalDetailEntity(id = "JX-1", kodeAkun = "1101", debet = 100.0), JurnalDetailEntity(id = "JX-2", kodeAkun = "9999", kredit = 90.0))
        )
        setContent { CekJurnalScreen(onBack = {}) }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Tidak Balance", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Akun Invalid: 9999").assertExists()
        onNodeWithText("1 tidak balance, 1 akun invalid").assertExists()
        onAllNodesWithText("JX").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        // Clicking the flagged entry opens its detail, titled "Jurnal JX".
        onAllNodesWithText("Tidak Balance", substring = true).onFirst().performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Jurnal JX").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun tutupBukuShowsUnbalancedNeraca() = runComposeUiTest {
        // A single debit line with no credit leaves the balance sheet unbalanced.
        RepositoryHelper.switcher.jurnalRepository.saveHeadAndDetails(
            JurnalHeadEntity(id = "JB", noTrx = "JB", tgl = "2026-01-05 10:00:00", refSumber = "Manual"),
            listOf(JurnalDetailEntity(id = "JB-1", kodeAkun = "1101", debet = 100.0))
        )
        setContent { CompositionLocalProvider(LocalRepositorySwitcher provides RepositoryHelper.switcher) { TutupBukuScreen(onBack = {}) } }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Tidak Balance").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun barangTemplateIsImportedAndBadRowsRefused() {
        // The template is written first, then the rows go in at indexes 1 to 3, under the header
        // row.
        val file = File(templateDir(), "template_barang.xlsx")
        writeTemplate(file, BARANG_COLUMNS)
        org.apache.poi.xssf.usermodel.XSSFWorkbook(file.inputStream()).use { wb ->
            val sheet = wb.getSheetAt(0)
            // B002 has an empty nama and B003 has a price of "abc", so both are refused and only
            // B001 parses.
            listOf(listOf("B001", "Teh Botol", "Minuman", "PCS", "5000"), listOf("B002", "", "", "", "1000"), listOf("B003", "Kopi", "", "", "abc"))
                .forEachIndexed { i, cells -> val row = sheet.createRow(i + 1); cells.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } }
            file.outputStream().use { wb.write(it) }
        }
        val summary = parseBarangFile(file)
        assertEquals(listOf("B001"), summary.rows.map { it.kode })
        assertEquals(2, summary.errors.size)
        // saveBarangRows returns the number saved, 1, and B001 is stored with harga 5000.0.
        assertEquals(1, saveBarangRows(summary, ImportOptions()))
        assertEquals(5000.0, RepositoryHelper.switcher.barangRepository.getBarangByKode("B001")?.harga)
    }
}
