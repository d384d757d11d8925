/*
 * Drives the sales-return screen through a Compose UI test. The shared repository switcher and
 * session are supplied through composition locals, and the screen is wrapped in a Voyager
 * Navigator via TestScreen. The test scans B1 into the barcode field, types a quantity of 3, adds
 * the line and saves. It then checks that stock at TK rose from 10 to 13 and that the history view
 * lists an RJ- number. Each step waits on text appearing, because the screen loads its data in the
 * background.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlin.test.BeforeTest
import kotlin.test.Test
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

@OptIn(ExperimentalTestApi::class)
class ReturJualScreenTest {
    private val rs get() = RepositoryHelper.switcher
    private val sm get() = SessionManager.getInstance()

    /**
     * Navigator takes a Screen, so this adapts a plain composable body into one.
     */
    private class TestScreen(val body: @Composable () -> Unit) : Screen {
        @Composable
        override fun Content() = body()
    }

    @BeforeTest
    fun open() {
        TestStore.seeded()
        sm.userId = "admin"
        sm.currentHakAkses = DatabaseHelper.database.hakAksesDao().getAllHakAkses().first { it.level == "ADMIN" }
        rs.barangRepository.saveBarang(BarangModel(id = "B1", kode = "B1", nama = "Sabun", satuan = "PCS", harga = 5000.0, hpp = 3000.0))
        rs.barangRepository.updateStockAwal("B1", "TK", 10.0)
        // Set before composition so the screen reads the wide-screen flag from its first frame.
        AppState.setWideScreen(true)
    }

    @Test
    fun screenScansAnItemAndSavesTheReturn() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides rs, LocalSessionManager provides sm) {
                Navigator(TestScreen { ReturJualScreen(onBack = {}) })
            }
        }
        // Any node containing "RJ" is taken as the sign that the start-up loads, including the
        // return number, have finished.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("RJ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // hasSetTextAction keeps only editable nodes, so a plain label with the same text is not
        // matched.
        val barcode = onNode(hasSetTextAction() and hasText("Barcode / Nama Barang (F5)"))
        barcode.performTextReplacement("B1")
        // The IME action submits the typed code as a lookup, like a scanner's enter.
        barcode.performImeAction()
        // The TAMBAH button shows once the lookup has found the item.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("TAMBAH").fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction() and hasText("Qty")).performTextReplacement("3")
        onNodeWithText("TAMBAH").performClick()
        // The item name appearing means the line is in the cart.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Sabun", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("SIMPAN TRANSAKSI").performClick()
        // Read from the database, not the screen: 10 + 3 = 13, because a sales return adds stock.
        waitUntil(timeoutMillis = 15_000) { DatabaseHelper.database.stockDao().selectByKodeAndLokasi("B1", "TK")?.stok == 13.0 }
        onNodeWithText("RIWAYAT").performClick()
        // The history title confirms the view switched before the list is checked.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Riwayat Retur Jual").fetchSemanticsNodes().isNotEmpty() }
        // The saved return is listed in the history (the number is shown only there now).
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("RJ-", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
