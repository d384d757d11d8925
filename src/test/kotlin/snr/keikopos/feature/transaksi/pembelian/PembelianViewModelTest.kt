/*
 * Tests PembelianViewModel against the seeded store. It covers saving purchases that raise stock
 * at location TK and appear in history, refused saves that leave stock alone, credit that leaves
 * debt, multi-unit prices, deleting and restoring, unknown codes, Excel import, drafts, editing
 * from history, and history pages of 15. Most actions only change state later, so readyVm,
 * addBarang and waitFor poll state instead of asserting right after a call. Setup gives an ADMIN
 * session, supplier S01 and item B01 with hpp 12,000.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangModel
import snr.keikopos.models.SupplierModel
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PembelianViewModelTest {
    private val rs get() = RepositoryHelper.switcher
    private val sm get() = SessionManager.getInstance()

    @BeforeTest
    fun setUp() {
        TestStore.seeded()
        sm.muEmail = "toko@example.com"
        sm.currentHakAkses = rs.hakAksesRepository.getAllHakAkses().first { it.level == "ADMIN" }
        rs.supplierRepository.saveSupplier(SupplierModel(kode = "S01", nama = "Sumber Jaya"))
        rs.barangRepository.saveBarang(BarangModel(kode = "B01", nama = "Gula 1kg", satuan = "PCS", hpp = 12000.0, harga = 15000.0))
    }

    /**
     * Polls every 20 ms for up to 10 s and fails with the given label, so a hang names the step
     * that never finished.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            Thread.sleep(20)
        }
    }

    /**
     * A new view model loads a transaction number and the location list after construction;
     * waiting stops when both are present or when a toast appears, and a toast fails the test with
     * its text.
     */
    private fun readyVm(): PembelianViewModel {
        val vm = PembelianViewModel(rs, sm)
        waitFor("no transaksi") { !vm.state.beliHead.noTrx.isNullOrBlank() && vm.state.listLokasi.isNotEmpty() || vm.state.toastMessage != null }
        check(vm.state.toastMessage == null) { vm.state.toastMessage!! }
        return vm
    }

    /**
     * The code lookup in checkBarang completes later, so the helper waits until selectedBarang
     * matches the code before it sets qty and adds the line.
     */
    private fun PembelianViewModel.addBarang(kode: String, qty: Double) {
        onKodeBrgChange(kode)
        checkBarang()
        waitFor("barang $kode") { state.selectedBarang?.kode == kode }
        onQtyChange(qty)
        addItem()
    }

    /**
     * Reads the stock of an item at location TK; the !! fails the test if no row exists for it.
     */
    private fun stok(kode: String) = rs.barangRepository.getVBarangByKodeAndLokasi(kode, "TK")!!.stok

    @Test
    fun purchaseRaisesStockAndShowsInHistory() {
        val vm = readyVm()
        vm.onSupplierSelected(rs.supplierRepository.getSupplierList().first())
        vm.addBarang("B01", 5.0)
        val noTrx = vm.state.beliHead.noTrx!!
        // 5 units at hpp 12,000 make 60,000.
        assertEquals(60000.0, vm.state.totalBayar)
        vm.saveTransaction()
        waitFor("riwayat") { vm.state.historyResult?.items?.any { it.noTrx == noTrx } == true }
        assertEquals(5.0, stok("B01"))
        val head = vm.state.historyResult!!.items!!.first { it.noTrx == noTrx }
        assertEquals("S01", head.supplier)
        // With the default payment the purchase leaves no debt; the credit test below leaves
        // 12,000.
        assertEquals(0.0, head.hutang)
    }

    @Test
    fun purchaseWithoutSupplierIsRefused() {
        val vm = readyVm()
        vm.addBarang("B01", 2.0)
        vm.saveTransaction()
        // The refusal for a missing supplier appears at once as a toast.
        assertEquals("Pilih supplier terlebih dahulu", vm.state.toastMessage)
        // The sleep gives any stray background save time to show up before the test checks that
        // stock and history are untouched.
        Thread.sleep(300)
        assertEquals(0.0, stok("B01"))
        assertTrue(rs.beliRepository.getRecentPurchases(1, 15, "", "", "")!!.items!!.isEmpty())
    }

    @Test
    fun creditPurchaseLeavesDebt() {
        val vm = readyVm()
        vm.onSupplierSelected(rs.supplierRepository.getSupplierList().first())
        vm.addBarang("B01", 1.0)
        vm.setMetode("kredit")
        val noTrx = vm.state.beliHead.noTrx!!
        vm.saveTransaction()
        waitFor("riwayat") { vm.state.historyResult?.items?.any { it.noTrx == noTrx } == true }
        // One unit at 12,000 bought on kredit leaves the full 12,000 as hutang.
        assertEquals(12000.0, vm.state.historyResult!!.items!!.first { it.noTrx == noTrx }.hutang)
    }

    @Test
    fun unitPriceAndEditFollowTheChosenUnit() {
        // Adds a DUS unit for B01 that holds 12 base units, with harga 170,000.
        DatabaseHelper.database.barangMultiPriceDao().upsert(
            snr.keikopos.models.BarangMultiPriceModel(id = "MP1", kode = "B01", satuan = "DUS", qty = 12.0, harga = 170000.0))
        val vm = readyVm()
        vm.onKodeBrgChange("B01")
        vm.checkBarang()
        waitFor("barang") { vm.state.selectedBarang != null }
        vm.onSatuanChange("DUS")
        // The DUS cost is 12 × hpp 12,000 = 144,000; the unit's harga of 170,000 is not used.
        assertEquals(144000.0, vm.state.inputHPP)
        vm.onQtyChange(2.0)
        vm.addItem()
        val line = vm.state.cartItems.single()
        // 2 DUS go into the cart as 24 base units at hpp 12,000, so the subtotal is 24 × 12,000 =
        // 288,000.
        assertEquals(24.0, line.qty)
        assertEquals(12000.0, line.hpp)
        assertEquals(288000.0, line.subTotal)
        vm.openEditItem(0)
        vm.onEditQtyChange("3")
        vm.saveEditItem()
        // The edited qty "3" counts in DUS: 3 × 12 = 36 base units, so the subtotal is 36 × 12,000
        // = 432,000.
        assertEquals(36.0, vm.state.cartItems.single().qty)
        assertEquals(432000.0, vm.state.subtotalAll)
        vm.removeItem(0)
        assertTrue(vm.state.cartItems.isEmpty())
    }

    @Test
    fun deletingFromHistoryTakesStockOutAndRestoreBringsItBack() {
        val vm = readyVm()
        vm.onSupplierSelected(rs.supplierRepository.getSupplierList().first())
        vm.addBarang("B01", 4.0)
        val noTrx = vm.state.beliHead.noTrx!!
        vm.saveTransaction()
        waitFor("riwayat") { vm.state.historyResult?.items?.any { it.noTrx == noTrx } == true }
        val head = vm.state.historyResult!!.items!!.first { it.noTrx == noTrx }
        // Deleting the 4-unit purchase takes stock back to 0; undeleteHistory is given the head
        // marked isDeleted, and that brings the 4 units back.
        vm.deleteHistory(head)
        waitFor("hapus") { stok("B01") == 0.0 }
        vm.undeleteHistory(head.copy(isDeleted = true))
        waitFor("pulih") { stok("B01") == 4.0 }
    }

    @Test
    fun unknownCodeOpensAddBarang() {
        val vm = readyVm()
        vm.onKodeBrgChange("X99")
        vm.checkBarang()
        waitFor("tambah barang") { vm.state.showAddBarangModal }
        assertEquals("X99", vm.state.pendingAddBarangKode)
    }

    @Test
    fun excelImportFillsCartAndBlocksUnmatchedLines() {
        rs.barangRepository.saveBarang(BarangModel(kode = "B02", nama = "Kopi", satuan = "PCS", hpp = 5000.0, barcode = "8991"))
        val f = java.io.File.createTempFile("faktur", ".xlsx").apply { deleteOnExit() }
        org.apache.poi.xssf.usermodel.XSSFWorkbook().use { wb ->
            val s = wb.createSheet()
            // 8991 matches the barcode of B02, and 0000 matches no item; every cell, qty and price
            // included, is written as text.
            val rows = listOf(listOf("Barcode", "Nama", "Qty", "Harga"), listOf("8991", "Kopi", "2", "5500"), listOf("0000", "Teh Celup", "1", "3000"))
            rows.forEachIndexed { r, cols -> val row = s.createRow(r); cols.forEachIndexed { c, v -> row.createCell(c).setCellValue(v) } }
            f.outputStream().use { wb.write(it) }
        }
        val vm = readyVm()
        vm.onSupplierSelected(rs.supplierRepository.getSupplierList().first())
        vm.onExcelFilePicked(f.path)
        // Both lines enter the cart; the one with no matching item is listed in ocrUnmatchedKodes.
        waitFor("import") { vm.state.cartItems.size == 2 }
        assertEquals("B02", vm.state.cartItems.first().kodeBarang)
        assertEquals(1, vm.state.ocrUnmatchedKodes.size)
        vm.saveTransaction()
        // With an unmatched line in the cart, saving is blocked with a toast containing "belum
        // sesuai", and B02 stock stays at 0.
        assertTrue(vm.state.toastMessage!!.contains("belum sesuai"))
        assertEquals(0.0, stok("B02"))
    }

    @Test
    fun draftIsKeptAndResumed() {
        val vm = readyVm()
        vm.onSupplierSelected(rs.supplierRepository.getSupplierList().first())
        vm.addBarang("B01", 3.0)
        // Adding a line stores a draft snapshot under PEMBELIAN for the current user, falling back
        // to "admin".
        waitFor("draft") { rs.tempTransaksiRepository.getSnapshot("PEMBELIAN", sm.userId ?: "admin") != null }
        val vm2 = readyVm()
        // A second view model finds the draft; resuming it must bring back the 3-unit line and
        // supplier S01.
        waitFor("tawaran lanjut") { vm2.state.tempSnapshot != null }
        vm2.resumeTempTransaction()
        waitFor("lanjut") { vm2.state.cartItems.isNotEmpty() }
        assertEquals(3.0, vm2.state.cartItems.single().qty)
        assertEquals("S01", vm2.state.beliHead.supplier)
    }

    @Test
    fun editingFromHistoryReplacesThePurchase() {
        val vm = readyVm()
        vm.onSupplierSelected(rs.supplierRepository.getSupplierList().first())
        vm.addBarang("B01", 5.0)
        val noTrx = vm.state.beliHead.noTrx!!
        vm.saveTransaction()
        waitFor("riwayat") { vm.state.historyResult?.items?.any { it.noTrx == noTrx } == true }
        vm.editHistory(vm.state.historyResult!!.items!!.first { it.noTrx == noTrx })
        // editHistory loads the saved purchase into the cart and leaves the list view.
        waitFor("muat") { vm.state.cartItems.isNotEmpty() && !vm.state.showList }
        vm.openEditItem(0)
        vm.onEditQtyChange("2")
        vm.saveEditItem()
        vm.saveTransaction()
        // Saving the edit over the same noTrx replaces the purchase: stock becomes 2, not 5 + 2,
        // and history holds one purchase.
        waitFor("simpan ulang") { stok("B01") == 2.0 }
        assertEquals(1, rs.beliRepository.getRecentPurchases(1, 15, "", "", "")!!.items!!.size)
    }

    @Test
    fun historyIsPagedByFifteen() {
        // 16 purchases on 2026-01-01, with times from 10:00:10 to 10:00:25 so that no two are
        // equal.
        repeat(16) { i ->
            rs.beliRepository.saveTransaction(
                snr.keikopos.models.BeliHeadModel(noTrx = "PB-$i", id = "PB-$i", supplier = "S01", tanggal = "2026-01-01 10:00:${10 + i}"),
                listOf(snr.keikopos.models.BeliDetailModel(kodeBarang = "B01", qty = 1.0, hpp = 1000.0, subTotal = 1000.0, lokasi = "TK"))
            )
        }
        val vm = readyVm()
        // The custom range is set before the filter switches to Custom.
        vm.applyCustomDateRange("2026-01-01", "2026-01-01")
        vm.onDateFilterChange("Custom")
        // Page 1 holds 15 of the 16 purchases, and page 2 holds the one left over.
        waitFor("hal 1") { vm.state.historyResult?.items?.size == 15 }
        assertEquals(16, vm.state.historyResult!!.totalCount)
        vm.onPageChange(2)
        waitFor("hal 2") { vm.state.historyResult?.page == 2 }
        assertEquals(1, vm.state.historyResult!!.items!!.size)
    }
}
