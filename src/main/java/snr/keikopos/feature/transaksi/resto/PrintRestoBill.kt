/*
 * Turns a cart and its tax result into receipt text and sends it to the receipt printer.
 * printRestoBill picks the first usable printer name, builds the text with restoBillText, and
 * prints only when a name was found. restoBillText lays out fixed 32-column lines, with ESC/POS
 * commands around the header and the footer.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableState
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.global.formatCurrency
import snr.keikopos.hardware.getPrinterManager

/**
 * Builds the customer bill as ESC/POS text and prints it on the receipt printer (setting
 * PrinterType). Returns the text, or null when no printer is set (nothing printed then).
 */
fun printRestoBill(
    sessionManager: SessionManager,
    customerName: MutableState<String>,
    items: List<CartItem>,
    tax: TaxResult,
    isDpPayment: Boolean
): String? {
    // The setting is read fresh; "None" is how the session marks no printer.
    val printerName = listOf(AppSettingService().getPrinterName(), sessionManager.printerName)
        .firstOrNull { it.isNotBlank() && it != "None" } ?: ""
    // The shop name comes from the current company and is empty when there is none; restoBillText
    // then skips the name line.
    val text = restoBillText(sessionManager.currentPerusahaan?.naPer ?: "", customerName.value, items, tax, isDpPayment)
    if (printerName.isBlank()) {
        println("[RestoBill] Printer belum di-setting")
        return null
    }
    // Exceptions from the printer manager are not caught here and reach the caller.
    getPrinterManager().printReceipt(printerName, text)
    return text
}

/** The bill text, 32 characters per line (58 mm paper). */
internal fun restoBillText(
    namaToko: String,
    customer: String,
    items: List<CartItem>,
    tax: TaxResult,
    isDpPayment: Boolean
): String {
    // Characters per line; every separator and padded row is sized from this value.
    val cpl = 32
    val line = "-".repeat(cpl)
    fun row(left: String, right: String): String {
        // Pads between the two texts to fill the line, with at least one space. A left text of 20
        // characters and a right text of 9 give 3 spaces. A left text of 25 and a right text of 10
        // give 1 space, and the line is then 36 characters long.
        val space = (cpl - left.length - right.length).coerceAtLeast(1)
        return left + " ".repeat(space) + right + "\n"
    }
    // This is the time the text is built, in the default locale, and not the time the order was
    // placed.
    val now = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
    return buildString {
        append("\u001B@")
        // These are ESC/POS alignment commands: the shop name and title are centred, and
        // everything after the next command is left-aligned.
        append("\u001Ba1")
        if (namaToko.isNotBlank()) append(namaToko).append("\n")
        append(if (isDpPayment) "BILL (DP)\n" else "BILL\n")
        append("\u001Ba0")
        append(line).append("\n")
        append("Waktu   : $now\n")
        if (customer.isNotBlank()) append("Customer: $customer\n")
        append(line).append("\n")
        items.forEach { item ->
            append(item.namaBarang.take(cpl)).append("\n")
            append(row("  ${item.qty} x ${formatCurrency(item.harga)}", formatCurrency(item.harga * item.qty)))
        }
        append(line).append("\n")
        append(row("Subtotal", formatCurrency(tax.subtotal)))
        // Each tax line appears only when its amount is above zero, while Subtotal and TOTAL are
        // always printed.
        if (tax.pajakDaerah > 0) append(row("Pajak Daerah", formatCurrency(tax.pajakDaerah)))
        if (tax.service > 0) append(row("Service", formatCurrency(tax.service)))
        if (tax.ppn > 0) append(row("PPN", formatCurrency(tax.ppn)))
        append(row("TOTAL", formatCurrency(tax.grandTotal)))
        append(line).append("\n")
        append("\u001Ba1")
        append("Terima kasih\n\n\n")
        append("\u001Bi")
    }
}
