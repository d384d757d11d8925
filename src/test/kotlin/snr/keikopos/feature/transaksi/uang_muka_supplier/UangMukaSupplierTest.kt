/*
 * Tests saveUangMuka, which records a supplier down payment. A saved payment appears as an open
 * row for its supplier with the full amount left (sisa). A null supplier or a zero amount throws
 * IllegalArgumentException and stores nothing.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.SupplierModel

class UangMukaSupplierTest {
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() = TestStore.seeded()

    @Test
    fun downPaymentIsAvailableToPurchases() {
        // The returned number identifies the stored row.
        val no = saveUangMuka(db, SupplierModel(kode = "S01", nama = "Sumber"), 250_000.0, "TRANSFER", "DP order")
        val open = db.uangMukaSupplierDao().selectBySupplier("S01").single()
        assertEquals(no, open.noTrx)
        // Nothing has been used yet, so the remaining amount equals the full 250000.
        assertEquals(250_000.0, open.sisa)
    }

    @Test
    fun missingSupplierOrZeroAmountIsRefused() {
        assertFailsWith<IllegalArgumentException> { saveUangMuka(db, null, 1.0, "TUNAI", null) }
        assertFailsWith<IllegalArgumentException> { saveUangMuka(db, SupplierModel(kode = "S01"), 0.0, "TUNAI", null) }
        // Neither refused call left a row behind.
        assertEquals(0, db.uangMukaSupplierDao().selectAll().size)
    }
}
