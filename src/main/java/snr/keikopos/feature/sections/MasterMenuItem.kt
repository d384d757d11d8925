package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import snr.keikopos.global.MenuCard

/** One card of the Master Data grid; the title is also the key of the screen it opens. */
data class MasterMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val tags: List<String>,
    val iconColor: Color,
    val hasAccess: Boolean
)

/** Click of a master card: passes the card title on as the sub-screen key. */
class MasterMenuItemClick(
    private val onNavigate: (String) -> Unit,
    private val item: MasterMenuItem
) : () -> Unit {
    override fun invoke() {
        onNavigate(item.title)
    }
}

@Composable
fun MasterMenuCard(item: MasterMenuItem, onNavigate: (String) -> Unit) {
    val onClick = remember(onNavigate, item) { MasterMenuItemClick(onNavigate, item) }
    MenuCard(
        title = item.title,
        description = item.description,
        icon = item.icon,
        tags = item.tags,
        accentColor = item.iconColor,
        onClick = onClick
    )
}
