/*
 * Renders one row of a lazy list of biaya entries, chosen by index from a fixed list. The
 * constructor holds shared mutable state handles, which are passed on to the click actions rather
 * than read here. Tapping the row hands them to a BiayaItemClickAction, and the edit button hands
 * a subset to a BiayaItemEditAction. Both actions are remembered per item and wide-screen holder.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.HeaderModel

// Item content of the biaya list: code badge, name and an edit button, followed by a divider.
class BiayaListItem(
    private val items: List<BiayaModel>,
    private val isWideScreen: State<Boolean>,
    private val biayaItem: MutableState<BiayaModel>,
    private val isEdit: MutableState<Boolean>,
    private val biayaHeaders: MutableState<List<HeaderModel>>,
    private val selectedHeader: MutableState<HeaderModel?>,
    private val kodeSuffix: MutableState<String>,
    private val showListDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the list access throws IndexOutOfBoundsException.
        val item = items[index]
        // The keys are the item and the State holder itself, not its current value, so a
        // wide-screen toggle alone does not rebuild the action.
        val onItemClick = remember(item, isWideScreen) {
            BiayaItemClickAction(
                item,
                biayaItem,
                isEdit,
                biayaHeaders,
                selectedHeader,
                kodeSuffix,
                isWideScreen,
                showListDialog
            )
        }
        // Because clickable comes before padding, the 12dp vertical padding is inside the tap
        // area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onItemClick)
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weights 1 and 2 split the width left after the fixed 38dp edit button: one third
            // for the badge, two thirds for the name.
            Box(modifier = Modifier.weight(1f)) {
                BadgeBox(
                    text = item.kode,
                    color = MaterialTheme.colorScheme.secondary
                )
            }
            // A null nama shows as blank text.
            Text(
                text = item.nama ?: "",
                modifier = Modifier.weight(2f),
                fontSize = 14.sp
            )
            // Remembered with the same keys as the row action, but it is given only the item,
            // selection, edit flag, screen flag and dialog state.
            val onEditClick = remember(item, isWideScreen) {
                BiayaItemEditAction(item, biayaItem, isEdit, isWideScreen, showListDialog)
            }
            CustomIconButton(
                icon = Icons.Default.Edit,
                onClick = onEditClick,
                contentDescription = "Edit",
                tint = MaterialTheme.colorScheme.primary,
                size = 38.dp,
                padding = 4.dp,
                tooltip = "Edit biaya"
            )
        }
        // Drawn after the Row, so each item ends with a faint line at half alpha.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
