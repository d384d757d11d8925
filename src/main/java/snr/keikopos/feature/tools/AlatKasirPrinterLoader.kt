/*
 * Fills the printer list state from the printer manager, requesting permissions first when they
 * are missing.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.hardware.PrinterManager

suspend fun loadAvailablePrinters(
    printerManager: PrinterManager,
    availablePrinters: MutableState<List<String>>
) {
    if (!printerManager.hasPermissions()) {
        printerManager.requestPermissions()
    }
    // The list is fetched even right after permissions were requested.
    SettingScreen.setAvailablePrinters(availablePrinters, printerManager.getAvailablePrinters())
}
