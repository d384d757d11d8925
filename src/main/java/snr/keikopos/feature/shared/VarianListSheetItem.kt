/*
 * Renders one row of a lazy list of variant entities as a clickable card. The caller owns the
 * list, the keyboard flag, the select callback and the shared selected index, and calls this
 * object once per index. The index sits in a MutableState, so when its value changes the highlight
 * recomposes.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import snr.keikopos.db.entities.BarangVarianEntity

class VarianListSheetItem(private val items: List<BarangVarianEntity>, private val isKeyboard: Boolean, private val onSelect: (BarangVarianEntity) -> Unit, private val selectedIndex: MutableState<Int>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int): Unit {
        // index must lie within items, or the lookup throws.
        val v = items[index]
        // Highlight only applies while navigating with the keyboard
        val isSel = ((index == (selectedIndex.value)) && isKeyboard)
        // The selected row gets a 12% alpha primary tint; any other row stays transparent.
        val bgColor = if (isSel)
            (MaterialTheme.colorScheme.primary.copy(alpha=0.12f))
        else
            (Color.Transparent)
        Card(
            modifier = (Modifier.fillMaxWidth().clickable(onClick=(remember(onSelect, v) { {
                onSelect(v)
            } }))).background(bgColor, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor=MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // isSel and isKeyboard are passed on so the row content can style itself to match the
            // highlight.
            VarianItemContent(v, isSel, isKeyboard)
            return@Card
        }
        return
    }
}
