/*
 * Shows a long success snackbar and opens the barcode dialog only if its action is tapped.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

private suspend fun showBarcodePrompt(
    snackbarHostState: SnackbarHostState,
    showBarcodeDialog: MutableState<Boolean>
) {
    // showSnackbar suspends until the snackbar is dismissed or its action is pressed, so the check
    // below runs after the user's choice.
    val result = snackbarHostState.showSnackbar(
        message = "Transaksi berhasil! Cetak barcode label?",
        actionLabel = "CETAK",
        duration = SnackbarDuration.Long
    )
    if (result == SnackbarResult.ActionPerformed) {
        setShowBarcodeDialog(showBarcodeDialog, true)
    }
}
