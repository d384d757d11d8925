/*
 * Draws one tappable chip for an order slot, looking it up by position in a lazy list. The caller
 * passes in the slot list, the selected id, the select callback and the cart map, then calls
 * invoke once for each index. The chip's colour comes from the slot type, and its fill and border
 * from whether it is selected. It shows the slot label and how many cart entries belong to that
 * slot.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.OrderSlot
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial

class OrderSlotBarItem(
    private val items: List<OrderSlot>,
    private val selectedId: String,
    private val onSelect: (OrderSlot) -> Unit,
    private val cartPerMeja: Map<String, List<CartItem>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside the bounds of items, or this throws.
        val slot = items[index]
        // If selectedId matches no slot id, no chip is shown as selected.
        val isSelected = slot.id == selectedId
        // Any type other than exactly "TAKE_AWAY" gets orange.
        val color = if (slot.tipe == "TAKE_AWAY") neonAqua else orangeMaterial

        // A selected chip gets a solid fill and a 2dp border. Other chips get a 12% tint and a
        // faint 1dp border.
        Surface(
            modifier = Modifier.clickable { onSelect(slot) },
            shape = MaterialTheme.shapes.medium,
            color = if (isSelected) color else color.copy(alpha = 0.12f),
            border = if (isSelected) BorderStroke(2.dp, color)
            else BorderStroke(1.dp, color.copy(alpha = 0.3f))
        ) {
            Column(
                modifier            = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text       = slot.label,
                    color      = if (isSelected) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurface,
                    style      = MaterialTheme.typography.titleSmall,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
                // This counts list entries, so a slot with no key shows "0 items" and three
                // entries show "3 items".
                val itemCount = cartPerMeja[slot.id]?.size ?: 0
                Text(
                    text  = "$itemCount items",
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
                )
            }
        }
    }
}
