/*
 * MasterDataSection runs inside a Voyager Navigator, with the repository switcher and session
 * provided as composition locals. It uses a new temporary database, an admin granted every
 * HakAksesKeys key and an F&B company. The wide test bumps a key counter so each round starts
 * again from the grid. The narrow test captures the navigator, checks the pushed screen's class
 * and pops back. Both tests wait for the grid's description text before each click.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import kotlin.reflect.KClass
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.akuntansi.coa.CoAFullScreenBinding
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountFullScreenBinding
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.BiayaFullScreenBinding
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.master.EDCFullScreenBinding
import snr.keikopos.feature.master.HakAksesFullScreenBinding
import snr.keikopos.feature.master.JenisFullScreenBinding
import snr.keikopos.feature.master.LokasiFullScreenBinding
import snr.keikopos.feature.master.MejaFullScreenBinding
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.master.SupplierFullScreenBinding
import snr.keikopos.feature.master.UserFullScreenBinding
import snr.keikopos.feature.produksi.BOMFullScreenBinding
import snr.keikopos.feature.produksi.RekananFullScreenBinding
import snr.keikopos.global.AppState
import snr.keikopos.models.PerusahaanModel

/** Every master card opens its screen inline on wide windows and pushes its binding on narrow ones. */
@OptIn(ExperimentalTestApi::class)
class MasterDataSectionTest {
    private lateinit var dbFile: File
    /**
     * Read through getInstance each time; it is the same singleton the screen itself fetches.
     */
    private val sessionManager get() = SessionManager.getInstance()

    // Card title (F&B labels: the BOM card is "Resep") -> binding pushed on narrow windows
    private val cards: List<Pair<String, KClass<out Screen>>> = listOf(
        "Barang" to BarangFullScreenBinding::class,
        "Jenis" to JenisFullScreenBinding::class,
        "Resep" to BOMFullScreenBinding::class,
        "Customer" to CustomerFullScreenBinding::class,
        "Supplier" to SupplierFullScreenBinding::class,
        "Rekanan" to RekananFullScreenBinding::class,
        "Meja" to MejaFullScreenBinding::class,
        "Perusahaan" to PerusahaanFullScreenBinding::class,
        "Lokasi" to LokasiFullScreenBinding::class,
        "User" to UserFullScreenBinding::class,
        "Hak Akses" to HakAksesFullScreenBinding::class,
        "EDC" to EDCFullScreenBinding::class,
        "Biaya" to BiayaFullScreenBinding::class,
        "CoA" to CoAFullScreenBinding::class,
        "Connected Account" to ConnectedAccountFullScreenBinding::class,
    )

    @BeforeTest
    fun open() {
        dbFile = File.createTempFile("keikopos-masterdata", ".db")
        System.setProperty("keikopos.db.path", dbFile.path)
        DatabaseHelper.reset()
        // The switcher is reset after the database, so it is rebuilt on this test's file.
        RepositoryHelper.resetSwitcher()
        // No auto-focus: the screens focus their first field only with a hardware keyboard
        AppState.setHardwareKeyboardAvailable(false)
        // Granting every key joined with commas makes every card visible.
        sessionManager.currentHakAkses = HakAksesEntity(id = "1", level = "ADMIN", permissions = HakAksesKeys.getAllKeys().joinToString(","))
        sessionManager.applyCurrentPerusahaan(PerusahaanModel(id = "1", naPer = "Kopi Kita", tipeUsaha = "F&B"))
    }

    @AfterTest
    fun close() {
        // AppState and the session are global, so they are restored here for the tests that
        // follow.
        AppState.setWideScreen(true)
        AppState.setHardwareKeyboardAvailable(true)
        sessionManager.currentHakAkses = null
        sessionManager.applyCurrentPerusahaan(null)
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    @Test
    fun gridShowsOnlyPermittedCards() = runComposeUiTest {
        // KASIR is allowed only Customer and Jenis, and RETAIL replaces the F&B company set in
        // open.
        sessionManager.currentHakAkses = HakAksesEntity(id = "2", level = "KASIR", permissions = "Customer,Jenis")
        sessionManager.applyCurrentPerusahaan(PerusahaanModel(id = "1", naPer = "Toko", tipeUsaha = "RETAIL"))
        setContent { Section() }
        waitForIdle()
        assertTrue(has("Customer") && has("Jenis"))
        // Under RETAIL the bill-of-materials card is checked by the title "BOM", and it must also
        // be hidden.
        assertTrue(!has("Barang") && !has("Meja") && !has("BOM"))
    }

    @Test
    fun wideWindowOpensEachScreenInline() = runComposeUiTest {
        AppState.setWideScreen(true)
        var round by mutableIntStateOf(0)
        setContent { key(round) { Section() } }
        for ((title, _) in cards) {
            // "Kelola data produk/barang." is the Barang card's description, used as the sign that
            // the grid is on screen.
            waitUntil(timeoutMillis = 15_000) { has("Kelola data produk/barang.") }
            // The title must sit on a clickable node, so text elsewhere on screen with the same
            // words is not clicked.
            onAllNodes(hasText(title) and hasClickAction()).onFirstClick()
            // The grid gives way to the screen
            waitUntil("grid closes for $title", 5_000) { !has("Kelola data produk/barang.") && !has("Daftar Akun") }
            // A new key value disposes the Section and its Navigator, so the next round starts
            // from the grid.
            round++
        }
    }

    @Test
    fun narrowWindowPushesEachBinding() = runComposeUiTest {
        AppState.setWideScreen(false)
        var navigator: cafe.adriel.voyager.navigator.Navigator? = null
        setContent {
            Providers {
                // The content lambda stores the navigator so the test can read its top screen and
                // pop it.
                Navigator(SectionScreen()) { nav ->
                    navigator = nav
                    cafe.adriel.voyager.navigator.CurrentScreen()
                }
            }
        }
        for ((title, binding) in cards) {
            waitUntil(timeoutMillis = 15_000) { has("Kelola data produk/barang.") }
            onAllNodes(hasText(title) and hasClickAction()).onFirstClick()
            waitForIdle()
            // lastItem is the top of the stack; the test compares its class with the binding
            // listed for the card.
            assertEquals(binding, navigator!!.lastItem::class, "card $title")
            // Popping on the UI thread brings back the grid for the next card.
            runOnIdle { navigator!!.pop() }
        }
    }

    @Composable
    private fun Providers(content: @Composable () -> Unit) {
        CompositionLocalProvider(
            LocalRepositorySwitcher provides RepositoryHelper.switcher,
            LocalSessionManager provides sessionManager,
            content = content
        )
    }

    @Composable
    private fun Section() {
        Providers { Navigator(SectionScreen()) }
    }

    private class SectionScreen : Screen {
        @Composable
        override fun Content() {
            // Fails at once if SectionScreen is composed outside a Navigator.
            check(LocalNavigator.current != null)
            MasterDataSection(SessionManager.getInstance())
        }
    }

    private fun androidx.compose.ui.test.ComposeUiTest.has(text: String): Boolean =
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * get(0) fails if no node matches, which turns a missing card into a test failure.
     */
    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirstClick() {
        get(0).performClick()
    }
}
