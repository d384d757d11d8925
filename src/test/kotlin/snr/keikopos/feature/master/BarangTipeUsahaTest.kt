/*
 * Drives BarangScreen through a Compose UI test for two company types in turn. An APOTEK company
 * comes first, and its form takes a batch number, batch stock and expiry date. An F&B company
 * comes second, and its form takes an image file path. The current company is switched on the
 * SessionManager singleton, and the `tipe` counter inside key() forces the screen to be rebuilt so
 * it reads the new type. Each save finishes after the click, so the test polls the DAO for up to
 * 15 seconds before asserting.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.*
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.AppState
import snr.keikopos.models.PerusahaanModel

@OptIn(ExperimentalTestApi::class)
class BarangTipeUsahaTest {
    /**
     * Calls TestStore.fresh before each test. The single() lookup further down throws if the store
     * holds no OBT1 batch row or more than one.
     */
    @BeforeTest
    fun store() = TestStore.fresh()

    /**
     * Picks an editable field by its label: hasText matches the field's label text as well as its
     * content, and hasSetTextAction excludes plain text nodes that show the same words.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    @Test
    fun apotekBatchAndFnbImage() = runComposeUiTest {
        // Session and AppState are set before setContent so the first composition already sees an
        // admin user, no hardware keyboard and the wide layout.
        SessionManager.getInstance().userId = "admin"
        AppState.setHardwareKeyboardAvailable(false)
        AppState.setWideScreen(true)
        val db = DatabaseHelper.database
        // The APOTEK company is applied before composing, so the batch fields exist on the first
        // frame.
        SessionManager.getInstance().applyCurrentPerusahaan(PerusahaanModel(tipeUsaha = "APOTEK"))
        // Changing this value inside key() disposes BarangScreen and builds a new one, which then
        // reads whatever company was applied last.
        var tipe by androidx.compose.runtime.mutableStateOf(0)
        // The key wraps the whole screen, so all form state is dropped when the key changes, not
        // just the type-dependent fields.
        setContent { MaterialTheme { androidx.compose.runtime.key(tipe) { BarangScreen(onBack = {}) } } }

        field("Kode / Barcode *").performTextInput("OBT1")
        field("Nama Barang *").performTextInput("Parasetamol")
        field("No. Batch").performScrollTo().performTextInput("B-77")
        field("Stok Batch").performScrollTo().performTextInput("30")
        // The date is typed without zero padding, yet the stored value is checked as 2027-03-05.
        // For example, "5/3/2027" is read as day 5, month 3 and saved in year-month-day form.
        field("Tgl Expired (DD/MM/YYYY)").performScrollTo().performTextInput("5/3/2027")
        onNodeWithText("SIMPAN").performScrollTo().performClick()
        // The save completes after the click returns, so the test polls the batch DAO for up to 15
        // seconds until an OBT1 row exists.
        waitUntil(timeoutMillis = 15_000) { db.batchStockDao().selectAll().any { it.kodeBarang == "OBT1" } }
        // single() fails if the save wrote zero or several OBT1 batch rows.
        val batch = db.batchStockDao().selectAll().single { it.kodeBarang == "OBT1" }
        assertEquals("B-77", batch.noBatch)
        assertEquals("2027-03-05", batch.tglExp)
        assertEquals(30.0, batch.stok)

        // F&B: image saved as a JPEG blob
        val img = File.createTempFile("menu", ".png")
        // A blank 1200x800 ARGB PNG, deliberately larger than the 600x400 bound checked at the
        // end.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1200, 800, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", img)
        SessionManager.getInstance().applyCurrentPerusahaan(PerusahaanModel(tipeUsaha = "F&B"))
        // Bumping the key rebuilds BarangScreen, which now reads the F&B company applied just
        // before; waitForIdle lets the new form settle before typing.
        tipe = 1
        waitForIdle()
        field("Kode / Barcode *").performTextInput("MENU1")
        field("Nama Barang *").performTextInput("Nasi Goreng")
        // The image is given as a file path typed into a text field, not picked through a dialog.
        field("File Gambar").performScrollTo().performTextInput(img.path)
        onNodeWithText("SIMPAN").performScrollTo().performClick()
        waitUntil(timeoutMillis = 15_000) { db.barangRestoranDao().selectByKodeBarang("MENU1") != null }
        val blob = db.barangRestoranDao().selectByKodeBarang("MENU1")?.gambarBlob
        assertNotNull(blob)
        // The stored blob is decoded back into an image. A 1200x800 source halved gives 600x400,
        // the largest size that still passes.
        val back = javax.imageio.ImageIO.read(blob.inputStream())
        // Only the upper bound is checked, so any downscaling that keeps both sides within 600x400
        // passes.
        assertTrue(back.width <= 600 && back.height <= 400, "scaled ${back.width}x${back.height}")
        // Clears the company on the shared SessionManager so the F&B type is not left in place for
        // whatever runs next.
        SessionManager.getInstance().applyCurrentPerusahaan(null)
    }
}
