/*
 * Tests the sales-return view model against the seeded store, with item B1 (price 5000, hpp 3000,
 * stock 10 at TK) and customer C1. cartOfTwo waits for start-up loads, picks C1 and puts 2 × B1 in
 * the cart. One test saves, checks stock and history, then deletes. The other asks for a non-cash
 * refund without a bank and expects a refusal that writes nothing. Results from background work
 * are polled through waitFor.
 */
package snr.keikopos.feature.transaksi.returjual

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangModel
import snr.keikopos.models.CustomerModel

class ReturJualViewModelTest {
    private val rs get() = RepositoryHelper.switcher
    private val sm get() = SessionManager.getInstance()

    @BeforeTest
    fun open() {
        TestStore.seeded()
        sm.userId = "admin"
        sm.currentHakAkses = DatabaseHelper.database.hakAksesDao().getAllHakAkses().first { it.level == "ADMIN" }
        rs.barangRepository.saveBarang(BarangModel(id = "B1", kode = "B1", nama = "Sabun", satuan = "PCS", harga = 5000.0, hpp = 3000.0))
        rs.barangRepository.updateStockAwal("B1", "TK", 10.0)
        rs.customerRepository.saveCustomer(CustomerModel(id = "C1", kode = "C1", nama = "Budi"))
    }

    private fun stok() = DatabaseHelper.database.stockDao().selectByKodeAndLokasi("B1", "TK")?.stok

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout" }; Thread.sleep(20) }
    }

    /** View model with locations and customers loaded, C1 chosen and 2 × B1 in the cart. */
    private fun cartOfTwo(): ReturJualViewModel {
        val vm = ReturJualViewModel(rs, sm)
        // The location and the customer list are loaded in the background after construction.
        waitFor { vm.state.selectedLokasi == "TK" && vm.state.listCustomer.isNotEmpty() }
        vm.onCustomerChange("C1")
        vm.checkBarang("B1")
        waitFor { vm.state.selectedBarang?.kode == "B1" }
        // The input price comes from the item's selling price of 5000, not its hpp.
        assertEquals(5000.0, vm.state.inputHarga)
        vm.onQtyChange(2.0)
        vm.addItem()
        // 2 × 5000 = 10000.
        assertEquals(10000.0, vm.state.grandTotal)
        return vm
    }

    @Test
    fun returJualRaisesStockAndDeleteTakesItBack() {
        val vm = cartOfTwo()
        val noTrx = vm.state.returHead.noTrx
        vm.saveTransaction()
        // A new number means the save finished. Stock is then 10 + 2 = 12.
        waitFor { vm.state.returHead.noTrx != noTrx }
        assertEquals(12.0, stok())

        vm.toggleView()
        waitFor { vm.state.historyResult?.items?.size == 1 }
        val head = vm.state.historyResult!!.items!!.single()
        assertEquals(noTrx, head.noTrx)
        assertEquals("C1", head.customer)
        // With no card payment chosen, the full 10000 is recorded as cash.
        assertEquals(10000.0, head.cash)
        // totalSum is the total over the history rows, here just this one.
        assertEquals(10000.0, vm.state.totalSum)

        vm.deleteHistory(head)
        waitFor { stok() == 10.0 }
        // The deleted return stays in history, flagged isDeleted, instead of disappearing.
        waitFor { vm.state.historyResult?.items?.single()?.isDeleted == true }
    }

    @Test
    fun nonCashRefundWithoutBankIsRefused() {
        val vm = cartOfTwo()
        vm.toggleCardPayment(true)
        vm.saveTransaction()
        // Read without waiting, so the missing-bank check happens before any background save
        // starts. The cart is kept.
        assertEquals("Pilih bank untuk pengembalian non-tunai", vm.state.toastMessage)
        assertEquals(1, vm.state.cartItems.size)
        // The pause lets any wrongly started save land. Stock of 10 and an empty history show
        // nothing was written.
        Thread.sleep(200)
        assertEquals(10.0, stok())
        // A date range wide enough to cover the date of any save made in the test.
        assertTrue(rs.returJualRepository.getPagedHistory(from = "2000-01-01", to = "2999-12-31")!!.items!!.isEmpty())
    }
}
