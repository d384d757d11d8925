/*
 * Tests stock opname (physical count) on its own temporary database instead of the shared test
 * store. open() points the database path and the settings node at test values through system
 * properties, resets DatabaseHelper so it reopens on that file, and builds a RepositorySwitcher
 * over it. close() undoes this. The first test calls loadOpnameItems and saveStockOpname directly
 * and checks stock, the stored difference rows and the stock card query. The second types a count
 * into the screen and confirms through its dialog.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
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
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.models.LokasiModel
import snr.keikopos.shared.repository.RepositorySwitcher

class StockOpnameScreenTest {
    private lateinit var dbFile: File
    private lateinit var db: KeikoDatabase
    private lateinit var switcher: RepositorySwitcher

    @BeforeTest
    fun open() {
        dbFile = File.createTempFile("keikopos-home", ".db")
        // Set before reset() and the following DatabaseHelper.database access, so the reopened
        // database uses this file.
        System.setProperty("keikopos.db.path", dbFile.path)
        System.setProperty("keikopos.settings.node", "snr.keikopos.test.homesub")
        DatabaseHelper.reset()
        db = DatabaseHelper.database
        switcher = RepositorySwitcher(db)
    }

    @AfterTest
    fun close() {
        // Reset first so the helper drops the database before the file is deleted.
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    @Test
    fun stockOpnameSetsStockToPhysicalCount() {
        db.barangDao().upsert(BarangEntity(id = "1", kode = "B1", nama = "Beras", satuan = "KG", hpp = 12_000.0))
        db.barangDao().upsert(BarangEntity(id = "2", kode = "B2", nama = "Gula", satuan = "KG", hpp = 15_000.0))
        // B1 has stock at TK and GD. B2 gets no stock row at all.
        db.stockDao().setStok("B1", "TK", 10.0)
        db.stockDao().setStok("B1", "GD", 4.0)

        // Items without a stock row at the location are still listed, with system stock 0.
        val items = loadOpnameItems(db, "TK")
        assertEquals(listOf("B1", "B2"), items.map { it.kode }.sorted())
        assertEquals(10.0, items.first { it.kode == "B1" }.stokSistem)
        assertEquals(0.0, items.first { it.kode == "B2" }.stokSistem)

        // Each pair is an item and its counted physical quantity. The last argument is the user
        // recorded on the opname.
        val noTrx = saveStockOpname(db, "TK", listOf(items.first { it.kode == "B1" } to 7.0, items.first { it.kode == "B2" } to 2.0), "kasir1")
        assertTrue(noTrx.startsWith("SO-"))
        // Stock is set to the counted value, not shifted by the difference.
        assertEquals(7.0, db.stockDao().selectByKodeAndLokasi("B1", "TK")!!.stok)
        assertEquals(2.0, db.stockDao().selectByKodeAndLokasi("B2", "TK")!!.stok)
        // Other locations are untouched
        assertEquals(4.0, db.stockDao().selectByKodeAndLokasi("B1", "GD")!!.stok)

        val rows = db.stockOpnameDao().selectByNoTrx(noTrx).associateBy { it.kodeBarang }
        // selisih = physical − system: 7 − 10 = −3 for B1, and 2 − 0 = 2 for B2.
        assertEquals(-3.0, rows["B1"]!!.selisih)
        assertEquals(10.0, rows["B1"]!!.stokSistem)
        assertEquals(7.0, rows["B1"]!!.stokFisik)
        assertEquals(2.0, rows["B2"]!!.selisih)
        // The item's hpp of 12000 is copied onto the opname row.
        assertEquals(12_000.0, rows["B1"]!!.hpp)
        assertEquals("TK", rows["B1"]!!.lokasi)
        // The stock card reads the opname of the period
        val card = db.stockOpnameDao().selectByBarangAndPeriode("B1", "2000-01-01", "2999-12-31", "TK")
        assertEquals(1, card.size)

        // An empty list is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { saveStockOpname(db, "TK", emptyList(), null) }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun stockOpnameScreenSavesTypedPhysicalStock() = runComposeUiTest {
        // Unlike the direct test, the screen test adds a TK location row and passes no location
        // itself.
        db.lokasiDao().upsert(LokasiModel(id = "1", kode = "TK", nama = "Toko"))
        db.barangDao().upsert(BarangEntity(id = "1", kode = "B1", nama = "Beras", satuan = "KG"))
        db.stockDao().setStok("B1", "TK", 10.0)
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                StockOpnameScreen(onBack = {})
            }
        }
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Beras").fetchSemanticsNodes().isNotEmpty() }
        // The physical-count field is found by its content description, which includes the item
        // code.
        onNodeWithContentDescription("Stok fisik B1").performTextReplacement("8")
        // The difference is shown as soon as the count is typed: 8 − 10 = −2.
        onNodeWithText("-2").assertExists()
        onNodeWithText("Simpan Opname").performClick()
        // onNodeWithText matches the whole text, so this hits the confirm button, not "Simpan
        // Opname".
        onNodeWithText("Simpan").performClick()
        waitUntil(timeoutMillis = 15_000) { db.stockDao().selectByKodeAndLokasi("B1", "TK")!!.stok == 8.0 }
        // single() also proves that exactly one opname row was written.
        assertEquals(-2.0, db.stockOpnameDao().selectAll().single().selisih)
    }
}
