/*
 * Suspends while a fixed snackbar message shows, so call it from a coroutine.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState

suspend fun showOrderSentSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Order dikirim ke dapur!")
}
