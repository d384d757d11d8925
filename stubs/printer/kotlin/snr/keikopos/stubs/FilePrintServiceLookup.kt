/*
 * STAND-IN PRINTER for this machine, which has no receipt, kitchen or label printer. It is a
 * javax.print.PrintServiceLookup (registered in META-INF/services, on the run and test class path
 * only, never in the program's jar) offering one PrintService, "KeikoPOS File Printer". Each job's
 * bytes are written unchanged, one file per job, to the folder named by the system property
 * `keikopos.printer.dir` (default `~/.keikopos/printed`).
 */
package snr.keikopos.stubs

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.print.Doc
import javax.print.DocFlavor
import javax.print.DocPrintJob
import javax.print.MultiDocPrintService
import javax.print.PrintException
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.ServiceUIFactory
import javax.print.attribute.Attribute
import javax.print.attribute.AttributeSet
import javax.print.attribute.AttributeSetUtilities
import javax.print.attribute.HashPrintJobAttributeSet
import javax.print.attribute.HashPrintServiceAttributeSet
import javax.print.attribute.PrintJobAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.PrintServiceAttribute
import javax.print.attribute.PrintServiceAttributeSet
import javax.print.attribute.standard.PrinterName
import javax.print.event.PrintJobAttributeListener
import javax.print.event.PrintJobEvent
import javax.print.event.PrintJobListener
import javax.print.event.PrintServiceAttributeListener

/**
 * Offers a single print service, the FilePrintService object, to javax.print lookups; the flavored
 * lookup returns it only for a null flavor or one of its two AUTOSENSE byte flavors, and no
 * multi-doc service is ever offered. Each createPrintJob call yields a new FilePrintJob, which
 * refuses other flavors with a PrintException, takes the document's byte array or reads its
 * stream, and writes the bytes to a fresh file from nextFile. Listeners added to that job then
 * hear data-transfer-complete, job-complete and no-more-events, or job-failed if the write throws;
 * a failure while reading raises no event.
 */
class FilePrintServiceLookup : PrintServiceLookup() {
    override fun getPrintServices(flavor: DocFlavor?, attributes: AttributeSet?): Array<PrintService> =
        if ((flavor == null || FilePrintService.isDocFlavorSupported(flavor)) &&
            FilePrintService.getUnsupportedAttributes(flavor, attributes) == null
        ) arrayOf(FilePrintService) else emptyArray()

    override fun getPrintServices(): Array<PrintService> = arrayOf(FilePrintService)

    override fun getMultiDocPrintServices(flavors: Array<out DocFlavor>?, attributes: AttributeSet?): Array<MultiDocPrintService> =
        emptyArray()

    override fun getDefaultPrintService(): PrintService = FilePrintService
}

/** The one stand-in printer; it takes raw bytes (byte array or stream, AUTOSENSE). */
object FilePrintService : PrintService {
    const val NAME = "KeikoPOS File Printer"
    private val flavors = arrayOf<DocFlavor>(DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE)
    private val jobCounter = AtomicInteger()

    /** Folder the jobs are written to, read at each job. */
    fun outputDir(): File = File(
        System.getProperty("keikopos.printer.dir")?.takeIf { it.isNotBlank() }
            ?: File(System.getProperty("user.home"), ".keikopos/printed").path
    )

    internal fun nextFile(): File {
        val dir = outputDir().apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date())
        return File(dir, "job-$stamp-${jobCounter.incrementAndGet()}.prn")
    }

    override fun getName(): String = NAME
    override fun createPrintJob(): DocPrintJob = FilePrintJob()
    override fun addPrintServiceAttributeListener(listener: PrintServiceAttributeListener?) {}
    override fun removePrintServiceAttributeListener(listener: PrintServiceAttributeListener?) {}

    override fun getAttributes(): PrintServiceAttributeSet =
        AttributeSetUtilities.unmodifiableView(HashPrintServiceAttributeSet(PrinterName(NAME, null)))

    override fun <T : PrintServiceAttribute?> getAttribute(category: Class<T>?): T? =
        if (category == PrinterName::class.java) category.cast(PrinterName(NAME, null)) else null

    override fun getSupportedDocFlavors(): Array<DocFlavor> = flavors.clone()
    override fun isDocFlavorSupported(flavor: DocFlavor?): Boolean = flavor in flavors
    override fun getSupportedAttributeCategories(): Array<Class<*>> = emptyArray()
    override fun isAttributeCategorySupported(category: Class<out Attribute>?): Boolean = false
    override fun getDefaultAttributeValue(category: Class<out Attribute>?): Any? = null
    override fun getSupportedAttributeValues(category: Class<out Attribute>?, flavor: DocFlavor?, attributes: AttributeSet?): Any? = null
    override fun isAttributeValueSupported(attrval: Attribute?, flavor: DocFlavor?, attributes: AttributeSet?): Boolean = false

    // Request attributes such as a job name are accepted and ignored; none is refused.
    override fun getUnsupportedAttributes(flavor: DocFlavor?, attributes: AttributeSet?): AttributeSet? = null

    override fun getServiceUIFactory(): ServiceUIFactory? = null
    override fun toString(): String = NAME
}

/** One job: writes the document's bytes to a new file in [FilePrintService.outputDir]. */
private class FilePrintJob : DocPrintJob {
    private val listeners = CopyOnWriteArrayList<PrintJobListener>()

    override fun getPrintService(): PrintService = FilePrintService
    override fun getAttributes(): PrintJobAttributeSet = HashPrintJobAttributeSet()
    override fun addPrintJobListener(listener: PrintJobListener?) { listener?.let { listeners.add(it) } }
    override fun removePrintJobListener(listener: PrintJobListener?) { listeners.remove(listener) }
    override fun addPrintJobAttributeListener(listener: PrintJobAttributeListener?, attributes: PrintJobAttributeSet?) {}
    override fun removePrintJobAttributeListener(listener: PrintJobAttributeListener?) {}

    override fun print(doc: Doc, attributes: PrintRequestAttributeSet?) {
        if (!FilePrintService.isDocFlavorSupported(doc.docFlavor)) {
            throw PrintException("${FilePrintService.NAME}: format ${doc.docFlavor} tidak didukung")
        }
        val bytes = try {
            when (val data = doc.printData) {
                is ByteArray -> data
                else -> doc.streamForBytes?.use { it.readBytes() } ?: throw PrintException("Dokumen tanpa data")
            }
        } catch (e: java.io.IOException) {
            throw PrintException(e)
        }
        try {
            FilePrintService.nextFile().writeBytes(bytes)
        } catch (e: Exception) {
            notify { it.printJobFailed(PrintJobEvent(this, PrintJobEvent.JOB_FAILED)) }
            throw PrintException(e)
        }
        notify { it.printDataTransferCompleted(PrintJobEvent(this, PrintJobEvent.DATA_TRANSFER_COMPLETE)) }
        notify { it.printJobCompleted(PrintJobEvent(this, PrintJobEvent.JOB_COMPLETE)) }
        notify { it.printJobNoMoreEvents(PrintJobEvent(this, PrintJobEvent.NO_MORE_EVENTS)) }
    }

    private fun notify(event: (PrintJobListener) -> Unit) = listeners.forEach(event)
}
