/*
 * Prints a kitchen ticket for the cart to the printer named in app settings. It reads that name,
 * stops if it is blank, and builds one string that mixes ESC/POS control codes with text: a
 * header, the order details, one row per item with an optional note, and a footer with the item
 * count. That string goes to the printer manager in a single call. Any exception is logged to the
 * console and swallowed.
 */
package snr.keikopos.feature.transaksi.resto

import snr.keikopos.data.AppSettingService
import snr.keikopos.hardware.getPrinterManager

// ══════════════════════════════════════════════════════════════════
// KITCHEN PRINTER — String Builder + RAW ESC/POS
// ══════════════════════════════════════════════════════════════════

fun printKitchenOrder(
    items        : List<CartItem>,
    mejaNomor    : String?,
    tipeOrder    : String,
    namaPelayan  : String
) {
    // Settings lookup, string building and printing all sit inside this try, so the caller is
    // never told whether the ticket printed.
    try {
        val appSet      = AppSettingService()
        val printerName = appSet.getKitchenPrinterName()

        // An empty or whitespace-only name means no kitchen printer is set; nothing is sent, and
        // the message only goes to the console.
        if (printerName.isBlank()) {
            println("[KitchenPrinter] Printer belum di-setting di Pengaturan > Peralatan Kasir")
            return
        }

        // Only the separator lines use this width; item names and notes are neither wrapped nor
        // cut to it.
        val CPL    = 48
        val line   = "─".repeat(CPL)
        // The time is taken when the ticket prints, in the device's default locale.
        val now    = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date())

        val sb = StringBuilder().apply {
            append("\u001B@")          // INIT printer
            append("\u001Ba1")         // center align

            // ── HEADER ──────────────────────────────────────────
            append("\u001B!\u0020")    // double width
            append("ORDER DAPUR")
            append("\u001B!\u0000")
            append("\n")
            append(line)
            append("\n")

            // ── INFO ORDER ───────────────────────────────────────
            append("\u001Ba0")         // left align
            append("\u001BE\u0001")    // bold
            // A null table number prints as "-".
            append("Meja    : ${mejaNomor ?: "-"}")
            append("\u001BE\u0000")
            append("\n")
            append("Tipe    : $tipeOrder")
            append("\n")
            append("Pelayan : $namaPelayan")
            append("\n")
            append("Waktu   : $now")
            append("\n")
            append(line)
            append("\n")

            // ── LIST ITEM ────────────────────────────────────────
            items.forEach { item ->
                // Qty bold, then name
                append("\u001BE\u0001")
                // For example, qty 2 and name "Nasi" print as "2x Nasi", with only "2x " in bold.
                append("${item.qty}x ")
                append("\u001BE\u0000")
                append(item.namaBarang)
                append("\n")

                // Catatan
                if (item.catatan.isNotBlank()) {
                    append("\u001B!\u0001")   // font B
                    append("  ⚠ ${item.catatan}")
                    append("\u001B!\u0000")
                    append("\n")
                }
            }

            // ── FOOTER ───────────────────────────────────────────
            append("═".repeat(CPL))
            append("\n")
            append("\u001Ba1")         // center
            append("\u001B!\u0001")    // font B
            // This counts cart lines, not units: lines with qty 3 and qty 1 print "2 item(s)".
            append("${items.size} item(s)")
            append("\u001B!\u0000")
            append("\n")
            append("\n")
            append("\u001Bi")          // cut
        }

        // The whole ticket is handed over as one string.
        getPrinterManager().printReceipt(printerName, sb.toString())
        println("[KitchenPrinter] Order dicetak ke: $printerName")

    } catch (e: Exception) {
        println("[KitchenPrinter] Error: ${e.message}")
        e.printStackTrace()
    }
}
