/*
 * Compose UI tests for the purchase screen in wide and narrow layouts. Each test hosts
 * PembelianScreen in a Voyager Navigator through TestScreen, with the repository switcher and the
 * session manager provided as composition locals. Setup seeds item B1 "Sabun Mandi", sets the
 * hardware-keyboard flag off and sets wide layout. In both layouts, entering B1 in the barcode
 * field and sending the IME action must show the item's name.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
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
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

@OptIn(ExperimentalTestApi::class)
class PembelianScreenTest {
    private val rs get() = RepositoryHelper.switcher
    private val sm get() = SessionManager.getInstance()

    /**
     * Navigator takes a Screen, so this wrapper turns any composable into one that can be pushed
     * as the root screen.
     */
    private class TestScreen(val body: @Composable () -> Unit) : Screen {
        @Composable
        override fun Content() = body()
    }

    @BeforeTest
    fun open() {
        TestStore.seeded()
        sm.userId = "admin"
        rs.barangRepository.saveBarang(BarangModel(id = "B1", kode = "B1", nama = "Sabun Mandi", satuan = "PCS", hpp = 2000.0))
        // AppState flags are global, so every test sets them in setup; the narrow-screen test
        // turns wide layout off before it composes.
        AppState.setHardwareKeyboardAvailable(false)
        AppState.setWideScreen(true)
    }

    @Test
    fun screenOpensAndScannedCodeShowsTheItem() = runComposeUiTest {
        setContent {
            MaterialTheme {
                CompositionLocalProvider(LocalRepositorySwitcher provides rs, LocalSessionManager provides sm) {
                    Navigator(TestScreen { PembelianScreen(onBack = {}) })
                }
            }
        }
        // "SCAN FAKTUR" shows that the wide layout has finished composing before the barcode field
        // is used.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("SCAN FAKTUR").fetchSemanticsNodes().isNotEmpty() }
        val barcode = onNode(hasSetTextAction() and hasText("Barcode / Nama (F5)"))
        barcode.performTextReplacement("B1")
        // The IME action submits the typed code, and the item name appearing afterwards proves the
        // lookup matched.
        barcode.performImeAction()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Sabun Mandi").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun narrowScreenShowsFormAndPayButton() = runComposeUiTest {
        AppState.setWideScreen(false)
        setContent {
            MaterialTheme {
                CompositionLocalProvider(LocalRepositorySwitcher provides rs, LocalSessionManager provides sm) {
                    Navigator(TestScreen { PembelianScreen(onBack = {}) })
                }
            }
        }
        // In the narrow layout the BAYAR button is the sign that the form is ready.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("BAYAR").fetchSemanticsNodes().isNotEmpty() }
        val barcode = onNode(hasSetTextAction() and hasText("Barcode / Nama (F5)"))
        barcode.performTextReplacement("B1")
        barcode.performImeAction()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Sabun Mandi").fetchSemanticsNodes().isNotEmpty() }
    }
}
