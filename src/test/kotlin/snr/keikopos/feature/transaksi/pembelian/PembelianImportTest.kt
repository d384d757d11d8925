/*
 * Tests the purchase import paths without real outside services. OCR goes through OcrClient to a
 * local HTTP server that answers like a chat-completions endpoint. Excel invoice lines are read
 * with parseExcelFile, the unit template is generated and parsed back, and barcode labels are
 * printed into a directory. Each test starts from a fresh store.
 */
package snr.keikopos.feature.transaksi.pembelian

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.TestStore
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrException
import snr.keikopos.feature.transaksi.pembelian.ocr.parseExcelFile
import snr.keikopos.feature.transaksi.pembelian.unit.generateUnitTemplate
import snr.keikopos.feature.transaksi.pembelian.unit.parseUnitImportFile
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelSize
import snr.keikopos.hardware.PrinterManager
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PembelianImportTest {
    @BeforeTest
    fun setUp() = TestStore.fresh()

    /**
     * Binds port 0 on loopback so the system picks a free port, and answers /v1/chat/completions
     * with the given status and body; the request body is read before replying, and the caller
     * must stop the server.
     */
    private fun server(code: Int, body: String): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/chat/completions") { ex ->
                ex.requestBody.readBytes()
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

    @Test
    fun ocrReadsInvoiceFromChatCompletion() {
        // The assistant content is a fenced json block with escaped quotes and \n, set inside a
        // JSON string, so the asserts pass only if the client unwraps the fence and parses the
        // inner object: noNota INV-7, one item with qty 3 and price 12000.
        val content = "```json\\n{\\\"noNota\\\": \\\"INV-7\\\", \\\"supplier\\\": \\\"Sumber\\\", \\\"items\\\": " +
            "[{\\\"barcode\\\": \\\"899\\\", \\\"nama\\\": \\\"Gula\\\", \\\"qty\\\": 3, \\\"hargaSatuan\\\": 12000}]}\\n```"
        val srv = server(200, """{"choices":[{"message":{"role":"assistant","content":"$content"}}]}""")
        try {
            // The fourth argument is the local server's URL, so extractItems posts to the stub and
            // not to a real OCR service.
            val client = OcrClient("key", "http://unused", "a@b.c", "http://127.0.0.1:${srv.address.port}/v1/chat/completions", "m", listOf("P"))
            val r = runBlocking { client.extractItems("AAAA") }
            assertEquals("INV-7", r.noNota)
            assertEquals(3.0, r.items.single().qty)
            assertEquals(12000.0, r.items.single().hargaSatuan)
        } finally { srv.stop(0) }
    }

    @Test
    fun ocrErrorIsReported() {
        // A 500 status with a plain-text body must come back from extractItems as OcrException.
        val srv = server(500, "boom")
        try {
            val client = OcrClient(baseUrl = "http://unused", clientCode = "", ocrBaseUrl = "http://127.0.0.1:${srv.address.port}/v1/chat/completions")
            assertFailsWith<OcrException> { runBlocking { client.extractItems("AAAA") } }
        } finally { srv.stop(0) }
    }

    @Test
    fun excelLinesAreRead() {
        // Builds a workbook with a header row (Barcode, Nama, Qty, Harga) and one data line in
        // which qty 4 and price 12,500 are numeric cells.
        val f = File.createTempFile("beli", ".xlsx").apply { deleteOnExit() }
        XSSFWorkbook().use { wb ->
            val s = wb.createSheet()
            val h = s.createRow(0); listOf("Barcode", "Nama", "Qty", "Harga").forEachIndexed { i, t -> h.createCell(i).setCellValue(t) }
            val r = s.createRow(1); r.createCell(0).setCellValue("899"); r.createCell(1).setCellValue("Gula")
            r.createCell(2).setCellValue(4.0); r.createCell(3).setCellValue(12500.0)
            f.outputStream().use { wb.write(it) }
        }
        val items = parseExcelFile(f.path)
        assertEquals(1, items.size)
        assertEquals("899", items[0].barcode)
        assertEquals(4.0, items[0].qty)
        assertEquals(12500.0, items[0].hargaSatuan)
    }

    @Test
    fun unitTemplateRoundTrip() {
        // user.home is pointed at a temporary directory while the template is generated and
        // parsed, and the finally block restores it.
        val home = System.getProperty("user.home")
        // createTempFile gives a unique name; deleting the file and then calling mkdirs turns that
        // name into an empty directory.
        val dir = File.createTempFile("home", "").apply { delete(); mkdirs() }
        System.setProperty("user.home", dir.path)
        try {
            val path = generateUnitTemplate()
            val data = parseUnitImportFile(path)
            // A template nobody has filled in parses to no units and an empty kodeBarang.
            assertTrue(data.units.isEmpty())
            assertEquals("", data.kodeBarang)
        } finally { System.setProperty("user.home", home) }
    }

    @Test
    fun barcodeLabelsGoToThePrinter() {
        val dir = File.createTempFile("printed", "").apply { delete(); mkdirs() }
        // keikopos.printer.dir is set to an empty directory, and the test then expects exactly one
        // printed file to appear in it.
        System.setProperty("keikopos.printer.dir", dir.path)
        BarcodeLabelPrinter(PrinterManager()) { "KeikoPOS File Printer" }
            .printLabelsFromBarangList(listOf(Triple("B01", "Gula", 15000.0)), showPrice = true, labelSize = LabelSize.DEFAULT)
        val end = System.currentTimeMillis() + 15_000
        // The label file appears some time after the call, so the test polls up to 15 s for the
        // first file.
        while ((dir.listFiles()?.size ?: 0) == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        // ISO-8859-1 maps each byte to one character, so the raw printer output can be searched as
        // text; the price 15000.0 must show as "15.000".
        val printed = dir.listFiles()!!.single().readBytes().toString(Charsets.ISO_8859_1)
        assertTrue("B01" in printed && "15.000" in printed)
    }
}
