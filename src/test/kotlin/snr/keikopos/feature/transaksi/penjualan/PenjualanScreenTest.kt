/*
 * Compose UI tests for the full-screen sale flow, hosted in a Voyager Navigator with the
 * repository switcher and session provided as composition locals. Setup logs in admin at location
 * TK, clears the printer name, and stocks item B1 "Sabun" at price 5,000 with 10 units. Entering
 * B1 and pressing Enter adds the item and fills in the cash field. Saving with that cash must
 * bring stock to 9. Saving with 1,000 cash must raise a "Kurang Bayar" dialog, and cancelling it
 * must leave stock at 10.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.navigator.Navigator
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

@OptIn(ExperimentalTestApi::class)
class PenjualanScreenTest {
    private val rs get() = RepositoryHelper.switcher
    private val sm get() = SessionManager.instance

    @BeforeTest
    fun open() {
        TestStore.seeded()
        sm.userId = "admin"
        sm.lokasi = "TK"
        sm.printerName = ""
        rs.barangRepository.saveBarang(BarangModel(id = "B1", kode = "B1", nama = "Sabun", satuan = "PCS", harga = 5000.0, hpp = 3000.0))
        // 10 units at TK is the starting stock both tests count from.
        rs.barangRepository.updateStockAwal("B1", "TK", 10.0)
        AppState.setWideScreen(true)
    }

    /**
     * A missing stock row counts as zero.
     */
    private fun stok() = rs.barangRepository.getVBarangByKodeAndLokasi("B1", "TK")?.stok ?: 0.0

    @Test
    fun screenSellsAnItemForCash() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides rs, LocalSessionManager provides sm) {
                Navigator(PenjualanFullScreenBinding())
            }
        }
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("kodeInput")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("kodeInput").performTextReplacement("B1")
        // The code is submitted with an Enter key press on the kodeInput field.
        onNodeWithTag("kodeInput").performKeyInput { pressKey(Key.Enter) }
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Sabun", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The cash field is prefilled with the total (exact cash payment).
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("cashInput") and hasText("5", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("simpanButton").performClick()
        // The stock change shows up some time after the click, so the test waits for 10 − 1 = 9.
        waitUntil(timeoutMillis = 15_000) { stok() == 9.0 }
    }

    @Test
    fun shortCashAsksBeforeSavingAndMovesNoStock() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides rs, LocalSessionManager provides sm) {
                Navigator(PenjualanFullScreenBinding())
            }
        }
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("kodeInput")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("kodeInput").performTextReplacement("B1")
        onNodeWithTag("kodeInput").performKeyInput { pressKey(Key.Enter) }
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("cashInput") and hasText("5", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // 1,000 is below the 5,000 total, so this is short cash.
        onNodeWithTag("cashInput").performTextReplacement("1000")
        onNodeWithTag("simpanButton").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Kurang Bayar")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Batal").performClick()
        // After Batal the dialog closes and nothing is saved, so stock is still 10.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Kurang Bayar")).fetchSemanticsNodes().isEmpty() }
        assertEquals(10.0, stok())
    }
}
