package snr.keikopos.hardware

import com.fazecast.jSerialComm.SerialPort
import snr.keikopos.data.SessionManager
import kotlin.concurrent.thread

/** The pole display (serial port, jSerialComm) and the cash drawer (kicked through the receipt printer). */
object PeripheralManager {
    private const val POLE_COLUMNS = 20
    /** ESC p 0 t1 t2: pulse on drawer pin 2 (50 ms on, 240 ms off). */
    private const val DRAWER_KICK = "\u001Bp\u0000\u0019\u0078"

    /**
     * Shows up to two lines of [text] on the pole display when `supportPoleDisplay` is on and a
     * port is set; runs on its own thread so a slow port never holds the cashier.
     */
    fun showOnPole(sessionManager: SessionManager, text: String) {
        if (!sessionManager.supportPoleDisplay) return
        val portName = sessionManager.poleDisplayComPort.trim()
        if (portName.isEmpty()) return
        val bytes = poleBytes(text)
        thread(isDaemon = true, name = "keikopos-pole") {
            try {
                val port = SerialPort.getCommPort(portName)
                port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
                if (port.openPort()) {
                    try { port.writeBytes(bytes, bytes.size) } finally { port.closePort() }
                }
            } catch (e: Exception) {
                println("[Pole] ${e.message}")
            }
        }
    }

    /** Clear (0x0C), then two lines of [POLE_COLUMNS] characters. */
    internal fun poleBytes(text: String): ByteArray {
        val lines = text.split('\n').take(2).map { it.take(POLE_COLUMNS).padEnd(POLE_COLUMNS) }
        return byteArrayOf(0x0C) + lines.joinToString("").toByteArray(Charsets.US_ASCII)
    }

    /** Opens the drawer for a sale with cash ([tunai] > 0) when `supportCashDrawer` is on. */
    fun openCashDrawerIfConfigured(tunai: Double, sessionManager: SessionManager) {
        if (!sessionManager.supportCashDrawer || tunai <= 0.0) return
        val printer = sessionManager.printerName
        if (printer.isBlank()) return
        getPrinterManager().printReceipt(printer, DRAWER_KICK)
    }
}
