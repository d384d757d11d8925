package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One card of the Transaksi grid; the title is also the key of the screen it opens. */
data class TransaksiMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val tags: List<String>,
    val color: Color,
    val hasAccess: Boolean
)
