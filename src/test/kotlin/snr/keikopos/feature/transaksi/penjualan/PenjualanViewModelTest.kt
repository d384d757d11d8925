/*
 * Drives PenjualanViewModel against a seeded store and checks both its state and the rows the
 * repositories read back afterwards. Each test builds a fresh view model with newVm and makes the
 * same calls the sales screen would. It then waits with await, because the view model's lookups,
 * cart changes and saves complete asynchronously. Before every test, setUp resets the shared
 * session and writes item B1 at 5000 with 50 in stock at TK, so every stock check starts from 50.
 * The print tests send receipt output to a temporary folder through a system property.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.shared.repository.RepositorySwitcher
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The sales jobs through PenjualanViewModel, down to the rows in the database. */
class PenjualanViewModelTest {
    private lateinit var rs: RepositorySwitcher
    /**
     * setUp resets its user, location, printer and permissions so that every test starts from the
     * same session.
     */
    private lateinit var sm: SessionManager

    @BeforeTest
    fun setUp() {
        TestStore.seeded()
        rs = RepositoryHelper.switcher
        sm = SessionManager.instance
        sm.userId = "admin"
        sm.lokasi = "TK"
        // No printer by default; the print tests set a printer name themselves when they want
        // output.
        sm.printerName = ""
        // No hak akses is loaded, which the void test relies on.
        sm.currentHakAkses = null
        // B1 sells at 5000 with hpp 3000, and its opening stock of 50 at TK is the base every
        // stock assertion subtracts from, e.g. 50 − 3 = 47 after the first sale.
        rs.barangRepository.saveBarang(BarangModel(id = "B1", kode = "B1", nama = "Sabun", satuan = "PCS", harga = 5000.0, hpp = 3000.0, pointEnabled = 1))
        rs.barangRepository.updateStockAwal("B1", "TK", 50.0)
    }

    /**
     * Polls cond every 20 ms and fails with an IllegalStateException naming what once 15 s have
     * passed, so a job that never finishes fails the test instead of hanging it.
     */
    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            Thread.sleep(20)
        }
    }

    /**
     * The !! fails if B1 has no row at TK, and a null stok counts as 0.
     */
    private fun stok() = rs.barangRepository.getVBarangByKodeAndLokasi("B1", "TK")!!.stok ?: 0.0

    /**
     * A non-blank noTrx marks the end of the view model's start-up load; the tests read noTrx
     * before saving so they can find the sale afterwards.
     */
    private fun newVm() = PenjualanViewModel(rs, sm, ReceiptService()).also { vm -> await("noTrx") { vm.state.noTrx.isNotBlank() } }

    /**
     * Adds kode through the code field as a scanner would. The total cart qty taken before the add
     * is the baseline, so the wait also ends when the scan merges into an existing line. For any
     * qty other than "1", the last line is opened for editing and given the new qty. No wait
     * follows saveEditItem, and callers read the edited qty right after it.
     */
    private fun PenjualanViewModel.scan(kode: String, qty: String = "1") {
        onKodeInputChange(kode)
        val before = state.cartItems.sumOf { it.qty ?: 0.0 }
        addFromKodeInput()
        await("cart") { state.cartItems.sumOf { it.qty ?: 0.0 } > before }
        if (qty != "1") {
            openEditItem(state.cartItems.size - 1)
            await("edit") { state.isEditItemVisible }
            onEditQtyChange(qty)
            saveEditItem()
        }
    }

    @Test
    fun saleLowersStockAndIsInRecentSales() {
        val vm = newVm()
        vm.scan("B1", qty = "3")
        // 3 × 5000 = 15000.
        assertEquals(15000.0, vm.state.totalBayar)
        vm.onCashInputChange("20000")
        val noTrx = vm.state.noTrx
        // isPending = false saves a finished sale, and shouldPrint = false keeps the printer out
        // of this test.
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        await("saved") { vm.state.showChangeModal }
        // 20000 paid − 15000 due = 5000 change; stock 50 − 3 = 47.
        assertEquals(5000.0, vm.state.lastChange)
        assertEquals(47.0, stok())
        val head = rs.jualRepository.getRecentSales()!!.items!!.single { it.noTrx == noTrx }
        assertEquals(15000.0, head.total)
        assertEquals(5000.0, head.change)
        assertEquals(true, head.lunas)
        // After the change modal a new sale has begun: a new noTrx and an empty cart.
        await("next sale") { vm.state.noTrx != noTrx && vm.state.cartItems.isEmpty() }
    }

    @Test
    fun wrongPaymentIsRefused() {
        val vm = newVm()
        vm.scan("B1")
        // Card without an EDC bank, then card above the amount due.
        vm.onCashInputChange("0")
        // state has a public setter, so the card fields are set straight on a copy; selectedBank
        // is blank to hit the bank check.
        vm.state = vm.state.copy(isCardPayment = true, cardInput = "5000", selectedBank = "")
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        assertEquals("Pilih bank EDC untuk pembayaran kartu", vm.state.toastMessage)
        // 9000 on card against a 5000 total.
        vm.state = vm.state.copy(cardInput = "9000", selectedBank = "BCA")
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        assertEquals("Pembayaran kartu melebihi total", vm.state.toastMessage)
        // Cash short of the total asks first; a walk-in customer may not owe.
        vm.state = vm.state.copy(cardInput = "0", cashInput = "1000")
        // 1000 cash against 5000 due.
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        assertTrue(vm.state.showUnderpaidConfirmation)
        vm.handleUnderpaidNo()
        // A short pause, so that a save still under way would show up in the checks below.
        Thread.sleep(300)
        assertTrue(rs.jualRepository.getRecentSales()!!.items!!.isEmpty())
        assertEquals(50.0, stok())
    }

    @Test
    fun heldSaleMovesNoStockAndResumes() {
        val vm = newVm()
        vm.scan("B1", qty = "2")
        val noTrx = vm.state.noTrx
        // Holds the sale as a draft. The wait below checks that a new noTrx was started and that
        // the held one is in the pending list.
        vm.simpanDanDraft()
        await("held") { vm.state.noTrx != noTrx && rs.jualRepository.getPendingSales()!!.any { it.noTrx == noTrx } }
        // Holding a sale moves no stock.
        assertEquals(50.0, stok())
        vm.openPendingList()
        await("pending list") { vm.state.pendingList.any { it.noTrx == noTrx } }
        // Loads the held sale back by its index in the pending list.
        vm.applyPending(vm.state.pendingList.indexOfFirst { it.noTrx == noTrx })
        await("resumed") { vm.state.noTrx == noTrx && vm.state.cartItems.isNotEmpty() }
        assertEquals(2.0, vm.state.cartItems.single().qty)
        // 2 × 5000 = 10000, paid in full.
        vm.onCashInputChange("10000")
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        await("saved") { rs.jualRepository.getRecentSales()!!.items!!.any { it.noTrx == noTrx } }
        // 50 − 2 = 48 once the resumed sale is saved, and it is then gone from the pending list.
        assertEquals(48.0, stok())
        assertTrue(rs.jualRepository.getPendingSales()!!.none { it.noTrx == noTrx })
    }

    @Test
    fun savedSaleIsPrintedOnTheReceiptPrinter() {
        val dir = Files.createTempDirectory("printed").toFile()
        // With the file printer name chosen below, receipts are written to this folder, and its
        // single file shows what was printed.
        System.setProperty("keikopos.printer.dir", dir.path)
        sm.printerName = "KeikoPOS File Printer"
        val vm = newVm()
        vm.scan("B1")
        vm.onCashInputChange("5000")
        val noTrx = vm.state.noTrx
        vm.savePendingTransaction(isPending = false, shouldPrint = true)
        await("printed") { dir.listFiles()!!.isNotEmpty() }
        // Read as ISO-8859-1; the price 5000 is expected formatted as 5.000.
        val text = dir.listFiles()!!.single().readText(Charsets.ISO_8859_1)
        assertTrue(noTrx in text && "Sabun" in text && "5.000" in text, text)
    }

    @Test
    fun voidOfSavedSaleNeedsAuthorizationAndGivesStockBack() {
        val vm = newVm()
        vm.scan("B1", qty = "4")
        vm.onCashInputChange("20000")
        val noTrx = vm.state.noTrx
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        // 4 × 5000 = 20000 paid exactly; 50 − 4 = 46.
        await("saved") { stok() == 46.0 }
        vm.toggleHistory()
        await("history") { vm.state.historyList.any { it.noTrx == noTrx } }
        // No Editing permission in the session: the supervisor must sign in first.
        vm.deleteHistory(vm.state.historyList.indexOfFirst { it.noTrx == noTrx })
        await("auth") { vm.state.authState.isAuthVisible }
        // Picks admin from the sign-in users; with a wrong password the void reason dialog must
        // stay closed.
        vm.onAuthUserSelected(vm.state.authState.authUsers.first { it.userId == "admin" })
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        await("refused") { vm.state.authState.authErrorMessage != null }
        assertFalse(vm.state.showVoidReasonDialog)
        // The right password opens the reason dialog.
        vm.onAuthPasswordChange("admin")
        vm.confirmAuth()
        await("void dialog") { vm.state.showVoidReasonDialog }
        vm.onVoidReasonChange("salah input")
        vm.confirmVoid()
        // The void returns the 4 items to stock, marks the head isDeleted = 1 and writes a VOID
        // row whose refId is the noTrx.
        await("voided") { stok() == 50.0 }
        assertEquals(1, rs.jualRepository.getRecentSales()!!.items!!.single { it.noTrx == noTrx }.isDeleted)
        await("void log") { DatabaseHelper.database.jualVoidDao().selectAll().any { it.tipe == "VOID" && it.refId == noTrx } }
    }

    @Test
    fun largeCartVoidNeedsSupervisorPin() {
        // TV is priced at 250000 and given no opening stock.
        rs.barangRepository.saveBarang(BarangModel(id = "TV", kode = "TV", nama = "Televisi", satuan = "UNIT", harga = 250_000.0))
        val vm = newVm()
        vm.scan("TV")
        // Cancelling the whole cart first shows the confirmation.
        vm.confirmCancel(confirmKasNavigation = false)
        assertTrue(vm.state.isConfirmCancelVisible)
        vm.showVoidReason()
        vm.onVoidReasonChange("ok")
        vm.confirmVoid()
        assertFalse(vm.state.showSupervisorPinDialog) // reason too short
        vm.onVoidReasonChange("batal beli")
        vm.confirmVoid()
        // An accepted reason leads to the supervisor PIN dialog, not straight to an empty cart.
        assertTrue(vm.state.showSupervisorPinDialog)
        vm.onSupervisorPinChange("0000")
        vm.confirmSupervisorPin()
        await("pin refused") { vm.state.supervisorPinError != null }
        // With the admin password as PIN, the cart is cleared and an ABANDON row keeps the reason
        // and a snapshot naming TV.
        vm.onSupervisorPinChange("admin")
        vm.confirmSupervisorPin()
        await("abandoned") { vm.state.cartItems.isEmpty() }
        val log = DatabaseHelper.database.jualVoidDao().selectAll().single { it.tipe == "ABANDON" }
        assertEquals("batal beli", log.alasan)
        assertTrue(log.snapshotData!!.contains("TV"))
    }

    @Test
    fun customerUnitAndDiscountGoIntoTheSale() {
        rs.customerRepository.saveCustomer(CustomerModel(id = "C1", kode = "C1", nama = "Budi", nonPoint = 0, point = 0.0))
        // A LUSIN unit of B1 that counts as 12 pieces and sells for 55000 as a whole.
        DatabaseHelper.database.barangMultiPriceDao().upsert(BarangMultiPriceModel(id = "M1", kode = "B1", satuan = "LUSIN", qty = 12.0, hargaGab = 55_000.0))
        // One point per 10000 spent: 50000 / 10000 = 5 points.
        sm.pointKonversi = 10_000.0
        val vm = newVm()
        vm.onCustomerKodeChange("C1")
        vm.addCustomerFromKodeInput()
        await("customer") { vm.state.customerNama == "Budi" }
        // With autoQty off, a scan only selects the item into activeBarang; addToCart then adds it
        // with the chosen unit and discount.
        vm.state = vm.state.copy(autoQty = false)
        vm.onKodeInputChange("B1")
        vm.addFromKodeInput()
        await("item found") { vm.state.activeBarang != null && !vm.state.isScanProcessing }
        vm.onSatuanChange("LUSIN")
        vm.onItemDiscInputChange("5000")
        // One LUSIN = 12 pieces for 55000, less the 5000 line discount = 50000.
        vm.addToCart()
        val line = vm.state.cartItems.single()
        assertEquals(12.0, line.qty)
        assertEquals(50_000.0, vm.state.totalBayar)
        vm.onCashInputChange("50000")
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        // 50 − 12 = 38: stock moves in pieces, not in LUSIN.
        await("saved") { stok() == 38.0 }
        val head = rs.jualRepository.getRecentSales()!!.items!!.single()
        assertEquals("C1", head.customer)
        assertEquals(5.0, head.pointGet)
        await("points") { rs.customerRepository.getCustomerByKode("C1")!!.point == 5.0 }
        // The detail line carries a non-null konversi for the unit it was sold in.
        assertNotNull(rs.jualRepository.getJualDetails(head.noTrx).single().konversi)
    }

    @Test
    fun historyFindsTheSaleAndReprintsItFirstTime() {
        val dir = Files.createTempDirectory("reprint").toFile()
        System.setProperty("keikopos.printer.dir", dir.path)
        val vm = newVm()
        vm.scan("B1")
        vm.onCashInputChange("5000")
        val noTrx = vm.state.noTrx
        // The sale is saved without printing, and the printer name is set only afterwards, so the
        // only file in dir can come from the reprint.
        vm.savePendingTransaction(isPending = false, shouldPrint = false)
        await("saved") { stok() == 49.0 }
        sm.printerName = "KeikoPOS File Printer"
        vm.toggleHistory()
        // A query with no match must empty the history list before the real noTrx is searched.
        vm.onHistorySearchQueryChange("tidak-ada")
        await("filtered") { !vm.state.isHistoryLoading && vm.state.historyList.isEmpty() }
        vm.onHistorySearchQueryChange(noTrx)
        await("found") { vm.state.historyList.singleOrNull()?.noTrx == noTrx }
        vm.reprintHistory(0)
        await("reprinted") { dir.listFiles()!!.isNotEmpty() }
        // The reprinted receipt carries the CETAK ULANG mark.
        assertTrue("CETAK ULANG" in dir.listFiles()!!.single().readText(Charsets.ISO_8859_1))
    }
}
