/*
 * Checks the narrow layout of the item screen without a hardware keyboard. Here the item list
 * opens in a sheet, and choosing an item closes the sheet and shows its edit form. AppState is
 * global, so the test sets the wide-screen flag back at the end.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.*
import kotlin.test.BeforeTest
import kotlin.test.Test
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

@OptIn(ExperimentalTestApi::class)
class BarangNarrowTest {
    @BeforeTest
    fun store() = TestStore.fresh()

    @Test
    fun narrowListInSheetOpensItem() = runComposeUiTest {
        SessionManager.getInstance().userId = "admin"
        AppState.setHardwareKeyboardAvailable(false)
        AppState.setWideScreen(false)
        RepositoryHelper.switcher.barangRepository.saveBarang(BarangModel(id = "n1", kode = "SUSU", nama = "Susu UHT", harga = 7000.0))
        setContent { MaterialTheme { BarangScreen(onBack = {}) } }
        // In the narrow layout the list is reached through this control, which may first need
        // scrolling into view.
        onNodeWithText("DAFTAR BARANG").performScrollTo().performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Susu UHT").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Susu UHT").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Edit Barang").fetchSemanticsNodes().isNotEmpty() }
        // The search field belongs to the sheet, so its absence shows the sheet closed after the
        // choice.
        onNode(hasSetTextAction() and hasText("Cari Barang")).assertDoesNotExist()
        // Restores the wide layout for later tests that share AppState.
        AppState.setWideScreen(true)
    }
}
