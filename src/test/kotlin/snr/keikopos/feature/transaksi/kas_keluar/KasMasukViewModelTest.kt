/*
 * Tests the cash-in and cash-out view model, which posts journal entries through
 * RepositoryHelper.switcher. Setup seeds account 1101 Kas and account 4201, maps function code KAS
 * to 1101, and logs in with an ADMIN session. Saving completes later, so waitFor polls the view
 * model's state before anything is asserted. Cash-out (isKeluar = true) must post a KK journal
 * that debits the chosen account and credits Kas. A user without the needed permission must pass a
 * password prompt before a KM journal is written.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.HakAksesEntity

class KasMasukViewModelTest {
    private val db get() = DatabaseHelper.database
    private val sm get() = SessionManager.getInstance()

    @BeforeTest
    fun open() {
        TestStore.seeded()
        db.akunDao().upsert(AkunEntity(kodeAkun = "1101", nama = "Kas"))
        db.akunDao().upsert(AkunEntity(kodeAkun = "4201", nama = "Pendapatan Lain"))
        // KAS is mapped to 1101, and both tests expect 1101 as the cash side of the journal.
        db.connectedAccountDao().upsert(ConnectedAccountEntity(id = "1", functionCode = "KAS", kodeAkun = "1101"))
        sm.userId = "admin"
        sm.currentHakAkses = db.hakAksesDao().getAllHakAkses().first { it.level == "ADMIN" }
    }

    /**
     * Polls every 20 ms and fails with "timeout" after 5 seconds, because the save and the history
     * refresh only show up in state some time after the call.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout" }; Thread.sleep(20) }
    }

    @Test
    fun kasKeluarPostsJournalDebitAkunKreditKas() {
        val vm = KasMasukViewModel(RepositoryHelper.switcher, sm, isKeluar = true)
        vm.onKodeAkunSelected("4201", "Pendapatan Lain")
        vm.onJumlahChange(150_000.0)
        vm.onKeteranganChange("bayar parkir")
        vm.saveTransaction()
        waitFor { vm.state.showSuccessDialog }

        val head = RepositoryHelper.switcher.jurnalRepository.getAllHeadList().single()
        assertEquals("KK", head.refSumber)
        assertTrue(head.noTrx.startsWith("KK-"))
        val lines = RepositoryHelper.switcher.jurnalRepository.getDetailsByHeadId(head.id)
        // For cash-out, 4201 is debited 150,000 and Kas 1101 has a debit of 0; the next line
        // checks that Kas is credited 150,000, so both sides come to 150,000.
        assertEquals(listOf("4201" to 150_000.0, "1101" to 0.0), lines.map { it.kodeAkun to it.debet })
        assertEquals(150_000.0, lines[1].kredit)
        // The history list can refresh after the success dialog appears, so it gets its own wait;
        // the total is the single 150,000 entry.
        waitFor { vm.state.historyList.size == 1 }
        assertEquals(150_000.0, vm.state.totalSum)
    }

    @Test
    fun userWithoutPermissionNeedsAuthorization() {
        // A KASIR level whose permissions hold only Penjualan; the view model is built without
        // isKeluar, so this is the cash-in path.
        sm.currentHakAkses = HakAksesEntity(id = "x", level = "KASIR", permissions = "Penjualan")
        val vm = KasMasukViewModel(RepositoryHelper.switcher, sm)
        vm.onKodeAkunSelected("4201", "Pendapatan Lain")
        vm.onJumlahChange(50_000.0)
        vm.saveTransaction()
        // Without the permission, saveTransaction at once shows the auth prompt and writes no
        // journal.
        assertTrue(vm.state.authState.isAuthVisible)
        assertTrue(RepositoryHelper.switcher.jurnalRepository.getAllHeadList().isEmpty())

        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        // A wrong password keeps the prompt open with this error and still posts nothing.
        assertEquals("Password salah", vm.state.authState.authErrorMessage)

        // The password "admin" is accepted, and the save then goes on as cash-in: refSumber KM,
        // with Kas 1101 as the first journal line.
        vm.onAuthPasswordChange("admin")
        vm.confirmAuth()
        waitFor { vm.state.showSuccessDialog }
        val head = RepositoryHelper.switcher.jurnalRepository.getAllHeadList().single()
        assertEquals("KM", head.refSumber)
        assertEquals("1101", RepositoryHelper.switcher.jurnalRepository.getDetailsByHeadId(head.id).first().kodeAkun)
    }
}
