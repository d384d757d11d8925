/*
 * Exercises createSpk and advanceSpk on a seeded store. ROTI has a bill of materials using 0.5
 * TEPUNG per unit, and TEPUNG costs 2,000. One test runs an order through both status steps and
 * checks stock and unit cost. The other shows that a product without BOM rows is refused.
 */
package snr.keikopos.feature.produksi

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.shared.repository.ProductionOrderRepository

class SpkTest {
    /**
     * A getter, so each use reads DatabaseHelper.database after seeded() in open has run.
     */
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() {
        TestStore.seeded()
        db.barangDao().upsert(BarangEntity(id = "ROTI", kode = "ROTI", nama = "Roti Tawar", hpp = 0.0))
        db.barangDao().upsert(BarangEntity(id = "TEPUNG", kode = "TEPUNG", nama = "Tepung", hpp = 2_000.0))
        // 0.5 TEPUNG per ROTI, so 10 ROTI consume 5 TEPUNG.
        db.billOfMaterialsDao().upsert(BillOfMaterialsEntity(id = "B1", kodeProduk = "ROTI", kodeBahan = "TEPUNG", qty = 0.5))
    }

    @Test
    fun spkRunsFromOpenToCompletedAndMovesStock() {
        // No Rekanan is passed for the order's final argument.
        val noSpk = createSpk(db, "ROTI", 10.0, "TK", null)
        ProductionOrderRepository(db).saveOverheadCosts(noSpk, listOf(ProductionOverheadCostEntity(id = "O1", nama = "Gas", biaya = 5_000.0, kodeAkunBayar = "1101")))
        var order = db.productionOrderDao().selectByNoSpk(noSpk)!!
        // The order is read again before each advance, because advanceSpk works from the row it is
        // given.
        assertEquals("IN_PROGRESS", advanceSpk(db, order))
        order = db.productionOrderDao().selectByNoSpk(noSpk)!!
        assertEquals("COMPLETED", advanceSpk(db, order))

        assertEquals(10.0, db.stockDao().selectByKodeAndLokasi("ROTI", "TK")?.stok)
        // TK held no TEPUNG, so consuming 5 leaves -5; stock is allowed below zero.
        assertEquals(-5.0, db.stockDao().selectByKodeAndLokasi("TEPUNG", "TK")?.stok)
        // (5 x 2.000 + 5.000 overhead) / 10
        assertEquals(1_500.0, db.productionResultDao().selectByNoSpk(noSpk).single().hpp)
        // A completed order cannot advance again.
        assertFailsWith<IllegalStateException> { advanceSpk(db, db.productionOrderDao().selectByNoSpk(noSpk)!!) }
    }

    @Test
    fun productWithoutBomIsRefused() {
        // TEPUNG has no BOM rows of its own, so the order is refused with this message.
        val e = assertFailsWith<IllegalArgumentException> { createSpk(db, "TEPUNG", 1.0, "TK", null) }
        assertEquals("Produk TEPUNG belum memiliki BOM", e.message)
    }
}
