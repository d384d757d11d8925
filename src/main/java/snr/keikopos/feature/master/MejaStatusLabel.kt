/*
 * Renders a table's status string as small label text in a colour the caller supplies, with small
 * horizontal and vertical padding.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.MejaEntity

class MejaStatusLabel(
    private val meja: MejaEntity,
    private val statusColor: Color,
) {
    @Composable
    operator fun invoke() {
        // The status text appears exactly as stored, and the caller chooses only its colour.
        Text(
            meja.status,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = statusColor,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
