/*
 * Tests the restaurant order logic without the screen: adding items to carts per table or
 * take-away slot, paying, splitting and merging bills, voiding and opening order windows. The
 * fields hold the state the screen would own and addItem reads and updates: carts, order type,
 * selected slot, next slot number and slot list. setUp reseeds the store before each test, so both
 * items start at 10 in stock. Cart writes run through RestoFixture.now, so they are already in the
 * database when addItem returns.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.desktop.RestoOrderWindowManager
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.resto.RestoFixture.lokasi
import snr.keikopos.feature.transaksi.resto.RestoFixture.mejaStatus
import snr.keikopos.feature.transaksi.resto.RestoFixture.now
import snr.keikopos.feature.transaksi.resto.RestoFixture.pay
import snr.keikopos.feature.transaksi.resto.RestoFixture.runDismissing
import snr.keikopos.feature.transaksi.resto.RestoFixture.stok
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RestoOrderTest {
    private lateinit var db: KeikoDatabase
    /**
     * Cart lines per meja id or take-away slot id, read back with cart["MJ-1"].
     */
    private val cart = mutableStateMapOf<String, List<CartItem>>()
    private val tipe = mutableStateOf("DINE_IN")
    private val slotId = mutableStateOf("")
    /**
     * The next take-away number; 1 makes the first slot TA-1.
     */
    private val nextNum = mutableIntStateOf(1)
    private val slots = mutableStateOf<List<OrderSlot>>(emptyList())

    @BeforeTest
    fun setUp() {
        db = RestoFixture.setUp()
    }

    /**
     * One portion per call, using the shared state above.
     */
    private fun add(mejaId: String, kode: String, nama: String, harga: Double) =
        addItem(mejaId, tipe, cart, slotId, nextNum, slots, now, db.restoCartDao(), kode, nama, harga)

    @Test
    fun paidTableOrderSavesSaleLowersStockAndFreesTable() = runDismissing { host ->
        add("MJ-1", "NASI", "Nasi Goreng", 20_000.0)
        add("MJ-1", "NASI", "Nasi Goreng", 20_000.0)
        add("MJ-1", "TEH", "Es Teh", 5_000.0)
        // Two NASI adds merge into one row of 2, and TEH is a second row.
        assertEquals(listOf(2, 1), db.restoCartDao().selectByMeja("MJ-1").map { it.qty })
        db.mejaDao().updateStatus("MJ-1", "TERISI")

        // 45.000 + 10% pajak daerah + 5% service
        pay(db, host, cart, "MJ-1", cart["MJ-1"]!!, jumlahBayar = 60_000.0)

        val head = db.jualDao().selectHeadsByPeriod("", "").single()
        // 45000 + 4500 + 2250 = 51750, so 60000 paid gives 8250 change.
        assertEquals(51_750.0, head.total)
        assertEquals(8_250.0, head.change)
        assertEquals(1, head.lunas)
        assertEquals(listOf(2.0, 1.0), db.jualDao().selectDetailsByNoTrx(head.noTrx).map { it.qty })
        // 10 − 2 = 8 NASI and 10 − 1 = 9 TEH.
        assertEquals(8.0, stok(db, "NASI"))
        assertEquals(9.0, stok(db, "TEH"))
        assertEquals("KOSONG", mejaStatus(db, "MJ-1"))
        assertTrue(db.restoCartDao().selectByMeja("MJ-1").isEmpty())
        val history = RestoOrderAction.loadHistory("", "").getOrThrow().single()
        assertEquals("1", history.noMeja)
        assertEquals("Budi", history.namaPelayan)
    }

    @Test
    fun payingLessThanTheTotalIsRefused() = runBlocking {
        // 23000 due but 20000 paid: saveOrder returns a failure, and neither a sale nor a stock
        // change is written.
        val result = RestoOrderAction.saveOrder(
            cartItems = listOf(CartItem("NASI", "Nasi Goreng", 20_000.0, 1)), meja = null, tipeOrder = "TAKE_AWAY",
            namaPelayan = "Budi", subtotal = 20_000.0, pajakDaerah = 2_000.0, service = 1_000.0, ppn = 0.0,
            grandTotal = 23_000.0, metodeBayar = "tunai", jumlahBayar = 20_000.0, lokasi = lokasi
        )
        assertTrue(result.isFailure)
        assertTrue(db.jualDao().selectHeadsByPeriod("", "").isEmpty())
        assertEquals(10.0, stok(db, "NASI"))
    }

    @Test
    fun usedUpStockIsWarnedButDoesNotBlockTheSale() = runBlocking {
        // 10 NASI use up all 10 in stock. The sale still goes through, with a warning for NASI
        // only, since TEH keeps 9.
        val (_, warnings) = RestoOrderAction.saveOrder(
            cartItems = listOf(CartItem("NASI", "Nasi Goreng", 20_000.0, 10), CartItem("TEH", "Es Teh", 5_000.0, 1)),
            meja = null, tipeOrder = "TAKE_AWAY", namaPelayan = "Budi", subtotal = 205_000.0, pajakDaerah = 0.0,
            service = 0.0, ppn = 0.0, grandTotal = 205_000.0, metodeBayar = "tunai", jumlahBayar = 205_000.0, lokasi = lokasi
        ).getOrThrow()
        assertEquals(listOf("Nasi Goreng (sisa 0)"), warnings)
    }

    @Test
    fun takeAwayOpensSlotAndNotedOrSentLinesStaySeparate() {
        // Dine-In without a table adds nothing
        add("", "NASI", "Nasi Goreng", 20_000.0)
        assertTrue(cart.isEmpty())

        tipe.value = "TAKE_AWAY"
        // As take-away with no slot id, addItem opens slot TA-1 from nextNum and selects it.
        add("", "NASI", "Nasi Goreng", 20_000.0)
        assertEquals(listOf(OrderSlot("TA-1", "TAKE_AWAY", "TA-1")), slots.value)
        assertEquals("TA-1", slotId.value)

        // A line already sent to the kitchen is not raised: the new portion is a new line
        updateCart(cart, "TA-1", now, db.restoCartDao(), cart["TA-1"]!!.map { it.copy(sentToKitchen = 1, catatan = "Pedas") })
        add("TA-1", "NASI", "Nasi Goreng", 20_000.0)
        val rows = db.restoCartDao().selectByMeja("TA-1")
        // The sent line stays at qty 1 with its note, and a new unsent line of 1 follows it.
        assertEquals(listOf(1 to 1, 1 to 0), rows.map { it.qty to it.sentToKitchen })
        assertEquals("Pedas", rows.first().catatan)
    }

    @Test
    fun splitBillEvenlyAndPerItem() = runDismissing { host ->
        val items = listOf(CartItem("NASI", "Nasi Goreng", 20_000.0, 2))
        // The default config: 10% pajak daerah and 5% service, as the totals below show.
        val taxConfig = mutableStateOf(RestoTaxConfig())
        val meja = mutableStateOf<MejaEntity?>(db.mejaDao().getAll().first { it.id == "MJ-1" })
        // Two people, each half of every line: 2 sales of 1 portion, 23.000 each
        repeat(2) {
            // porsi 0.5 bills half of each line. 1 of the 2 NASI is 20000 + 2000 + 1000 = 23000
            // per person, and the two calls take 10 − 2 = 8 off stock.
            restoSplitBillPayment(items, 23_000.0, taxConfig, meja, mutableStateOf("Budi"), host, "Orang ${it + 1}", porsi = 0.5, lokasi = lokasi)
        }
        val heads = db.jualDao().selectHeadsByPeriod("", "")
        assertEquals(listOf(23_000.0, 23_000.0), heads.map { it.total })
        assertEquals(8.0, stok(db, "NASI"))

        // Per item: the person pays the items with their taxes
        val ok = restoSplitBillPayment(listOf(CartItem("TEH", "Es Teh", 5_000.0, 2)), 10_000.0, taxConfig, meja, mutableStateOf("Budi"), host, "Orang 1", lokasi = lokasi)
        assertTrue(ok)
        assertEquals(listOf(11_500.0, 23_000.0, 23_000.0), db.jualDao().selectHeadsByPeriod("", "").map { it.total }.sorted())
        assertEquals(8.0, stok(db, "TEH"))
    }

    @Test
    fun mergedBillSavesOneSaleAndFreesEveryTable() = runDismissing { host ->
        add("MJ-1", "NASI", "Nasi Goreng", 20_000.0)
        add("MJ-2", "TEH", "Es Teh", 5_000.0)
        add("MJ-2", "TEH", "Es Teh", 5_000.0)
        db.mejaDao().updateStatus("MJ-1", "TERISI")
        db.mejaDao().updateStatus("MJ-2", "TERISI")

        // The merged items, 1 NASI from MJ-1 and 2 TEH from MJ-2, make 30000, or 34500 with taxes,
        // saved as one sale paid with 40000.
        val tax = pay(db, host, cart, "MJ-1", cart["MJ-1"]!! + cart["MJ-2"]!!, 40_000.0, gabungIds = setOf("MJ-1", "MJ-2"))

        assertEquals(tax.grandTotal, db.jualDao().selectHeadsByPeriod("", "").single().total)
        assertEquals(9.0, stok(db, "NASI"))
        assertEquals(8.0, stok(db, "TEH"))
        // Every table in gabungIds is freed and its cart emptied, not only MJ-1.
        for (id in listOf("MJ-1", "MJ-2")) {
            assertEquals("KOSONG", mejaStatus(db, id))
            assertTrue(db.restoCartDao().selectByMeja(id).isEmpty())
        }
    }

    @Test
    fun voidFromHistoryGivesStockBackAndIsLogged() = runDismissing { host ->
        add("MJ-1", "NASI", "Nasi Goreng", 20_000.0)
        // 20000 + 2000 + 1000 = 23000 due, 30000 paid.
        pay(db, host, cart, "MJ-1", cart["MJ-1"]!!, 30_000.0)
        val noTrx = RestoOrderAction.loadHistory("", "").getOrThrow().single().noTrx
        assertEquals(9.0, stok(db, "NASI"))

        // Voids by noTrx with a reason and the admin user; getOrThrow fails the test if the void
        // returns a failure.
        RestoOrderAction.voidOrder(null, noTrx, "salah input", "admin").getOrThrow()

        assertEquals(10.0, stok(db, "NASI"))
        // A voided sale drops out of history, its stock returns to 10, and one void row holds its
        // noTrx and reason.
        assertTrue(RestoOrderAction.loadHistory("", "").getOrThrow().isEmpty())
        val void = db.jualVoidDao().selectAll().single()
        assertEquals(noTrx, void.refId)
        assertEquals("salah input", void.alasan)
    }

    @Test
    fun launcherOpensOneWindowPerCall() {
        // Counts windows already open, so the check only measures the one this call adds.
        val before = RestoOrderWindowManager.getOpenWindowIds().size
        RestoOrderWindowLauncher.openWindow()
        val ids = RestoOrderWindowManager.getOpenWindowIds().toList()
        assertEquals(before + 1, ids.size)
        // Closes every listed window, including any that were open before this test.
        ids.forEach { RestoOrderWindowManager.closeWindow(it) }
    }
}
