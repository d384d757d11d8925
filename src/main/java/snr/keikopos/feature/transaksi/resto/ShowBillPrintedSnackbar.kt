package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState

// Shown after the bill has been sent to the printer
internal suspend fun showBillPrintedSnackbar(snackbarHostState: SnackbarHostState) {
    // showSnackbar suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Bill dicetak!")
}
