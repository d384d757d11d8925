/*
 * Drives ToolsSection inside a Voyager Navigator and checks which tool cards it shows and what
 * they do. The Host screen supplies the session manager and repository switcher as composition
 * locals before composing the section. Each test starts from TestStore.seeded() with wide-screen
 * mode on and an ADMIN hak akses read from the database, and close() puts the access back to null
 * so the shared SessionManager singleton starts clean next time. The last test skips the UI and
 * calls markAllUnsynced and unsyncedCounts straight against the database.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.core.screen.Screen
import androidx.compose.runtime.Composable
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.tools.markAllUnsynced
import snr.keikopos.feature.tools.unsyncedCounts
import snr.keikopos.global.AppState

@OptIn(ExperimentalTestApi::class)
class ToolsSectionTest {
    /**
     * A getter, so every use calls getInstance() again instead of holding a reference taken at
     * construction.
     */
    private val sm get() = SessionManager.getInstance()

    /**
     * Wraps ToolsSection in a Screen so it can run under a Navigator, and provides both locals
     * before composing it.
     */
    private object Host : Screen {
        @Composable
        override fun Content() {
            CompositionLocalProvider(LocalSessionManager provides SessionManager.getInstance(), LocalRepositorySwitcher provides RepositoryHelper.switcher) {
                ToolsSection(SessionManager.getInstance())
            }
        }
    }

    @BeforeTest
    fun open() {
        TestStore.seeded()
        AppState.setWideScreen(true)
        // first throws if the seeded data has no ADMIN level, which fails setup before any test
        // body runs.
        sm.currentHakAkses = DatabaseHelper.database.hakAksesDao().getAllHakAkses().first { it.level == "ADMIN" }
    }

    @AfterTest
    fun close() { sm.currentHakAkses = null }

    @Test
    fun cekJurnalOpensInlineOnWideWindows() = runComposeUiTest {
        setContent { Navigator(Host) }
        // "Kelola Database" showing up means the admin card grid has composed, so the click below
        // lands on a drawn card.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Kelola Database").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Cek Jurnal").onFirst().performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Semua jurnal balance dan akun valid").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun cardsWithoutPermissionAreHidden() = runComposeUiTest {
        // Replaces the ADMIN access set in open() with a KASIR level whose permissions list only
        // PrinterTest.
        sm.currentHakAkses = HakAksesEntity(id = "k", level = "KASIR", permissions = "PrinterTest")
        setContent { Navigator(Host) }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Test Printer").fetchSemanticsNodes().isNotEmpty() }
        // Waiting for "Test Printer" first proves the grid has composed, so these empty lookups
        // mean hidden cards, not cards not yet drawn.
        assertTrue(onAllNodesWithText("Kelola Database").fetchSemanticsNodes().isEmpty())
        assertTrue(onAllNodesWithText("Export / Import").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun forceResendFlagsEveryTransactionUnsent() {
        val db = DatabaseHelper.database
        db.jualDao().upsertHead(JualHeadEntity(noTrx = "PJ-1", id = "PJ-1", isSync = 1))
        // The head is saved with isSync = 1, so jual_head counts 0 unsynced; markAllUnsynced
        // returns 1 for the one row it flags, and the count then reads 1.
        assertEquals(0L, unsyncedCounts(db)["jual_head"])
        assertEquals(1, markAllUnsynced(db))
        assertEquals(1L, unsyncedCounts(db)["jual_head"])
    }
}
