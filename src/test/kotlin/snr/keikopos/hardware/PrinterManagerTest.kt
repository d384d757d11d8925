/*
 * Tests that receipts reach a file printer. getPrinterManager lists a printer of that name. With
 * keikopos.printer.dir pointing at a temp directory, printing writes exactly one file there. An
 * unknown printer name throws IllegalArgumentException.
 */
package snr.keikopos.hardware

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Receipts through PrinterManager land as files through the stand-in printer (stubs/printer). */
class PrinterManagerTest {
    private val printer = "KeikoPOS File Printer"

    @Test
    fun receiptIsWrittenByTheStandInPrinter() {
        val dir = Files.createTempDirectory("printed").toFile()
        // Set before getPrinterManager so the printed file lands in this fresh directory.
        System.setProperty("keikopos.printer.dir", dir.path)
        val pm = getPrinterManager()
        assertTrue(printer in pm.getAvailablePrinters())

        // Mixes raw escape bytes, plain text and a box-drawing dash, so the test covers how each
        // kind of character is written.
        pm.printReceipt(printer, "\u001B@TOKO KEIKO\n─ Total 10.000\n")

        val files = dir.listFiles()!!.toList()
        assertEquals(1, files.size)
        // The expected bytes: the escape and "@" pass through as two bytes, and the box-drawing
        // dash is written as the single byte 0xC4, not as its multi-byte UTF-8 form.
        val expected = byteArrayOf(0x1B, 0x40) + "TOKO KEIKO\n".toByteArray() +
            byteArrayOf(0xC4.toByte()) + " Total 10.000\n".toByteArray()
        assertContentEquals(expected, files[0].readBytes())
    }

    @Test
    fun unknownPrinterIsAnError() {
        // An unknown printer name is refused before anything is printed.
        assertFailsWith<IllegalArgumentException> { getPrinterManager().printReceipt("Tidak Ada", "x") }
    }
}
