/*
 * Checks saveStockUsage, which takes a typed usage amount per stock row id. A valid amount lowers
 * that row's stock and raises its used. An unparseable one leaves the list and database as they
 * were. setUp adds a second NASI row at GD with 5, so the tests can see that other locations stay
 * put.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.transaksi.resto.RestoFixture.runDismissing
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class StockUsageTest {
    private lateinit var db: KeikoDatabase

    @BeforeTest
    fun setUp() {
        db = RestoFixture.setUp()
        db.stockDao().setStok("NASI", "GD", 5.0)
    }

    @Test
    fun usageLowersStockOfThatLocationAndRaisesUsed() = runDismissing { host ->
        val list = db.stockDao().selectAllStock()
        val tk = list.first { it.kode == "NASI" && it.lokasi == RestoFixture.lokasi }
        // The comma in "2,5" is read as a decimal point: 10 − 2.5 = 7.5.
        val saved = saveStockUsage(db.stockDao(), host, mapOf(tk.id to "2,5"), list)
        val row = saved.first { it.id == tk.id }
        assertEquals(7.5, row.stok)
        assertEquals(2.5, row.used)
        assertEquals(5.0, saved.first { it.kode == "NASI" && it.lokasi == "GD" }.stok)
    }

    @Test
    fun invalidUsageWritesNothing() = runDismissing { host: SnackbarHostState ->
        val list = db.stockDao().selectAllStock()
        val tk = list.first { it.kode == "TEH" }
        // The input list itself comes back when nothing is saved, and stock stays at 10.
        assertSame(list, saveStockUsage(db.stockDao(), host, mapOf(tk.id to "abc"), list))
        assertEquals(10.0, RestoFixture.stok(db, "TEH"))
    }
}
