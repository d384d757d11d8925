/*
 * Supplies the fixed composable pieces the reservation screen plugs into its top bar and snackbar
 * host: a help button keyed "Reservasi" and an Info-level custom toast for every snackbar shown.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

/**
 * As an object, each lambda is built once and reused on every recomposition.
 */
object ComposableSingletonsReservasiScreen {
    // Top app bar actions
    internal val `lambda$-1518007336`: @Composable RowScope.() -> Unit = {
        HelpButton("Reservasi")
    }

    // Snackbar host content
    internal val `lambda$-635417910`: @Composable (SnackbarData) -> Unit = { data ->
        CustomToastSnackbar(data, ToastLevel.Info)
    }
}
