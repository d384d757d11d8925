/*
 * Tests saveTransfer on the seeded store, with 10 of B001 at TK. A valid transfer lowers the
 * source, raises the destination and records source and destination per line. A transfer to the
 * same location, or one larger than the source stock, throws IllegalArgumentException and leaves
 * stock at 10.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper

class TransferStockTest {
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() {
        TestStore.seeded()
        db.stockDao().addStok("B001", "TK", 10.0)
    }

    @Test
    fun transferMovesStockBetweenLocations() {
        // TK: 10 − 4 = 6. GD had no row and ends at 4.
        val no = saveTransfer(db, "TK", "GD", listOf(TransferLine("B001", "Teh", 4.0)), "admin")
        assertEquals(6.0, db.stockDao().selectByKodeAndLokasi("B001", "TK")?.stok)
        assertEquals(4.0, db.stockDao().selectByKodeAndLokasi("B001", "GD")?.stok)
        // One row per line, each storing its source and destination.
        assertEquals(listOf("TK" to "GD"), db.transferStockDao().selectByNoTrx(no).map { it.lokasiAsal to it.lokasiTujuan })
    }

    @Test
    fun shortStockAndSameLocationAreRefused() {
        assertFailsWith<IllegalArgumentException> { saveTransfer(db, "TK", "TK", listOf(TransferLine("B001", null, 1.0)), null) }
        val e = assertFailsWith<IllegalArgumentException> { saveTransfer(db, "TK", "GD", listOf(TransferLine("B001", null, 11.0)), null) }
        // The message shows the available 10 without decimals.
        assertEquals("Stok B001 di TK tidak cukup (10)", e.message)
        // The short-stock refusal leaves the source untouched.
        assertEquals(10.0, db.stockDao().selectByKodeAndLokasi("B001", "TK")?.stok)
    }
}
