/*
 * Draws a row of pill-shaped tabs inside a rounded, translucent container and reports each click
 * by the tab's id. The tab keeps no selection of its own. The caller passes selectedId and must
 * update it from onTabSelected, or the fill never moves. Each tab compares its own id with
 * selectedId. Duplicate ids therefore all show as selected together, and an id that matches no tab
 * leaves every tab unfilled.
 */
package snr.keikopos.global

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** One tab of a [ModernTab]: [id] is what selection reports, [label] what is shown. */
data class ModernTabItem(val id: String, val label: String, val icon: ImageVector? = null)

/**
 * Segmented tab row. The tab whose id is [selectedId] is filled; a click reports the tab's id.
 * [scrollable] lets many tabs scroll sideways instead of sharing the width; [showIcon] draws
 * the tabs' icons.
 */
@Composable
fun ModernTab(
    items: List<ModernTabItem>,
    selectedId: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
    showIcon: Boolean = true,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(CommonUiDimens.cornerMd),
        color = scheme.surfaceVariant.copy(alpha = 0.6f),
    ) {
        // The 4 dp padding sits outside the scroll modifier, so the inset around the tabs does not
        // scroll away. horizontalScroll is added only in scrollable mode, because a scrolling row
        // has unbounded width and weighted tabs could not share it.
        val rowModifier = Modifier.padding(4.dp).let { if (scrollable) it.horizontalScroll(rememberScrollState()) else it }
        Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items.forEach { item ->
                val selected = item.id == selectedId
                // weight(1f) splits the row evenly between tabs. For example, five tabs in a row
                // of width W each get (W − 8 dp padding − 16 dp gaps) / 5. In scrollable mode each
                // tab takes its natural width instead.
                val tabModifier = if (scrollable) Modifier else Modifier.weight(1f)
                // The clickable Surface makes the whole pill the touch target. Unselected tabs are
                // transparent, so the container colour shows through behind them.
                Surface(
                    onClick = { onTabSelected(item.id) },
                    modifier = tabModifier,
                    shape = RoundedCornerShape(CommonUiDimens.cornerSm),
                    color = if (selected) scheme.primary else Color.Transparent,
                    contentColor = if (selected) scheme.onPrimary else scheme.onSurfaceVariant,
                ) {
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // The icon is drawn only when the flag is on and the item has an icon, so
                        // a list can mix tabs with and without icons. The icon has no content
                        // description because the label beside it carries the meaning.
                        if (showIcon && item.icon != null) {
                            Icon(item.icon, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                        }
                        // A single line keeps every tab the same height. With weighted tabs, a
                        // long label is clipped rather than wrapped.
                        Text(
                            item.label,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
