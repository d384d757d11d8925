/*
 * Renders one transaksi grid entry as a MenuCard spanning two columns. Clicking the card passes
 * the item's title to onNavigate.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import snr.keikopos.global.MenuCard

@Composable
private fun LazyGridItemScope.TransaksiMenuGridItem(
    items: List<TransaksiMenuItem>,
    onNavigate: (String) -> Unit,
    index: Int
) {
    // The index must fall inside items, or this lookup throws.
    val item = items[index]
    MenuCard(
        title = item.title,
        description = item.description,
        icon = item.icon,
        tags = item.tags,
        accentColor = item.color,
        span = 2,
        onClick = { onNavigate(item.title) }
    )
}
