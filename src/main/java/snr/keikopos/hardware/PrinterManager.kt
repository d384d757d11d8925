package snr.keikopos.hardware

import snr.keikopos.global.AppState
import java.nio.charset.Charset
import javax.print.DocFlavor
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobName
import kotlin.concurrent.thread

/**
 * The printers of this machine through `javax.print`, found by name. Receipts, kitchen tickets and
 * bitmaps go out as raw ESC/POS bytes (`BYTE_ARRAY.AUTOSENSE`), so the printer gets them as sent.
 * The desktop needs no runtime permission for printers: it counts as granted from the start.
 */
class PrinterManager {
    private var onPermissionGrantedForResume: (() -> Unit)? = null

    init {
        AppState.setBluetoothPermissionGranted(true)
    }

    fun hasPermissions(): Boolean = true

    /** Nothing to ask on the desktop: marks the permission granted and runs the resume callback. */
    fun requestPermissions() {
        AppState.setBluetoothPermissionGranted(true)
        onPermissionGrantedForResume?.invoke()
    }

    fun setOnPermissionGrantedForResume(callback: () -> Unit) {
        onPermissionGrantedForResume = callback
    }

    /** Names of the installed printers; a failed lookup gives one entry starting with "Error:". */
    fun getAvailablePrinters(): List<String> = try {
        lookupServices().map { it.name }
    } catch (e: Exception) {
        listOf("Error: ${e.message ?: e.javaClass.simpleName}")
    }

    /** Lists the printers on a background thread and hands the list to [onResult]. */
    fun listAvailablePrinters(onResult: (List<String>) -> Unit) {
        thread(isDaemon = true, name = "keikopos-printer-list") { onResult(getAvailablePrinters()) }
    }

    /** Prints ESC/POS [text] on [printerName], encoded in the printers' default code page (PC437). */
    fun printReceipt(printerName: String, text: String) {
        sendRaw(printerName, text.toByteArray(ESC_POS_CHARSET))
    }

    /**
     * Prints [data] as a 1-bit raster image (ESC/POS `GS v 0`), [RASTER_WIDTH_BYTES] bytes
     * (384 dots, fits 58 mm paper) per row; the last row is padded with white.
     */
    fun printBitmap(printerName: String, data: ByteArray) {
        require(data.isNotEmpty()) { "Data bitmap kosong" }
        val width = minOf(RASTER_WIDTH_BYTES, data.size)
        val rows = (data.size + width - 1) / width
        val out = ByteArray(8 + width * rows + 1)
        byteArrayOf(0x1D, 0x76, 0x30, 0x00, (width and 0xFF).toByte(), (width shr 8).toByte(),
            (rows and 0xFF).toByte(), (rows shr 8).toByte()).copyInto(out)
        data.copyInto(out, 8)
        out[out.size - 1] = 0x0A
        sendRaw(printerName, out)
    }

    private fun sendRaw(printerName: String, bytes: ByteArray) {
        val service = lookupServices().firstOrNull { it.name == printerName }
            ?: throw IllegalArgumentException("Printer '$printerName' tidak ditemukan")
        if (!service.isDocFlavorSupported(RAW)) {
            throw IllegalStateException("Printer '$printerName' tidak menerima data RAW")
        }
        val attributes = HashPrintRequestAttributeSet().apply { add(JobName("KeikoPOS", null)) }
        service.createPrintJob().print(SimpleDoc(bytes, RAW, null), attributes)
    }

    // Lookup providers are loaded through the context class loader; this class's own loader is
    // set so providers on the application class path are found from any thread (e.g. AWT's).
    private fun lookupServices(): List<PrintService> {
        val current = Thread.currentThread()
        val previous = current.contextClassLoader
        current.contextClassLoader = PrinterManager::class.java.classLoader
        try {
            return PrintServiceLookup.lookupPrintServices(null, null).toList()
        } finally {
            current.contextClassLoader = previous
        }
    }

    companion object {
        private val RAW = DocFlavor.BYTE_ARRAY.AUTOSENSE
        private const val RASTER_WIDTH_BYTES = 48
        private val ESC_POS_CHARSET: Charset =
            if (Charset.isSupported("IBM437")) Charset.forName("IBM437") else Charsets.US_ASCII
    }
}

private val sharedPrinterManager by lazy { PrinterManager() }

/** The one printer manager of the program. */
fun getPrinterManager(): PrinterManager = sharedPrinterManager
