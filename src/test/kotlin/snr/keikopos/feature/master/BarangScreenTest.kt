/*
 * Walks the item master screen through adding, the required-field error, a second item through
 * BARU, a refused duplicate code, editing and deleting. Every save is confirmed by polling the
 * database. onResult captures the code of a saved item. Snackbars can cover the delete button, so
 * the test waits for them to disappear before deleting.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.*
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.AppState

@OptIn(ExperimentalTestApi::class)
class BarangScreenTest {
    @BeforeTest
    fun store() = TestStore.fresh()

    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    /**
     * Waits up to 15 seconds for a node containing the text, matched as a substring.
     */
    private fun ComposeUiTest.waitText(t: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun addEditDeleteBarang() = runComposeUiTest {
        SessionManager.getInstance().userId = "admin"
        AppState.setHardwareKeyboardAvailable(false)
        AppState.setWideScreen(true)
        var result: String? = null
        // onResult records the code of the saved item, and the first wait below relies on it.
        setContent { MaterialTheme { BarangScreen(onBack = {}, onResult = { result = it.kode }) } }
        waitForIdle()

        // required field
        onNodeWithText("SIMPAN").performClick()
        // Saving an empty form must show the required-code message.
        waitText("Kode barang tidak boleh kosong")

        field("Kode / Barcode *").performTextInput("BRG001")
        field("Nama Barang *").performTextInput("Kopi Bubuk")
        field("Harga Jual").performTextInput("15000")
        field("HPP").performTextInput("10000")
        field("Stok Awal").performTextInput("12")
        onNodeWithText("SIMPAN").performClick()
        waitUntil(timeoutMillis = 15_000) { result == "BRG001" }
        val db = DatabaseHelper.database
        val saved = db.barangDao().selectByKode("BRG001")
        assertNotNull(saved)
        assertEquals(15000.0, saved.harga)
        assertEquals(10000.0, saved.hpp)
        // The opening stock of 12 is expected in the stock rows, not only on the item.
        assertEquals(12.0, db.stockDao().selectByKode("BRG001").sumOf { it.stok })

        // second item via BARU
        onNodeWithText("BARU").performClick()
        // The form title confirms that BARU cleared the form before the next code is typed.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Tambah Barang Baru").fetchSemanticsNodes().isNotEmpty() }
        field("Kode / Barcode *").performTextInput("BRG002")
        field("Nama Barang *").performTextInput("Teh Celup")
        onNodeWithText("SIMPAN").performClick()
        waitUntil(timeoutMillis = 15_000) { db.barangDao().selectByKode("BRG002") != null }
        waitText("Teh Celup")

        // duplicate kode is refused
        onNodeWithText("BARU").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Tambah Barang Baru").fetchSemanticsNodes().isNotEmpty() }
        field("Kode / Barcode *").performTextInput("BRG001")
        field("Nama Barang *").performTextInput("Dobel")
        onNodeWithText("SIMPAN").performClick()
        waitText("sudah terdaftar")
        // The duplicate save leaves the first item's name as it was.
        assertEquals("Kopi Bubuk", db.barangDao().selectByKode("BRG001")?.nama)

        // edit from the list
        onNodeWithText("BARU").performClick()
        waitForIdle()
        onNodeWithText("Kopi Bubuk").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Edit Barang").fetchSemanticsNodes().isNotEmpty() }
        // The field is cleared first, because typing alone would append to the old name.
        field("Nama Barang *").performTextClearance()
        field("Nama Barang *").performTextInput("Kopi Arabika")
        onNodeWithText("UPDATE").performClick()
        waitUntil(timeoutMillis = 15_000) { db.barangDao().selectByKode("BRG001")?.nama == "Kopi Arabika" }

        // delete (after the snackbars that cover the button are gone)
        waitUntil(timeoutMillis = 30000) { onAllNodes(hasText("sudah terdaftar", substring = true) or hasText("Tersimpan")).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("HAPUS").performScrollTo().performClick()
        waitForIdle()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Hapus Barang?").fetchSemanticsNodes().isNotEmpty() }
        // Once the confirmation shows, more than one node reads HAPUS, and the test clicks the
        // last one.
        onAllNodesWithText("HAPUS").onLast().performClick()
        waitUntil(timeoutMillis = 15_000) { db.barangDao().selectByKode("BRG001") == null }
        // Only BRG001 is deleted, and BRG002 stays.
        assertNotNull(db.barangDao().selectByKode("BRG002"))
        assertTrue(result != null)
    }
}
