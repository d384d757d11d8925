/*
 * Holds two identical search icons for search-field leading slots; both pass a null content
 * description, so screen readers treat them as decorative.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsRestoOrderScreen {
    // Search field leading icon
    internal val `lambda$999959092`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    // Search field leading icon
    internal val `lambda$1745555160`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }
}
