/*
 * Builds receipts as strings of ESC/POS commands and text, then hands them to the printer manager.
 * Each print method follows the same steps. It starts with the init command, adds a centred store
 * header with storeHeader, and fills label/value rows with lr. It ends with finish, which feeds
 * paper, adds an optional cut and sends the text to the configured printer. The width is read once
 * per receipt and passed to every helper, so all rows share one column count. Missing fields in
 * the PPOB models print as empty text or a zero amount.
 */
package snr.keikopos.hardware

import snr.keikopos.data.SessionManager
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatQty
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.ReceiptData
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Sales and PPOB receipts as ESC/POS text on the session's receipt printer (`printerName`,
 * `printerWidth` "58" = 32 columns, otherwise 48; `printerSupportAutocut` adds a cut).
 */
class ReceiptService(
    private val session: SessionManager = SessionManager.instance,
    private val printerManager: PrinterManager = getPrinterManager(),
) {
    /**
     * This is the fallback date for PPOB receipts whose model carries no date.
     */
    fun getCurrentDateTimeStr(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

    fun printReceipt(data: ReceiptData) {
        val w = width()
        val t = StringBuilder(INIT)
        storeHeader(t, w, data.namaToko, data.alamatToko, data.kontakToko, data.npwpToko)
        if (data.isReprint) t.append(center("** CETAK ULANG **", w)).append('\n')
        t.append(line(w))
        t.append(lr("No", data.noTrx, w)).append(lr("Tgl", data.dateStr, w))
        t.append(lr("Kasir", data.user, w)).append(lr("Customer", data.customerNama, w))
        // The customer address is cut to a single line of w characters rather than laid out with
        // lr.
        data.customerAlamat?.takeIf { it.isNotBlank() }?.let { t.append(it.take(w)).append('\n') }
        data.tempo?.takeIf { it.isNotBlank() }?.let { t.append(lr("Jatuh Tempo", it, w)) }
        t.append(line(w))
        data.items.forEach { item ->
            t.append((item.namaBarang + if (item.bkp) "" else " *").take(w)).append('\n')
            // For w = 32, a left text of 15 characters and a right amount of 6 are joined by 11
            // spaces into one row.
            t.append(lr("  ${formatQty(item.qty)} ${item.satuan} x ${formatCurrency(item.harga)}", formatCurrency(item.subTotal), w))
            if (item.subDiscount > 0) t.append(lr("  Diskon", "-" + formatCurrency(item.subDiscount), w))
        }
        t.append(line(w))
        t.append(lr("Subtotal", formatCurrency(data.subTotal), w))
        if (data.diskonTrx > 0) t.append(lr("Diskon", "-" + formatCurrency(data.diskonTrx), w))
        t.append(lr("Total", formatCurrency(data.grandTotal), w))
        // DPP, the PPN rate line and the bold amount due appear only when the receipt carries tax.
        if (data.ppnPpn > 0) {
            t.append(lr("DPP", formatCurrency(data.dpp), w))
            t.append(lr("PPN ${formatQty(data.ppnRate)}%", formatCurrency(data.ppnPpn), w))
            t.append(BOLD_ON).append(lr("Total Bayar", formatCurrency(data.ppnTotalBayar), w)).append(BOLD_OFF)
        }
        if (data.cashTotal > 0) t.append(lr("Tunai", formatCurrency(data.cashTotal), w))
        if (data.cardTotal > 0) t.append(lr("Kartu", formatCurrency(data.cardTotal), w))
        // The change line is always printed, even when the change is zero.
        t.append(lr("Kembali", formatCurrency(data.change), w))
        t.append(line(w)).append(center("Terima kasih", w)).append('\n')
        finish(t)
    }

    fun printPlnPrepaidReceipt(data: MopulPrepaidModel) {
        val w = width()
        val t = StringBuilder(INIT)
        storeHeader(t, w, session.storeName, session.storeAddress, session.storePhone, "")
        t.append(center("STRUK TOKEN PLN", w)).append('\n').append(line(w))
        // When the provider sent no date, the current time is printed instead.
        t.append(lr("Tgl", data.tgl ?: getCurrentDateTimeStr(), w))
        t.append(lr("Ref", data.refId ?: "", w)).append(lr("ID Pel", data.tujuan ?: "", w))
        t.append(lr("Produk", data.code ?: "", w)).append(lr("Harga", formatCurrency(data.price ?: 0.0), w))
        // The token is the part of sn before the first '/', trimmed and printed in bold.
        t.append(line(w)).append("TOKEN:\n").append(BOLD_ON).append(token(data.sn)).append('\n').append(BOLD_OFF)
        t.append(line(w)).append(center("Terima kasih", w)).append('\n')
        finish(t)
    }

    fun printPostpaidReceipt(data: MopulPostpaidModel) {
        val w = width()
        val t = StringBuilder(INIT)
        storeHeader(t, w, session.storeName, session.storeAddress, session.storePhone, "")
        t.append(center("BUKTI PEMBAYARAN", w)).append('\n').append(line(w))
        t.append(lr("Tgl", data.tgl ?: getCurrentDateTimeStr(), w))
        t.append(lr("Ref", data.refId ?: "", w)).append(lr("Produk", data.code ?: "", w))
        t.append(lr("ID Pel", data.hp ?: "", w)).append(lr("Nama", data.trName ?: "", w))
        data.period?.let { t.append(lr("Periode", it, w)) }
        t.append(lr("Tagihan", formatCurrency(data.nominal ?: 0.0), w))
        t.append(lr("Admin", formatCurrency(data.admin ?: 0.0), w))
        if ((data.denda ?: 0.0) > 0) t.append(lr("Denda", formatCurrency(data.denda ?: 0.0), w))
        // The total uses sellingPrice, then price, then zero.
        t.append(BOLD_ON).append(lr("Total", formatCurrency(data.sellingPrice ?: data.price ?: 0.0), w)).append(BOLD_OFF)
        data.sn?.takeIf { it.isNotBlank() }?.let { t.append("SN: ").append(it).append('\n') }
        t.append(line(w)).append(center("Terima kasih", w)).append('\n')
        finish(t)
    }

    /**
     * Any setting other than "58" after trimming gives 48 columns, an empty setting included.
     */
    private fun width() = if (session.printerWidth.trim() == "58") 32 else 48

    /**
     * The header is printed centred, and alignment is reset to left at the end so the rows after
     * it start flush left. Blank address or contact lines are skipped, and the NPWP prefix appears
     * only when a number is given.
     */
    private fun storeHeader(t: StringBuilder, w: Int, nama: String, alamat: String, kontak: String, npwp: String) {
        t.append(ALIGN_CENTER).append(BOLD_ON).append(nama.take(w)).append('\n').append(BOLD_OFF)
        listOf(alamat, kontak, if (npwp.isNotBlank()) "NPWP $npwp" else "").filter { it.isNotBlank() }
            .forEach { t.append(it.take(w)).append('\n') }
        t.append(ALIGN_LEFT)
    }

    /**
     * Three line feeds push the last text out before the optional cut. The require check throws
     * only after the receipt is built, so nothing is sent when no printer is set.
     */
    private fun finish(t: StringBuilder) {
        t.append("\n\n\n")
        if (session.printerSupportAutocut) t.append(CUT)
        val printer = session.printerName
        require(printer.isNotBlank()) { "Printer struk belum diatur" }
        printerManager.printReceipt(printer, t.toString())
    }

    private fun token(sn: String?): String = sn?.substringBefore('/')?.trim().orEmpty()

    private fun line(w: Int) = "-".repeat(w) + "\n"
    /**
     * Pads on the left only, with half the free space. "Terima kasih" has 12 characters, so on 32
     * columns it gets 10 spaces. A text wider than w gets no padding and is cut.
     */
    private fun center(s: String, w: Int) = " ".repeat(((w - s.length) / 2).coerceAtLeast(0)) + s.take(w)

    /** [left] and [right] on one line of [w] columns; a long left text is cut. */
    private fun lr(left: String, right: String, w: Int): String {
        // The left text is cut to leave room for the right text plus one space. With w = 32 and a
        // right text of 6 characters, the left is cut to 25. A right text wider than the line is
        // kept whole.
        val l = left.take((w - right.length - 1).coerceAtLeast(0))
        return l + " ".repeat((w - l.length - right.length).coerceAtLeast(1)) + right + "\n"
    }

    private companion object {
        const val INIT = "\u001B@"
        const val BOLD_ON = "\u001BE\u0001"
        const val BOLD_OFF = "\u001BE\u0000"
        const val ALIGN_CENTER = "\u001Ba\u0001"
        const val ALIGN_LEFT = "\u001Ba\u0000"
        const val CUT = "\u001DV\u0001"
    }
}
