/*
 * Shared setup and helpers for the restaurant tests. setUp seeds the store, adds two menu items
 * with 10 in stock at the session location and two tables, and returns the database the other
 * helpers read from. stok and mejaStatus read single values back. runDismissing lets code that
 * shows snackbars run to its end. pay drives submitRestoOrder with a cash-only payment, passing
 * the values the order screen would.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.ToastLevel

/** Seeded store with two menu items (10 in stock each) and two free tables. */
internal object RestoFixture {
    /**
     * Falls back to TK when the session location is blank, so setUp, stok and the tests all use
     * one location.
     */
    val lokasi: String get() = SessionManager.getInstance().lokasi.ifBlank { "TK" }

    /** Runs the cart writes of updateCart at once, on the calling thread. */
    val now = CoroutineScope(Dispatchers.Unconfined)

    fun setUp(): KeikoDatabase {
        TestStore.seeded()
        val db = DatabaseHelper.database
        db.barangDao().upsert(BarangEntity(id = "NASI", kode = "NASI", nama = "Nasi Goreng", jenis = "Makanan", harga = 20_000.0))
        db.barangDao().upsert(BarangEntity(id = "TEH", kode = "TEH", nama = "Es Teh", jenis = "Minuman", harga = 5_000.0))
        db.stockDao().setStok("NASI", lokasi, 10.0)
        db.stockDao().setStok("TEH", lokasi, 10.0)
        db.mejaDao().upsert(MejaEntity(id = "MJ-1", nomor = "1", kapasitas = 4))
        db.mejaDao().upsert(MejaEntity(id = "MJ-2", nomor = "2", kapasitas = 4))
        return db
    }

    /**
     * The !! fails the test when the item has no stock row at lokasi.
     */
    fun stok(db: KeikoDatabase, kode: String) = db.stockDao().selectByKodeAndLokasi(kode, lokasi)!!.stok

    /**
     * first throws if no table has that id.
     */
    fun mejaStatus(db: KeikoDatabase, id: String) = db.mejaDao().getAll().first { it.id == id }.status

    /** Runs [block] while snackbars are dismissed at once (showSnackbar waits for a dismissal). */
    fun runDismissing(block: suspend (SnackbarHostState) -> Unit) = runBlocking {
        val host = SnackbarHostState()
        // Polls every 5 ms. Since runBlocking uses one thread, this runs only while block is
        // suspended, e.g. waiting in showSnackbar.
        val dismisser = launch {
            while (true) {
                host.currentSnackbarData?.dismiss()
                delay(5)
            }
        }
        block(host)
        // runBlocking waits for its children, so without this cancel the endless loop would keep
        // it from returning.
        dismisser.cancel()
    }

    /** Pays [items] of [mejaId] (or, with [gabungIds], of the merged tables) as the screen does. */
    suspend fun pay(
        db: KeikoDatabase,
        host: SnackbarHostState,
        cart: SnapshotStateMap<String, List<CartItem>>,
        mejaId: String,
        items: List<CartItem>,
        jumlahBayar: Double,
        gabungIds: Set<String> = emptySet()
    ): TaxResult {
        // Taxes come from the items themselves: for 2 × 20000 + 5000 the subtotal is 45000.
        val tax = RestoTaxConfig().hitung(items.sumOf { it.harga * it.qty })
        // All payment is cash: cashAmt equals jumlahBayar and cardAmt is 0. With gabungIds the
        // call runs in merge mode and the items are also passed as the pending merged items.
        // selectedMeja is null when mejaId names no table.
        submitRestoOrder(
            isGabung = gabungIds.isNotEmpty(), currentItems = items,
            subForPayment = tax.subtotal, pdForPayment = tax.pajakDaerah, svcForPayment = tax.service,
            ppnForPayment = tax.ppn, totalForPayment = tax.grandTotal, discAkhir = 0.0,
            metodeBayar = "tunai", jumlahBayar = jumlahBayar, bank = "", noKartu = "",
            cashAmt = jumlahBayar, cardAmt = 0.0,
            selectedMeja = mutableStateOf(db.mejaDao().getAll().firstOrNull { it.id == mejaId }),
            tipeOrder = mutableStateOf("DINE_IN"), namaPelayan = mutableStateOf("Budi"),
            customerKode = mutableStateOf(""), snackbarHostState = host, tax = tax, mejaDao = db.mejaDao(),
            snackbarLevel = mutableStateOf(ToastLevel.Info), sessionManager = SessionManager.getInstance(),
            customerNama = mutableStateOf(""), pendingGabungSelectedIds = mutableStateOf(gabungIds),
            cartPerMeja = cart, pendingGabungItems = mutableStateOf(if (gabungIds.isEmpty()) emptyList() else items),
            currentMejaId = mejaId, scope = now, restoCartDao = db.restoCartDao(), billPrinted = mutableStateOf(true)
        )
        // Returned so tests can compare the saved total with grandTotal.
        return tax
    }
}
