/*
 * Renders one row of a lazy EDC list: the account number as a badge, the bank name, and an edit
 * button, followed by a divider. Tapping the row calls EDCItemClick and tapping the button calls
 * EDCEditClick. Both get the same item and the same five shared states, so this composable only
 * reads fields from the item and passes the states on.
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
import snr.keikopos.models.EDCModel

// ==========================================================================
// LIST ITEM CONTENT
// ==========================================================================

@Composable
fun LazyItemScope.EDCListItemContent(
    item: EDCModel,
    isWideScreenState: State<Boolean>,
    edcItemState: MutableState<EDCModel>,
    isEditState: MutableState<Boolean>,
    edcSuffixState: MutableState<String>,
    showListDialogState: MutableState<Boolean>
) {
    // Children are 8 dp apart. The weighted children share the width left after the fixed 38 dp
    // button and the gaps in a 1.2:1.5 ratio, so 270 dp left over gives 120 dp for the badge and
    // 150 dp for the bank name.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { EDCItemClick(item, edcItemState, isEditState, edcSuffixState, isWideScreenState, showListDialogState) }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Account number
        Box(modifier = Modifier.weight(1.2f), contentAlignment = Alignment.TopStart) {
            // The Box holds the badge at the start of its weighted share. The bank name below
            // falls back to an empty string when null, so its column keeps its width.
            BadgeBox(item.noAccount, MaterialTheme.colorScheme.secondary)
        }
        // Bank name
        Text(
            text = item.bank ?: "",
            modifier = Modifier.weight(1.5f),
            fontSize = 14.sp
        )

        // Action
        CustomIconButton(
            icon = Icons.Default.Edit,
            contentDescription = "Edit",
            onClick = {
                EDCEditClick(
                    item,
                    edcItemState,
                    isEditState,
                    edcSuffixState,
                    isWideScreenState,
                    showListDialogState
                )
            },
            tint = MaterialTheme.colorScheme.primary,
            size = 38.dp,
            padding = 4.dp,
            tooltip = "Edit EDC"
        )
    }
    // Drawn after the Row within the same list item, so every row, including the last, has a
    // half-transparent divider under it.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}
