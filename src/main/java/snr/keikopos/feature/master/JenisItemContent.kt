/*
 * Draws one JenisModel entry, picked by index from the list given at construction, as a clickable
 * row. Both the row and its edit button get click handlers built from that entry and the shared
 * mutable states for the chosen item, edit flag and list dialog, so those states carry a tap to
 * the rest of the screen.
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


import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.BadgeBox
import snr.keikopos.models.JenisModel

// Lazy list row for one JenisModel: code badge, name and an edit button, followed by a divider.
class JenisItemContent(
    private val items: List<JenisModel>,
    private val isWideScreen: State<Boolean>,
    private val jenisItem: MutableState<JenisModel>,
    private val isEdit: MutableState<Boolean>,
    private val showListDialog: MutableState<Boolean>
){


    /**
     * The operator lets the instance be called like a composable function from a lazy list's item
     * block; the LazyItemScope argument is not used in the body.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, idx: Int) {
        // idx must lie in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
        val itm = items[idx]

        Row(
            Modifier.Companion
                .fillMaxWidth()
                .clickable(
                    onClick = remember(itm, isWideScreen) {
                        // The remember keys are the entry and the State object itself, not its
                        // Boolean value, so the handler is rebuilt only when either object
                        // changes.
                        JenisItemClick(itm, jenisItem, isEdit, isWideScreen, showListDialog)
                    }
                )
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Companion.CenterVertically
        ) {
            // Weighted children share the width left after the 38 dp button and two 8 dp gaps,
            // giving one third to the badge and two thirds to the name.
            Box(
                propagateMinConstraints = false,
                modifier = Modifier.Companion.weight(1f),
                contentAlignment = Alignment.Companion.TopStart
            ) {
                BadgeBox(itm.kode, MaterialTheme.colorScheme.secondary)
            }

            // A null nama shows as empty text.
            Text(
                itm.nama ?: "",
                modifier = Modifier.Companion.weight(2f),
                fontSize = 14.sp
            )

            CustomIconButton(
                icon = Icons.Default.Edit,
                onClick = remember(itm, isWideScreen) {
                    // The handler takes the same arguments and keys as the row handler but is
                    // remembered separately.
                    JenisEditClick(itm, jenisItem, isEdit, isWideScreen, showListDialog)
                },
                contentDescription = "Edit",
                tint = MaterialTheme.colorScheme.primary,
                size = 38.dp,
                tooltip = "Edit"
            )
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
}
