package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import snr.keikopos.global.MenuCard

/**
 * One card of the Tools grid. [forceEnabled] keeps a card shown active while its job runs
 * (sync in progress): the card is dimmed and its click ignored.
 */
data class ToolsMenuItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tags: List<String>,
    val accentColor: Color,
    val hasAccess: Boolean,
    val forceEnabled: Boolean = false,
    val onClick: () -> Unit
)

@Composable
fun ToolsMenuCard(item: ToolsMenuItem) {
    Box(Modifier.alpha(if (item.forceEnabled) 0.6f else 1f)) {
        MenuCard(
            title = item.title,
            description = item.subtitle,
            icon = item.icon,
            tags = item.tags,
            accentColor = item.accentColor,
            onClick = { if (!item.forceEnabled) item.onClick() }
        )
    }
}
