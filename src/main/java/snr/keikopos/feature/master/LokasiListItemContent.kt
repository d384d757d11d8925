/*
 * Draws one location row in a lazy list and turns a tap into an edit selection. The class keeps
 * the list and the caller's Compose state. Invoking it with an index draws that item's code badge,
 * name and edit button. A tap stores the item, turns edit mode on and closes the list dialog on
 * narrow screens.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.LokasiModel

/**
 * Only the three mutable states passed in are written, so the row affects only code that observes
 * those same instances.
 */
internal class LokasiListItemContent(
    private val items: List<LokasiModel>,
    private val isWideScreen: State<Boolean>,
    private val lokasiItem: MutableState<LokasiModel?>,
    private val isEdit: MutableState<Boolean>,
    private val showListDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
    scope: LazyItemScope,
    index: Int
) {
        // The index must be within the list's bounds, otherwise this lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Select the location for editing; on narrow screens the list dialog is closed
                    lokasiItem.value = item
                    isEdit.value = true
                    // On a wide screen the dialog state is left unchanged.
                    if (!isWideScreen.value) {
                        showListDialog.value = false
                    }
                }
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 1 and 2 split the width left after the icon button and the 8 dp gaps, giving
            // the badge one third and the name two thirds.
            Box(modifier = Modifier.weight(1f)) {
                BadgeBox(item.kode, MaterialTheme.colorScheme.secondary)
            }
            // A null name shows as empty text.
            Text(
                text = item.nama ?: "",
                modifier = Modifier.weight(2f),
                fontSize = 14.sp
            )
            // This repeats the row's click action, so tapping the icon or the row selects the item
            // the same way.
            CustomIconButton(
                icon = Icons.Default.Edit,
                onClick = {
                    lokasiItem.value = item
                    isEdit.value = true
                    if (!isWideScreen.value) {
                        showListDialog.value = false
                    }
                },
                contentDescription = "Edit",
                tint = MaterialTheme.colorScheme.primary,
                size = 38.dp,
                tooltip = "Edit"
            )
        }
        // Drawn below the row at half alpha to separate consecutive items.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}
}
