package snr.keikopos.feature.help

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One chapter of the help manual: a heading with icon and accent [color] over its [items].
 * [badge] is an optional short label shown beside the title.
 */
data class HelpSection(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val color: Color,
    val items: List<HelpItem>,
    val badge: String? = null,
)
