package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.desktop.PenjualanWindowManager
import java.awt.GraphicsEnvironment

/** Opens the sales screen in a window of its own beside the main window (desktop). */
object PenjualanWindowLauncher {
    /** A separate window needs a display; without one the screen is pushed in the main window. */
    fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless()

    fun openWindow(): String = PenjualanWindowManager.openWindow(PenjualanFullScreenBinding())
}
