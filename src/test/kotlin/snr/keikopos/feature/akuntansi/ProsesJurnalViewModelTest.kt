/*
 * Runs the batch journal process over 1 to 5 March 2026. The seed holds four account mappings, a
 * cash sale and a purchase partly on credit. The first run is expected to journal both
 * transactions, a second run to add nothing, and batalkanJurnal to remove all auto journals. A
 * credit sale with no PIUTANG mapping must be reported as an error and left without a journal.
 */
package snr.keikopos.feature.akuntansi

import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalViewModel

class ProsesJurnalViewModelTest {
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() {
        TestStore.seeded()
        // The list index doubles as each mapping's id, giving ids "0" to "3".
        listOf("KAS" to "1101", "PENJUALAN" to "4101", "HUTANG" to "2101", "PERSEDIAAN" to "1131").forEachIndexed { i, (f, k) ->
            db.connectedAccountDao().upsert(ConnectedAccountEntity(id = "$i", functionCode = f, kodeAkun = k))
        }
        db.jualDao().upsertHead(JualHeadEntity(noTrx = "PJ-1", id = "PJ-1", tanggal = "2026-03-02 10:00:00", total = 100_000.0, bayar = 100_000.0, tunai = 100_000.0))
        // Purchase PB-1 totals 300,000 with 200,000 left as hutang, so 100,000 was paid in cash.
        db.beliDao().upsertHead(BeliHeadEntity(noTrx = "PB-1", id = "PB-1", tanggal = "2026-03-03 09:00:00", total = 300_000.0, hutang = 200_000.0, sisa = 200_000.0))
    }

    /**
     * Each view model gets the same period, which contains both seeded dates.
     */
    private fun vm() = ProsesJurnalViewModel(RepositoryHelper.switcher).apply { startDate = "2026-03-01"; endDate = "2026-03-05" }

    @Test
    fun batchJournalsSalesAndPurchasesOnce() = runBlocking {
        val vm = vm()
        vm.processJournals()!!.join()
        assertEquals(2, vm.state.processedCount)
        val jurnal = RepositoryHelper.switcher.jurnalRepository
        val beli = jurnal.getAllHeadList().single { it.refId == "PB-1" }
        assertEquals(1, beli.isAuto)
        // Expected lines in order: PERSEDIAAN (1131) debit 300,000, KAS (1101) credit 300,000 −
        // 200,000 = 100,000, and HUTANG (2101) credit 200,000.
        assertEquals(listOf(Triple("1131", 300_000.0, 0.0), Triple("1101", 0.0, 100_000.0), Triple("2101", 0.0, 200_000.0)),
            jurnal.getDetailsByHeadId(beli.id).map { Triple(it.kodeAkun, it.debet, it.kredit) })

        vm.processJournals()!!.join()
        // Transactions that already have a journal are skipped, so the second run counts 0 and the
        // head count stays at 2.
        assertEquals(0, vm.state.processedCount)
        assertEquals(2, jurnal.getAllHeadList().size)

        vm.batalkanJurnal()!!.join()
        assertTrue(jurnal.getAllHeadList().isEmpty())
    }

    @Test
    fun creditSaleWithoutPiutangAccountIsAnError() = runBlocking {
        // An unpaid sale, with bayar 0 and sisa 50,000. No PIUTANG account is mapped in open, so
        // the credit side has no account.
        db.jualDao().upsertHead(JualHeadEntity(noTrx = "PJ-2", id = "PJ-2", tanggal = "2026-03-04 10:00:00", total = 50_000.0, bayar = 0.0, sisa = 50_000.0, lunas = 0))
        val vm = vm()
        vm.processJournals()!!.join()
        assertEquals(1, vm.state.errorCount)
        // The error text is expected to begin with the transaction number.
        assertTrue(vm.state.errors.single().startsWith("PJ-2"))
        assertTrue(RepositoryHelper.switcher.jurnalRepository.getAllHeadList().none { it.refId == "PJ-2" })
    }
}
