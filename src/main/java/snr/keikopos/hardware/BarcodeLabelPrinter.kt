package snr.keikopos.hardware

import snr.keikopos.data.SessionManager

/**
 * Barcode labels on the barcode printer of the settings (`barcodePrinterName`), sent as ESC/POS
 * text with a CODE128 barcode per label through [PrinterManager].
 */
class BarcodeLabelPrinter(
    private val printerManager: PrinterManager = getPrinterManager(),
    private val printerName: () -> String = { SessionManager.getInstance().barcodePrinterName },
) {
    /** One label per (kode, nama, harga); the price line only when [showPrice]. */
    fun printLabelsFromBarangList(items: List<Triple<String, String, Double>>, showPrice: Boolean, labelSize: LabelSize) {
        val name = printerName()
        require(name.isNotBlank() && name != "None") { "Printer barcode belum diatur" }
        val text = StringBuilder()
        items.forEach { (kode, nama, harga) -> text.append(label(kode, nama, harga, showPrice)) }
        printerManager.printReceipt(name, text.toString())
    }

    private fun label(kode: String, nama: String, harga: Double, showPrice: Boolean): String {
        val code = kode.filter { it.code in 32..126 }.take(40)
        val sb = StringBuilder()
        sb.append("\u001B@\u001Ba\u0001") // init, centre
        sb.append(nama.take(32)).append('\n')
        // GS h height, GS H text below, GS k 73 = CODE128 with length byte and code set B.
        sb.append("\u001Dh\u0050\u001DH\u0002\u001Dk\u0049").append((code.length + 2).toChar()).append("{B").append(code)
        if (showPrice) sb.append("Rp ").append(String.format("%,.0f", harga).replace(',', '.')).append('\n')
        sb.append("\n\n")
        return sb.toString()
    }
}
