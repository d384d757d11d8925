/*
 * Holds three composable lambdas as single values in an object, so each lambda instance is created
 * once and shared by every caller: one puts a help button into a row, and two draw the search
 * icon.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

object `ComposableSingletons$PenerimaanPiutangScreenKt` {
    /**
     * Needs a RowScope receiver, so it fits only slots that provide one; the keyword handed to
     * HelpButton is a fixed string.
     */
    internal val `lambda$1977346650`: @Composable RowScope.() -> Unit =
        {
            HelpButton(
                keyword = "Penerimaan Piutang",
            )
        }

    /**
     * Search icon with no content description and a fixed 18 dp size.
     */
    internal val `lambda$-16959653`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }

    /**
     * The same icon without a size modifier, so it takes whatever size Icon uses by default.
     */
    internal val `lambda$480318774`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
            )
        }
}
