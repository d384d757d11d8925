/*
 * Tests the cash count against its own temporary database, not TestStore. The database path and
 * settings node are given through system properties, and DatabaseHelper is reset around each test.
 * The view-model test saves modal and setoran for a cashier, then reopens the count to see it
 * restored. It then checks that a user without the Editing right needs another user's password to
 * set the modal. The screen test only checks that a typed count updates the total.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.HitungKasDao
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.shared.repository.RepositorySwitcher

class HitungKasViewModelTest {
    /**
     * Created in open and deleted in close, so each test starts with an empty database.
     */
    private lateinit var dbFile: File
    private lateinit var db: KeikoDatabase
    private lateinit var switcher: RepositorySwitcher

    @BeforeTest
    fun open() {
        dbFile = File.createTempFile("keikopos-home", ".db")
        // Both properties must be set before reset, so that the next DatabaseHelper.database opens
        // the temporary file.
        System.setProperty("keikopos.db.path", dbFile.path)
        System.setProperty("keikopos.settings.node", "snr.keikopos.test.homesub")
        DatabaseHelper.reset()
        db = DatabaseHelper.database
        // The switcher is built over this database and given to the view models and, through the
        // composition local, to the screen.
        switcher = RepositorySwitcher(db)
    }

    @AfterTest
    fun close() {
        // Resets before clearing the property and deleting the file, so the database opened on it
        // is dropped first.
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    @Test
    fun hitungKasSavesModalAndSetoranPerUserPerDay() {
        // Level ADMIN holds Editing, which lets the user change the selected cashier and set the
        // modal directly.
        db.hakAksesDao().upsert(HakAksesEntity(id = "1", level = "ADMIN", permissions = "Editing,Setting"))
        db.userDao().upsert(UserEntity(id = "u1", userId = "kasir1", userName = "Kasir Satu", password = "rahasia", level = "ADMIN"))
        val sm = SessionManager.getInstance()
        sm.userId = "kasir1"
        sm.currentHakAkses = db.hakAksesDao().getAllHakAkses().first()

        val vm = HitungKasViewModel(sm, switcher)
        // Users and today's data load asynchronously. The test waits until users exist and loading
        // is finished.
        waitFor { vm.users.isNotEmpty() && !vm.isLoading }
        assertTrue(vm.canChangeUser)
        assertEquals("kasir1", vm.selectedUser?.userId)
        assertEquals(false, vm.isModalSet)

        vm.modal = "500000"
        vm.requestSetModal {}
        waitFor { vm.isModalSet }

        vm.updateCount(0, "3") // 100.000 x 3
        vm.updateCount(6, "5") // 1.000 x 5
        // 3 × 100,000 + 5 × 1,000 = 305,000.
        assertEquals(305_000.0, vm.grandTotal)
        vm.setSetoran {}
        // message is a pair whose first part is the text, and a success text is expected to start
        // with "Setoran".
        waitFor { vm.message?.first?.startsWith("Setoran") == true }

        // Rows are keyed by tipe and looked up for today's date, the date the view model saved
        // under.
        val rows = HitungKasDao(db).selectByUserAndTanggal("kasir1", java.time.LocalDate.now().toString()).associateBy { it.tipe }
        assertEquals(500_000.0, rows["MODAL"]!!.jumlah)
        assertEquals(305_000.0, rows["SETORAN"]!!.jumlah)
        // The breakdown lists each counted denomination as value x count, joined with ";".
        assertEquals("100000x3;1000x5", rows["SETORAN"]!!.rincian)

        // A second count of the same day restores what was saved
        val again = HitungKasViewModel(sm, switcher)
        // A new view model for the same user and day must reload both the modal and the count
        // total.
        waitFor { again.isModalSet && again.grandTotal == 305_000.0 }
        assertEquals("500000", again.modal)

        // Without "Editing" the modal needs the password of a user who has it
        db.hakAksesDao().upsert(HakAksesEntity(id = "2", level = "KASIR", permissions = "Penjualan"))
        db.userDao().upsert(UserEntity(id = "u2", userId = "kasir2", userName = "Kasir Dua", password = "x", level = "KASIR"))
        // The session now uses the KASIR right, which lacks Editing.
        sm.currentHakAkses = db.hakAksesDao().getAllHakAkses().first { it.level == "KASIR" }
        val noRight = HitungKasViewModel(sm, switcher)
        waitFor { noRight.users.size == 2 && !noRight.isLoading }
        assertEquals(false, noRight.canChangeUser)
        noRight.selectedUser = noRight.users.first { it.userId == "kasir2" }
        // Reloads the data for the newly selected kasir2, who has no modal yet today.
        noRight.fetchDailyUserData()
        waitFor { !noRight.isLoading && !noRight.isModalSet }
        noRight.modal = "200000"
        noRight.requestSetModal {}
        waitFor { noRight.authState.isAuthVisible }
        // Only kasir1 has a level with Editing, so only kasir1 is offered for authorization.
        assertEquals(listOf("kasir1"), noRight.authState.authUsers.map { it.userId })
        noRight.updateAuthPassword("salah")
        noRight.authorize()
        waitFor { noRight.authState.authErrorMessage != null }
        // A wrong password shows an error and leaves the modal unset.
        assertEquals(false, noRight.isModalSet)
        noRight.updateAuthPassword("rahasia")
        noRight.authorize()
        waitFor { noRight.isModalSet }
        assertEquals(false, noRight.authState.isAuthVisible)
        val kasir2 = HitungKasDao(db).selectByUserAndTanggal("kasir2", java.time.LocalDate.now().toString())
        // The authorized modal is saved under kasir2, the selected user, not under kasir1 who
        // authorized it.
        assertEquals(200_000.0, kasir2.single { it.tipe == "MODAL" }.jumlah)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun hitungKasScreenTotalsTheCount() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                // The screen gets its repositories from LocalRepositorySwitcher, so it reads the
                // temporary database.
                HitungKasScreen(onBack = {})
            }
        }
        onNodeWithText("TOTAL PERHITUNGAN").assertExists()
        onAllNodesWithContentDescription("Jumlah lembar uang denominasi ini").onFirst().performTextReplacement("3")
        // 3 notes in the first denomination are expected to show as 300.000, grouped with dots.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("300.000").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Polls every 20 ms and fails through check with IllegalStateException once timeoutMs has
     * passed.
     */
    private fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
