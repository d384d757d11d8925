/*
 * Draws one table card for a lazy list. The item-level class picks the table at a given index and
 * works out three values: whether it is the selected table, how many cart entries belong to it,
 * and which colour its status maps to. It then wraps a clickable Surface around a card-content
 * object built from those values. The card-content class lays out an icon beside a column holding
 * the table number, the status with capacity, and an item count. Selection drives colours and
 * borders: a selected card is filled with its status colour and draws its icon and text in the
 * theme's onPrimary colour.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft

class MejaBarItemContent(
    private val items: List<MejaEntity>,
    private val selectedMeja: MejaEntity?,
    private val cartPerMeja: Map<String, List<CartItem>>,
    private val onSelectMeja: (MejaEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val meja = items[index]
        // When nothing is selected, the right side is null, so no table with a non-null id is
        // highlighted.
        val isSelected = meja.id == selectedMeja?.id
        // Counts CartItem entries in the list, not any quantity inside them; a table missing from
        // the map gives 0, which hides the item line.
        val itemCount = cartPerMeja[meja.id]?.size ?: 0
        // Status strings must match exactly, case included; any other value, such as "kosong",
        // falls back to the theme outline colour.
        val statusColor =
            when (meja.status) {
                "KOSONG" -> successSoft
                "TERISI" -> errorSoft
                "RESERVASI" -> orangeMaterial
                else -> MaterialTheme.colorScheme.outline
            }
        Surface(
            modifier = Modifier.clickable { onSelectMeja(meja) },
            shape = MaterialTheme.shapes.medium,
            color = if (isSelected) statusColor else statusColor.copy(alpha = 0.12f),
            border = if (isSelected) BorderStroke(2.dp, statusColor) else BorderStroke(1.dp, statusColor.copy(alpha = 0.3f)),
            content = {
                MejaBarCardContent(
                    meja = meja,
                    isSelected = isSelected,
                    statusColor = statusColor,
                    itemCount = itemCount,
                )()
            },
        )
    }
}

class MejaBarCardContent(
    private val meja: MejaEntity,
    private val isSelected: Boolean,
    private val statusColor: Color,
    private val itemCount: Int
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The status string doubles as the icon's accessibility description.
            Icon(
                Icons.Default.TableRestaurant,
                contentDescription = meja.status,
                modifier = Modifier.size(18.dp),
                tint = if (isSelected) MaterialTheme.colorScheme.onPrimary else statusColor
            )

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = meja.nomor,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
                // For status TERISI and capacity 4, this reads "TERISI · 4 kursi".
                Text(
                    text = "${meja.status} \u00b7 ${meja.kapasitas} kursi",
                    color = if (isSelected)
                        MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
                    else statusColor,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
                )
                if (itemCount > 0) {
                    Text(
                        text = "$itemCount item",
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
