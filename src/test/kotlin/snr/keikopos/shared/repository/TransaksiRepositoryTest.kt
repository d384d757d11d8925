/*
 * Tests the transaction repositories on their own temporary database, opened and removed the same
 * way as the stock opname test. They cover sales that move stock and can be deleted and restored,
 * held sales that move nothing until saved, paged purchase history with soft delete, purchase
 * returns, journals with balance sheet, checker, period closing and the year-end closing entry,
 * and draft snapshots. Stock is read straight from the stock table after each repository call.
 */
package snr.keikopos.shared.repository

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel

class TransaksiRepositoryTest {
    private lateinit var dbFile: File
    private lateinit var db: KeikoDatabase
    private lateinit var switcher: RepositorySwitcher

    @BeforeTest
    fun open() {
        dbFile = File.createTempFile("keikopos-trx", ".db")
        System.setProperty("keikopos.db.path", dbFile.path)
        DatabaseHelper.reset()
        db = DatabaseHelper.database
        switcher = RepositorySwitcher(db)
    }

    @AfterTest
    fun close() {
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    /**
     * A missing stock row counts as 0.
     */
    private fun stok(kode: String, lokasi: String = "TK") = db.stockDao().selectByKodeAndLokasi(kode, lokasi)?.stok ?: 0.0

    /**
     * A sale with one line at 10000 each from TK: head total and line subtotal are both 10000 ×
     * qty. Customer code 000 is used.
     */
    private fun sale(noTrx: String, tanggal: String, qty: Double, kode: String = "B1") =
        JualHeadModel(id = noTrx, noTrx = noTrx, tanggal = tanggal, customer = "000", namaCustomer = "UMUM", total = 10_000.0 * qty) to
            listOf(JualDetailModel(kodeBarang = kode, namaBarang = "Barang $kode", harga = 10_000.0, qty = qty, subTotal = 10_000.0 * qty, lokasi = "TK"))

    @Test
    fun saleLowersStockAndShowsInPeriodUntilDeleted() {
        db.stockDao().setStok("B1", "TK", 10.0)
        val jual = switcher.jualRepository
        val (head, details) = sale("PJ-1", "2025-01-15 10:00:00", 3.0)
        jual.saveTransaction(head, details)

        // 10 − 3 = 7.
        assertEquals(7.0, stok("B1"))
        // Page 1, size 50, no search text. A date-only range matches sales made at any time on
        // that day.
        val recent = jual.getRecentSales(1, 50, "", "2025-01-15", "2025-01-15")!!.items!!
        assertEquals(listOf("PJ-1"), recent.map { it.noTrx })
        assertEquals(1, jual.getJualDetails("PJ-1").size)
        assertTrue(jual.getRecentSales(1, 50, "", "2025-01-16", "2025-01-16")!!.items!!.isEmpty())

        // Saving the same number again replaces the lines instead of taking stock twice.
        jual.saveTransaction(head, details.map { it.copy(qty = 4.0) })
        // The line with 3 is replaced by 4: 10 − 4 = 6, not 7 − 4 = 3.
        assertEquals(6.0, stok("B1"))

        jual.deleteTransaction("PJ-1")
        assertEquals(10.0, stok("B1"))
        // The dao's period query skips deleted heads, while getRecentSales still lists the sale
        // with isDeleted 1.
        assertTrue(db.jualDao().selectHeadsByPeriod("2025-01-15", "2025-01-15").isEmpty())
        assertEquals(1, jual.getRecentSales(1, 50, "", "2025-01-15", "2025-01-15")!!.items!!.single().isDeleted)

        jual.undeleteTransaction("PJ-1")
        // Undelete takes the 4 again: 10 − 4 = 6.
        assertEquals(6.0, stok("B1"))
        assertEquals(listOf("PJ-1"), db.jualDao().selectHeadsByPeriod("2025-01-15", "2025-01-15").map { it.noTrx })
        // Deleting an unknown number throws NoSuchElementException.
        assertFailsWith<NoSuchElementException> { jual.deleteTransaction("PJ-X") }
    }

    @Test
    fun heldSaleMovesNoStockUntilSaved() {
        db.stockDao().setStok("B1", "TK", 5.0)
        val jual = switcher.localJualRepository
        val (head, details) = sale("PJ-2", "2025-02-01 09:00:00", 2.0)
        // Saved as held, so stock stays at 5.
        jual.saveTransaction(head, details, isPending = true)

        assertEquals(5.0, stok("B1"))
        assertEquals(listOf("PJ-2"), jual.getPendingSales("")!!.map { it.noTrx })
        assertEquals(1, jual.getPendingLoad("PJ-2")!!.details!!.size)
        // A held sale appears among pending sales but not in recent sales.
        assertTrue(jual.getRecentSales(1, 50, "", "2025-02-01", "2025-02-01")!!.items!!.isEmpty())

        // Saving the same number without isPending turns it into a real sale: 5 − 2 = 3. It then
        // leaves the pending list and cannot be loaded as held.
        jual.saveTransaction(head, details)
        assertEquals(3.0, stok("B1"))
        assertTrue(jual.getPendingSales()!!.isEmpty())
        assertNull(jual.getPendingLoad("PJ-2"))
    }

    @Test
    fun purchaseRaisesStockAndHistoryPages() = runBlocking {
        val beli = switcher.beliRepository
        for (i in 1..3) {
            beli.saveTransaction(
                BeliHeadModel(noTrx = "PB-$i", id = "PB-$i", supplier = "S1", namaSupplier = "Supplier", tanggal = "2025-03-0$i 08:00:00", total = 5_000.0),
                listOf(BeliDetailModel(kodeBarang = "B2", hpp = 1_000.0, qty = 5.0, subTotal = 5_000.0, lokasi = "GD")),
            )
        }
        // Three purchases of 5 at GD: 15.
        assertEquals(15.0, stok("B2", "GD"))

        val page1 = beli.getRecentPurchases(1, 2, "", "2025-03-01", "2025-03-31")!!
        val page2 = beli.getRecentPurchases(2, 2, "", "2025-03-01", "2025-03-31")!!
        // Newest date first with 2 per page, so page 1 is PB-3 and PB-2 and page 2 is PB-1.
        assertEquals(listOf("PB-3", "PB-2"), page1.items!!.map { it.noTrx })
        assertEquals(listOf("PB-1"), page2.items!!.map { it.noTrx })
        // totalCount counts every match, not just the page.
        assertEquals(3, page1.totalCount)
        assertEquals(5.0, beli.getBeliDetails("PB-1").single().qty)
        assertEquals(3, beli.beliHeadFlow.first().size)

        // Soft delete through the head, as the history screen does.
        val head = page2.items!!.single()
        // Saving the head with isDeleted true reverses its 5: 15 − 5 = 10. Undelete adds them back
        // to 15.
        beli.saveBeliHeadAndSync(head.copy(isDeleted = true, isSync = 0))
        assertEquals(10.0, stok("B2", "GD"))
        beli.undeleteTransaction("PB-1")
        assertEquals(15.0, stok("B2", "GD"))
    }

    @Test
    fun purchaseReturnLowersStock() {
        db.stockDao().setStok("B3", "TK", 8.0)
        val retur = switcher.localReturBeliRepository
        retur.saveTransaction(
            ReturBeliHeadModel(noTrx = "RB-1", tanggal = "2025-04-01 10:00:00", supplier = "S1", nominal = 2_000.0),
            listOf(ReturBeliModel(kodeBarang = "B3", qty = 2.0, harga = 1_000.0, total = 2_000.0, kodeLokasi = "TK")),
        )
        // A purchase return lowers stock: 8 − 2 = 6. Deleting it through deleteHead restores 8.
        assertEquals(6.0, stok("B3"))
        assertEquals(1, retur.getPagedHistory("", 1, 15, "2025-04-01", "2025-04-01")!!.items!!.size)
        retur.deleteHead("RB-1", true)
        assertEquals(8.0, stok("B3"))
    }

    @Test
    fun closingBalancedBooks() {
        val jurnal = switcher.jurnalRepository
        // Posts one journal. Lines are numbered from 1 and get ids of the form "J1-0", "J1-1".
        fun post(id: String, tgl: String, vararg lines: Triple<String, Double, Double>) = jurnal.saveHeadAndDetails(
            JurnalHeadEntity(id = id, noTrx = id, tgl = tgl, keterangan = id),
            lines.mapIndexed { i, (kode, d, k) -> JurnalDetailEntity(id = "$id-$i", urutan = i + 1, kodeAkun = kode, namaAkun = kode, debet = d, kredit = k) },
        )
        // J1 debits 1101 and credits 3101 for 100. J2 debits 1101 and credits 4101 for 50.
        post("J1", "2025-01-10 10:00:00", Triple("1101", 100.0, 0.0), Triple("3101", 0.0, 100.0))
        post("J2", "2025-01-20 10:00:00", Triple("1101", 50.0, 0.0), Triple("4101", 0.0, 50.0))

        // The balance sheet date is passed as epoch millis for the start of 31 January in the
        // system time zone.
        val neraca = switcher.laporanAkuntansiRepository.getNeraca(java.time.LocalDate.of(2025, 1, 31)
            .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli())
        assertEquals(150.0, neraca.filter { it.namaCategory == "AKTIVA" }.sumOf { it.saldo })
        // Both sides total 150. The only credits are 100 on 3101 and 50 on 4101, so both count on
        // the passiva side.
        assertEquals(150.0, neraca.filter { it.namaCategory == "PASSIVA" }.sumOf { it.saldo })
        // The accounts used are not yet in the account table, so the checker's only issue type is
        // INVALID_AKUN. Once they are added it reports nothing.
        assertEquals(setOf("INVALID_AKUN"), JurnalChecker(db).check().map { it.issueType }.toSet())
        listOf("1101", "3101", "4101").forEach { db.akunDao().upsert(AkunEntity(kodeAkun = it, nama = "Akun $it")) }
        assertTrue(JurnalChecker(db).check().isEmpty())

        val saldo = SaldoAkunRepository(db)
        assertNull(saldo.getLastClosedPeriod())
        saldo.tutupBuku(1, 2025, 1L)
        assertEquals(1 to 2025, saldo.getLastClosedPeriod())
        // Closing the period that is already last closed throws IllegalStateException.
        assertFailsWith<IllegalStateException> { saldo.tutupBuku(1, 2025, 2L) }

        // Maps the LABA_DITAHAN function to account 3201, where the closing entry posts its
        // result.
        db.connectedAccountDao().upsert(ConnectedAccountEntity(id = "LD", functionCode = "LABA_DITAHAN", kodeAkun = "3201"))
        val no = JurnalPenutupService(db).generate(2025)
        val lines = jurnal.getDetailsByHeadId(no)
        assertEquals(50.0, lines.single { it.kodeAkun == "4101" }.debet)
        // The closing entry debits 4101 by its credit balance of 50 and credits 3201 with the same
        // 50.
        assertEquals(50.0, lines.single { it.kodeAkun == "3201" }.kredit)
    }

    @Test
    fun draftSnapshotRoundTrip() {
        val temp = switcher.tempTransaksiRepository
        // A snapshot is stored per kind and user. Another kind for the same user finds nothing,
        // and deletion removes only that kind.
        temp.saveSnapshot(jenis = "PENJUALAN", userId = "u1", noTrx = "PJ-9", headJson = "{}", detailsJson = "[]", extraJson = null)
        assertEquals("PJ-9", temp.getSnapshot("PENJUALAN", "u1")?.noTrx)
        assertNull(temp.getSnapshot("PEMBELIAN", "u1"))
        temp.deleteSnapshot("PENJUALAN", "u1")
        assertNull(temp.getSnapshot("PENJUALAN", "u1"))
        assertNotNull(switcher.dashboardRepository.getStockAlert())
    }
}
