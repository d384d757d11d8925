/*
 * Draws one supplier as a full-width list row: a code badge, the name, the phone, the formatted
 * balance and an edit button, followed by a faded divider. The row's click and the edit button's
 * click each get their own handler object, built from the row's supplier and the four state
 * holders passed to the constructor. The class keeps no state of its own, so the same instance can
 * draw every index of `items`.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.SupplierModel

class SupplierItemContent(
    private val items: List<SupplierModel>,
    private val isWideScreen: State<Boolean>,
    private val supplierItem: MutableState<SupplierModel>,
    private val isEdit: MutableState<Boolean>,
    private val showListDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // `index` must lie within `items`, otherwise the lookup throws before anything is drawn.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(item, isWideScreen) {
                    SupplierItemClick(item,supplierItem, isEdit, isWideScreen, showListDialog)
                })
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 1, 2, 1.5 and 1 share the width left after the button and gaps; out of 5.5
            // parts, the name gets 2, about 36%.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                BadgeBox(text = item.kode, color = MaterialTheme.colorScheme.secondary)
            }
            // A null name shows as blank text, while a null phone below shows as "-".
            Text(
                text = item.nama ?: "",
                modifier = Modifier.weight(2f),
                fontSize = 14.sp,
            )
            Text(
                text = item.telepon ?: "-",
                modifier = Modifier.weight(1.5f),
                fontSize = 14.sp,
            )
            Text(
                text = formatThousandSeparator(item.saldo ?: 0.0),
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                textAlign = TextAlign.End
            )
            CustomIconButton(
                icon = Icons.Default.Edit,
                onClick = remember(item, isWideScreen) {
                    SupplierEditClick(item, supplierItem, isEdit, isWideScreen, showListDialog)
                },
                contentDescription = "Edit",
                tint = MaterialTheme.colorScheme.primary,
                size = 38.dp,
                tooltip = "Edit"
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }

}
