/*
 * Tests the purchase-return view model against the seeded test store. Setup logs in as admin and
 * adds item B1 with opening stock 10 at TK and supplier S1. readyVm waits for the view model's
 * start-up loads. saveReturn then runs the cart through supplier, item lookup, quantity, add and
 * save, and returns the single history row. The view model updates its state in the background, so
 * each check on state or stock after an action polls through waitFor instead of reading once. Both
 * tests delete that row: one with admin rights, one as a cashier who must pass a password prompt.
 */
package snr.keikopos.feature.transaksi.returbeli

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.SupplierModel

class ReturBeliViewModelTest {
    /**
     * Custom getters are read again on each access, so the test uses whatever switcher
     * RepositoryHelper holds after open() reseeds the store.
     */
    private val rs get() = RepositoryHelper.switcher
    private val sm get() = SessionManager.getInstance()

    @BeforeTest
    fun open() {
        TestStore.seeded()
        sm.userId = "admin"
        // first throws NoSuchElementException if the seeded access rows include no ADMIN level.
        sm.currentHakAkses = DatabaseHelper.database.hakAksesDao().getAllHakAkses().first { it.level == "ADMIN" }
        rs.barangRepository.saveBarang(BarangModel(id = "B1", kode = "B1", nama = "Sabun", satuan = "PCS", hpp = 2000.0))
        // The baseline of 10: a return of 3 takes it to 7, and deleting the return restores 10.
        rs.barangRepository.updateStockAwal("B1", "TK", 10.0)
        rs.supplierRepository.saveSupplier(SupplierModel(kode = "S1", nama = "Pemasok Satu"))
    }

    /**
     * Null when no stock row exists, so a comparison against a number fails instead of throwing.
     */
    private fun stok() = DatabaseHelper.database.stockDao().selectByKodeAndLokasi("B1", "TK")?.stok

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition is tested before the deadline, so a condition that turns true just in time
        // still passes. Otherwise the loop re-checks every 20 ms and check throws
        // IllegalStateException("timeout") after 10 s.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout" }; Thread.sleep(20) }
    }

    /** A view model whose start-up loads (number, locations, suppliers) have finished. */
    private fun readyVm(): ReturBeliViewModel {
        val vm = ReturBeliViewModel(rs, sm)
        // A blank number, an unset location or an empty supplier list means a start-up load is
        // still running.
        waitFor { vm.state.returHead.noTrx.isNotBlank() && vm.state.selectedLokasi == "TK" && vm.state.listSupplier.isNotEmpty() }
        return vm
    }

    /** Saves a return of 3 × B1 to S1 and gives back its history row. */
    private fun saveReturn(vm: ReturBeliViewModel) = run {
        vm.onSupplierChange("S1")
        vm.checkBarang("B1")
        waitFor { vm.state.selectedBarang?.kode == "B1" }
        vm.onQtyChange(3.0)
        vm.addItem()
        // The line is valued at hpp: 3 × 2000 = 6000.
        assertEquals(6000.0, vm.state.grandTotal)
        // Read before saving, because the save counts as finished only once a different number
        // appears and the cart is empty.
        val noTrx = vm.state.returHead.noTrx
        vm.saveTransaction()
        waitFor { vm.state.returHead.noTrx != noTrx && vm.state.cartItems.isEmpty() }
        vm.toggleView()
        waitFor { vm.state.historyResult?.items?.size == 1 }
        // single() fails on more than one row. also() checks the number and still returns the row.
        vm.state.historyResult!!.items!!.single().also { assertEquals(noTrx, it.noTrx) }
    }

    @Test
    fun returBeliLowersStockAndDeleteGivesItBack() {
        val vm = readyVm()
        val head = saveReturn(vm)
        assertEquals("S1", head.supplier)
        assertEquals("Pemasok Satu", head.namaSupplier)
        assertEquals(6000.0, head.nominal)
        // 10 − 3 = 7.
        assertEquals(7.0, stok())

        vm.deleteHistory(head)
        waitFor { stok() == 10.0 }
        // The deleted return keeps its detail line with qty 3. Only the stock is given back.
        assertTrue(rs.returBeliRepository.getDetails(head.noTrx)!!.single().qty == 3.0)
    }

    @Test
    fun deleteWithoutEditingRightIsRefusedOnWrongPassword() {
        val vm = readyVm()
        val head = saveReturn(vm)
        // A cashier level with only the Penjualan permission, which makes the delete ask for a
        // password.
        sm.currentHakAkses = HakAksesEntity(id = "k", level = "KASIR", permissions = "Penjualan")

        vm.deleteHistory(head)
        waitFor { vm.state.authState.isAuthVisible }
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        // Checked without waiting, so the wrong-password message must already be set when
        // confirmAuth returns.
        assertEquals("Password salah", vm.state.authState.authErrorMessage)
        // The pause gives any background delete time to run, so a stock of 7 shows nothing was
        // reversed.
        Thread.sleep(200)
        assertEquals(7.0, stok())

        // A second attempt with a different password lets the same pending delete finish and bring
        // stock back to 10.
        vm.onAuthPasswordChange("admin")
        vm.confirmAuth()
        waitFor { stok() == 10.0 }
    }
}
