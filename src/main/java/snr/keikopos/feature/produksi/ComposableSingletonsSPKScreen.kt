/*
 * Holds one reusable composable lambda, an 18 dp search icon built the same way as the Rekanan
 * one.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsSPKScreen {
    /**
     * With a null contentDescription, the icon carries no accessibility label of its own.
     */
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
