/*
 * Draws one entry of a lazy grid. The index chooses an item from the list, and that item is shown
 * as a menu card. The card's click handler is built from the navigation callback and the item.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.global.MenuCard

class MasterMenuGridItem(
    private val items: List<MasterMenuItem>,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keying on both the callback and the item reuses the same handler across recompositions
        // until either one changes.
        val onClick = remember(onNavigate, item) { MasterMenuItemClick(onNavigate, item) }
        MenuCard(item.title, item.description, item.icon, onClick, Modifier, item.tags, item.iconColor, 1)
    }
}
