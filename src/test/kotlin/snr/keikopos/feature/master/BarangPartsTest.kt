/*
 * Fills the variant sheet, the multi-price screen and the customer price of an item through the
 * UI. Each result is then read from the database. A single mutable screen state switches which
 * composable is shown, so one composition carries all three steps. Item KAOS, with a base price of
 * 50,000, and customer type Grosir are created directly before setContent.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.*
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.global.AppState
import snr.keikopos.models.BarangModel

@OptIn(ExperimentalTestApi::class)
class BarangPartsTest {
    @BeforeTest
    fun store() = TestStore.fresh()

    /**
     * Finds an editable field by its label, which leaves out plain text nodes with the same words.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    @Test
    fun variantsMultiPriceAndCustomerPrice() = runComposeUiTest {
        SessionManager.getInstance().userId = "admin"
        AppState.setHardwareKeyboardAvailable(false)
        AppState.setWideScreen(true)
        val db = DatabaseHelper.database
        snr.keikopos.db.RepositoryHelper.switcher.barangRepository.saveBarang(BarangModel(id = "b1", kode = "KAOS", nama = "Kaos", harga = 50000.0))
        // This customer type makes the item form show a "Harga Grosir" price field.
        db.customerTypeDao().upsert(CustomerTypeEntity(id = "t1", nama = "Grosir", sortOrder = 1))

        // Changing this state recomposes setContent with the next part, so setContent is called
        // only once.
        var screen by androidx.compose.runtime.mutableStateOf("varian")
        setContent {
            MaterialTheme {
                when (screen) {
                    "varian" -> BarangVarianSheet(true, {}, "KAOS", androidx.compose.runtime.remember { SnackbarHostState() })
                    "multi" -> BarangMultiPriceScreen("KAOS", 50000.0, {})
                    else -> BarangScreen(onBack = {})
                }
            }
        }
        // variant
        onNodeWithText("TAMBAH").performClick()
        field("Atribut 1").performTextInput("Warna")
        field("Nilai 1 *").performTextInput("Merah")
        field("Stok (qty/panjang)").performTextInput("5")
        onNodeWithText("SIMPAN").performClick()
        // Saving is asynchronous, so the database is polled before it is read.
        waitUntil(timeoutMillis = 15_000) { db.barangVarianDao().selectByBarang("KAOS").isNotEmpty() }
        assertEquals(5.0, db.barangVarianDao().selectByBarang("KAOS").single().stok)
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Merah", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The variant's stock of 5 is expected to show up in the item's stock rows too.
        assertEquals(5.0, db.stockDao().selectByKode("KAOS").sumOf { it.stok })

        // multi price: blank price = base price x isi
        screen = "multi"
        // Lets the recomposition for the new screen finish before its fields are looked up.
        waitForIdle()
        field("Satuan *").performTextInput("LUSIN")
        field("Isi *").performTextInput("12")
        onNodeWithText("SIMPAN").performClick()
        waitUntil(timeoutMillis = 15_000) { db.barangMultiPriceDao().selectByBarang("KAOS").isNotEmpty() }
        val mp = db.barangMultiPriceDao().selectByBarang("KAOS").single()
        // With no price typed, the multi price is 50,000 × 12 = 600,000. The unit price stays at
        // the base 50,000.
        assertEquals(600000.0, mp.hargaGab)
        assertEquals(50000.0, mp.harga)

        // customer price through the screen
        screen = "barang"
        waitForIdle()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Kaos").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Kaos").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Edit Barang").fetchSemanticsNodes().isNotEmpty() }
        // The customer price fields appear only after this control is pressed.
        onNodeWithText("Tampilkan").performScrollTo().performClick()
        // The label is "Harga " followed by the customer type name.
        field("Harga Grosir").performScrollTo().performTextInput("45000")
        onNodeWithText("UPDATE").performScrollTo().performClick()
        waitUntil(timeoutMillis = 15_000) { db.barangHargaCustomerDao().selectByBarang("KAOS").isNotEmpty() }
        assertEquals(45000.0, db.barangHargaCustomerDao().selectByBarang("KAOS").single().harga)
        assertNotNull(db.barangDao().selectByKode("KAOS"))
    }
}
