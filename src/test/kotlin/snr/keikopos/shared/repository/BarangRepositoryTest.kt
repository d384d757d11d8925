/*
 * Checks master data through the seeded store's repositories. Items saved with opening stock are
 * looked up by code and location. A deleted item stops counting and frees its code. Suppliers are
 * paged and filtered by name. The unsynced-transaction flow reflects each write.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.TestStore
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BarangModel
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.models.SupplierModel
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Master data through the repositories: items with opening stock, paging, the sync queue. */
class BarangRepositoryTest {
    private val sw get() = RepositoryHelper.switcher

    @BeforeTest
    fun store() = TestStore.seeded()

    @Test
    fun itemWithOpeningStockIsFoundByCodeAndLocation() {
        val repo = sw.barangRepository
        repo.saveBarang(BarangModel(id = "1", kode = "BRG1", nama = "Kopi", satuan = "PCS", harga = 5000.0, hpp = 3000.0))
        // The opening stock of 12 is stored for TK only.
        repo.updateStockAwal("BRG1", "TK", 12.0)
        val item = repo.getVBarangByKodeAndLokasi("BRG1", "TK")
        assertNotNull(item)
        assertEquals(12.0, item.stok)
        // A known item at a location without stock comes back with stock 0, not null.
        assertEquals(0.0, repo.getVBarangByKodeAndLokasi("BRG1", "GD")!!.stok)
        assertNull(repo.getVBarangByKodeAndLokasi("NOPE", "TK"))
        assertNull(repo.getVBarangByKode("NOPE"))
    }

    @Test
    fun deletedItemLeavesTheCountAndItsCodeCanBeUsedAgain() {
        val repo = sw.barangRepository
        repo.saveBarang(BarangModel(id = "1", kode = "BRG1", nama = "Kopi"))
        // After the delete the count is 0 and lookup by code finds nothing, yet saving a new item
        // with the same code is allowed.
        repo.deleteBarang("BRG1")
        assertEquals(0, repo.getBarangCount())
        assertNull(repo.getBarangByKode("BRG1"))
        repo.saveBarang(BarangModel(id = "2", kode = "BRG1", nama = "Kopi 2"))
        assertEquals(1, repo.getBarangCount())
    }

    @Test
    fun suppliersPageAndFilter() {
        // 25 suppliers S001 to S025. Even numbers are named Genap and odd numbers Ganjil.
        for (i in 1..25) sw.supplierRepository.saveSupplier(SupplierModel(kode = "S%03d".format(i), nama = if (i % 2 == 0) "Genap $i" else "Ganjil $i"))
        // Both page arguments are 20, so only suppliers 21 to 25 remain: 5 rows.
        assertEquals(5, sw.supplierRepository.getSupplierPaged(20, 20).size)
        // The lower-case filter still matches the Genap names, so the match is case-insensitive:
        // the even numbers 2 to 24, which is 12.
        assertEquals(12L, sw.supplierRepository.getFilteredCount("genap"))
        // From the 12 matches, a page of 10 starting at 10 leaves 2.
        assertEquals(2, sw.supplierRepository.getFilteredSupplierPaged("genap", 10, 10).size)
    }

    @Test
    fun unsyncedQueueFlowFollowsWrites() = runBlocking {
        val flow = sw.syncRepository.getAllUnsyncedTransactionsFlow()
        sw.syncRepository.saveTransaction(STAND_ALONETransaction(id = "t1", jsonReceipt = "{}", type = "JUAL"))
        // first() collects the flow again on each call, so each read sees the latest queue.
        assertEquals(1, flow.first().size)
        sw.syncRepository.deleteTransaction("t1")
        assertEquals(0, flow.first().size)
    }
}
