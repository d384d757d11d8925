/*
 * Holds two reusable composable lambdas, each a single object-level instance: an 18 dp search icon
 * for a leading slot and a help button keyed "Rekanan".
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

object ComposableSingletonsRekananScreen {
    /**
     * The null contentDescription marks the icon as decorative for accessibility services.
     */
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val topBarActions: @Composable (RowScope.() -> Unit) = {
        HelpButton(keyword = "Rekanan")
    }
}
