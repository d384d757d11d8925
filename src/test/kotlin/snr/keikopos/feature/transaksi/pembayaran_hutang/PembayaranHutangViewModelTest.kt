/*
 * Tests paying supplier debt against purchase heads. Setup stores two purchases for supplier S01:
 * PB-1 with 300,000 still owing and PB-2 with nothing owing. A payment of 100,000 must add one
 * TUNAI hutang row and lower PB-1's sisa to 200,000. A payment of 300,001, one above the debt,
 * must be refused, with no row written and sisa unchanged.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.models.SupplierModel

class PembayaranHutangViewModelTest {
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() {
        TestStore.seeded()
        db.beliDao().upsertHead(BeliHeadEntity(noTrx = "PB-1", id = "PB-1", supplier = "S01", namaSupplier = "Sumber Jaya", tanggal = "2026-01-02 10:00:00", total = 500_000.0, sisa = 300_000.0))
        db.beliDao().upsertHead(BeliHeadEntity(noTrx = "PB-2", id = "PB-2", supplier = "S01", tanggal = "2026-01-03 10:00:00", total = 100_000.0, sisa = 0.0))
    }

    @Test
    fun partialPaymentWritesHutangRowAndLowersSisa() {
        val vm = PembayaranHutangViewModel(RepositoryHelper.switcher, SessionManager.getInstance())
        vm.selectSupplier(SupplierModel(kode = "S01", nama = "Sumber Jaya"))
        // PB-2 has sisa 0, so PB-1 is the only open purchase offered for S01.
        assertEquals(listOf("PB-1"), vm.openPurchases.map { it.noTrx })
        vm.selectPurchase(vm.openPurchases.single())
        // jumlah is text in local format with a dot as the thousands separator, so "100.000" means
        // 100,000.
        vm.jumlah = "100.000"
        assertTrue(vm.bayar())

        val rows = db.hutangDao().selectByNoBeli("PB-1")
        assertEquals(listOf(100_000.0), rows.map { it.bayar })
        assertEquals("TUNAI", rows.single().metodeBayar)
        // 300,000 owed minus the 100,000 paid leaves 200,000.
        assertEquals(200_000.0, db.beliDao().selectHeadByNoTrx("PB-1")!!.sisa)
        // The history for the selected purchase now holds the one payment just made.
        assertEquals(1, vm.history.size)
    }

    @Test
    fun paymentAboveTheDebtIsRefused() {
        val vm = PembayaranHutangViewModel(RepositoryHelper.switcher, SessionManager.getInstance())
        vm.selectSupplier(SupplierModel(kode = "S01"))
        vm.selectPurchase(vm.openPurchases.single())
        // "300.001" is 300,001, one rupiah more than the 300,000 owed.
        vm.jumlah = "300.001"
        assertFalse(vm.bayar())
        assertTrue(db.hutangDao().selectByNoBeli("PB-1").isEmpty())
        assertEquals(300_000.0, db.beliDao().selectHeadByNoTrx("PB-1")!!.sisa)
    }
}
