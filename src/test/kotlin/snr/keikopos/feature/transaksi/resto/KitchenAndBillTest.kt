/*
 * Checks the text of the kitchen ticket and the restaurant bill. They go to a file printer whose
 * output folder is a fresh temporary directory in each test, and the single file is read back in
 * IBM437. The kitchen ticket needs a kitchen printer name, and with an empty one no file is
 * written.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.mutableStateOf
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import java.nio.charset.Charset
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class KitchenAndBillTest {
    private val printer = "KeikoPOS File Printer"
    private lateinit var dir: java.io.File

    @BeforeTest
    fun setUp() {
        RestoFixture.setUp()
        dir = Files.createTempDirectory("printed").toFile()
        System.setProperty("keikopos.printer.dir", dir.path)
    }

    /**
     * Fails unless exactly one file was printed, and decodes its bytes with the IBM437 code page.
     */
    private fun printed(): String = dir.listFiles()!!.single().readBytes().toString(Charset.forName("IBM437"))

    @Test
    fun kitchenTicketListsTableItemsAndNotes() {
        AppSettingService().setKitchenPrinterName(printer)
        printKitchenOrder(listOf(CartItem("NASI", "Nasi Goreng", 20_000.0, 2, "Pedas")), "1", "DINE_IN", "Budi")
        val text = printed()
        assertTrue("ORDER DAPUR" in text)
        assertTrue("Meja    : 1" in text)
        assertTrue("2x " in text && "Nasi Goreng" in text)
        assertTrue("Pedas" in text)
    }

    @Test
    fun kitchenTicketIsSkippedWithoutPrinter() {
        AppSettingService().setKitchenPrinterName("")
        printKitchenOrder(listOf(CartItem("NASI", "Nasi Goreng", 20_000.0)), "1", "DINE_IN", "Budi")
        assertEquals(0, dir.listFiles()!!.size)
    }

    @Test
    fun billShowsTaxesAndTotal() {
        val items = listOf(CartItem("NASI", "Nasi Goreng", 20_000.0, 2))
        // A 40000 subtotal gives 4000 pajak daerah and 2000 service, so the default config yields
        // 46000.
        val tax = RestoTaxConfig().hitung(40_000.0)
        AppSettingService().setPrinterName(printer)
        // printRestoBill both writes the file and returns the bill text, so both are checked.
        val text = printRestoBill(SessionManager.getInstance(), mutableStateOf("Ani"), items, tax, false)!!
        assertTrue("TOTAL" in printed())
        assertTrue("Customer: Ani" in text)
        // The " +" in each pattern allows any run of spaces between a label and its amount.
        assertTrue(Regex("Pajak Daerah +4.000").containsMatchIn(text))
        assertTrue(Regex("Service +2.000").containsMatchIn(text))
        assertTrue(Regex("TOTAL +46.000").containsMatchIn(text))
    }
}
