package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

/**
 * Provider class untuk komponen UI "Pembayaran Hutang".
 *
 * Berisi komponen kecil seperti:
 * - help button
 * - icon search
 *
 * Bukan state global.
 * Hanya provider komponen reusable.
 */
internal object ComposableSingletonsPembayaranHutangScreen {

    // ============================
    // HELP BUTTON
    // ============================

    /**
     * Tombol bantuan untuk TopAppBar halaman pembayaran hutang.
     */
    val helpButtonAction: @Composable RowScope.() -> Unit =
        @Composable {
            // Typed as a RowScope extension so it fits a TopAppBar actions slot; the label string
            // is passed to HelpButton unchanged, so renaming it changes what HelpButton receives.
            HelpButton("Pembayaran Hutang")
        }


    // ============================
    // ICON SEARCH (KECIL)
    // ============================

    /**
     * Icon pencarian berukuran 18dp.
     */
    val searchIconSmall: @Composable () -> Unit =
        @Composable {
            // contentDescription is null, so accessibility services skip this icon; the fixed 18dp
            // size keeps it compact in small fields.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }


    // ============================
    // ICON SEARCH
    // ============================

    /**
     * Icon pencarian dengan ukuran bawaan.
     */
    val searchIcon: @Composable () -> Unit =
        @Composable {
            // No size modifier here, so Icon falls back to the Material default icon size of 24dp.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null
            )
        }

}
