package snr.keikopos.feature.transaksi.resto

import snr.keikopos.desktop.RestoOrderWindowManager

/** Opens the restaurant order in its own window beside the main window. */
object RestoOrderWindowLauncher {
    /** Desktop always has separate windows. */
    fun isSupported(): Boolean = true

    /** Each call opens one more window; its back button closes that window. */
    fun openWindow() {
        var id = ""
        id = RestoOrderWindowManager.openWindow(RestoOrderFullScreenBinding(onBack = { RestoOrderWindowManager.closeWindow(id) }))
    }
}
