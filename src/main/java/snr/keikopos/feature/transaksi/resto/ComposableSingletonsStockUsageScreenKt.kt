/*
 * Provides the stock-usage screen's top-bar help button, keyed "Penggunaan Stok", and its snackbar
 * content, which shows every snackbar as an Info-level custom toast.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

/**
 * Object vals are created once and shared across recompositions.
 */
object ComposableSingletonsStockUsageScreen {
    // Top app bar actions
    internal val `lambda$-135076878`: @Composable RowScope.() -> Unit = {
        HelpButton("Penggunaan Stok")
    }

    // Snackbar host content
    internal val `lambda$1924804196`: @Composable (SnackbarData) -> Unit = { data ->
        CustomToastSnackbar(data, ToastLevel.Info)
    }
}
