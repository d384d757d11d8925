/*
 * Tests saving operational expenses in two ways: through saveBiayaOperasional against the DAO, and
 * through the BiayaOperasionalScreen form. Each test runs on a fresh temporary database file with
 * keikopos.settings.node set to a test node, and close() resets DatabaseHelper and deletes the
 * file. The direct test checks the generated BO- number, the timestamped date and the rejection of
 * a zero amount. The screen test picks a seeded biaya from the Jenis Biaya field, types an amount,
 * saves, and polls the DAO's Flow until the row appears.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BiayaModel
import snr.keikopos.shared.repository.RepositorySwitcher

class BiayaOperasionalScreenTest {
    private lateinit var dbFile: File
    private lateinit var db: KeikoDatabase
    private lateinit var switcher: RepositorySwitcher

    @BeforeTest
    fun open() {
        dbFile = File.createTempFile("keikopos-home", ".db")
        System.setProperty("keikopos.db.path", dbFile.path)
        System.setProperty("keikopos.settings.node", "snr.keikopos.test.homesub")
        DatabaseHelper.reset()
        db = DatabaseHelper.database
        switcher = RepositorySwitcher(db)
    }

    @AfterTest
    fun close() {
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    @Test
    fun biayaOperasionalIsSavedAndListed() = runBlocking {
        val dao = db.biayaOperasionalDao()
        // The arguments are the date, the biaya, the amount, the note and the user id; the
        // generated noTrx comes back.
        val noTrx = saveBiayaOperasional(dao, "2025-01-31", BiayaModel("6101", "Listrik"), 150_000.0, "Token PLN", "kasir1")
        val rows = dao.selectAll().first()
        assertEquals(1, rows.size)
        val row = rows.single()
        assertEquals(noTrx, row.noTrx)
        assertTrue(noTrx.startsWith("BO-"))
        // The "2025-01-31 " prefix shows that a time part is added after the given date.
        assertTrue(row.tanggal!!.startsWith("2025-01-31 "))
        assertEquals("6101", row.kodeBiaya)
        assertEquals("Listrik", row.namaBiaya)
        assertEquals(150_000.0, row.jumlah)
        assertEquals("kasir1", row.userId)

        // An amount of 0.0 throws IllegalArgumentException, and the count check after it shows no
        // row was written.
        assertFailsWith<IllegalArgumentException> {
            saveBiayaOperasional(dao, "2025-01-31", BiayaModel("6101", "Listrik"), 0.0, "", null)
        }
        assertEquals(1, dao.selectAll().first().size)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun biayaOperasionalScreenSavesThroughTheForm() = runComposeUiTest {
        // Seeds one biaya so the Jenis Biaya list offers "6102 - Air".
        db.biayaDao().upsert(BiayaModel("6102", "Air"))
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                BiayaOperasionalScreen(onBack = {})
            }
        }
        onNodeWithText("Jenis Biaya").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("6102 - Air").fetchSemanticsNodes().isNotEmpty() }
        // onFirst lets the click go through even when the label matches more than one node.
        onAllNodesWithText("6102 - Air").onFirst().performClick()
        onNode(hasSetTextAction() and hasText("Jumlah")).performTextReplacement("25000")
        onNodeWithText("Simpan").performClick()
        // The DAO Flow is read inside runBlocking on every poll until the saved row appears.
        waitUntil(timeoutMillis = 15_000) { runBlocking { db.biayaOperasionalDao().selectAll().first() }.isNotEmpty() }
        val row = runBlocking { db.biayaOperasionalDao().selectAll().first() }.single()
        assertEquals("Air", row.namaBiaya)
        // The typed "25000" is stored as 25_000.0, and namaBiaya comes from the picked biaya.
        assertEquals(25_000.0, row.jumlah)
    }
}
