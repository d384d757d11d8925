/*
 * Shows a fixed snackbar message; the call suspends until that snackbar is dismissed.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState

internal suspend fun showKitchenSentSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Order dikirim ke dapur!")
}
