/*
 * Tests collecting receivables. Setup gives customer C01 5 points and an unpaid sale PJ-1 of
 * 250,000, and sets pointKonversi to 10,000. A full cash payment must write one piutang row, set
 * sisa to 0 and lunas to 1, add points, and leave no open sales. A TRANSFER with no bank is
 * refused; once a bank is set, 50,000 is accepted, 200,000 is left owing and no points are added.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.models.CustomerModel

class PenerimaanPiutangViewModelTest {
    private val db get() = DatabaseHelper.database
    private val sm get() = SessionManager.getInstance()

    @BeforeTest
    fun open() {
        TestStore.seeded()
        db.customerDao().upsert(CustomerModel(id = "C1", kode = "C01", nama = "Budi", point = 5.0))
        db.jualDao().upsertHead(JualHeadEntity(noTrx = "PJ-1", id = "PJ-1", customer = "C01", namaCustomer = "Budi", tanggal = "2026-01-02 10:00:00", total = 250_000.0, sisa = 250_000.0, lunas = 0))
        sm.pointKonversi = 10_000.0
    }

    @Test
    fun cashPaymentSettlesSaleAndAddsPoints() {
        val vm = PenerimaanPiutangViewModel(RepositoryHelper.switcher, sm)
        vm.selectCustomer(CustomerModel(kode = "C01", nama = "Budi"))
        vm.selectSale(vm.openSales.single())
        // Selecting the sale fills jumlah with its sisa, written with a dot as the thousands
        // separator.
        assertEquals("250.000", vm.jumlah)
        assertTrue(vm.bayar())

        assertEquals(listOf(250_000.0), db.piutangDao().selectByNoJual("PJ-1").map { it.bayar })
        val head = db.jualDao().selectHeadByNoTrx("PJ-1")!!
        assertEquals(0.0, head.sisa)
        assertEquals(1, head.lunas)
        // 250,000 / 10,000 = 25 points, added to the 5 already held, gives 30.
        assertEquals(30.0, db.customerDao().selectByKode("C01")!!.point)
        assertTrue(vm.openSales.isEmpty())
    }

    @Test
    fun transferWithoutBankIsRefusedAndEarnsNoPoints() {
        val vm = PenerimaanPiutangViewModel(RepositoryHelper.switcher, sm)
        vm.selectCustomer(CustomerModel(kode = "C01"))
        vm.selectSale(vm.openSales.single())
        vm.jumlah = "50000"
        vm.metode = "TRANSFER"
        // A TRANSFER payment with no bank is refused.
        assertFalse(vm.bayar())
        vm.bank = "BCA"
        assertTrue(vm.bayar())
        assertEquals(200_000.0, db.jualDao().selectHeadByNoTrx("PJ-1")!!.sisa)
        assertEquals(0, db.jualDao().selectHeadByNoTrx("PJ-1")!!.lunas)
        // After this partial transfer the customer still has 5 points.
        assertEquals(5.0, db.customerDao().selectByKode("C01")!!.point)
    }
}
