/*
 * Renders one user as a row in a lazy list: the user id in a badge, the name, the level and an
 * edit button, followed by a divider. A tap on the row or on the button writes to state the caller
 * owns. It turns on edit mode and stores this user as the one to edit. On narrow screens it also
 * sets showListDialog to false.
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
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.UsersModel

@Composable
fun LazyItemScope.UserListItemContent(
    items: List<UsersModel>,
    index: Int,
    isWideScreen: State<Boolean>,
    userItem: MutableState<UsersModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>
) {
    // The caller must pass an index inside items, or this lookup throws IndexOutOfBoundsException.
    val item = items[index]

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Both widths load the user into the form in edit mode; narrow screens also close
                // the list sheet so the form shows.
                if (isWideScreen.value) {
                    isEdit.value = true
                    userItem.value = item
                } else {
                    isEdit.value = true
                    showListDialog.value = false
                    userItem.value = item
                }
            }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 1 : 1.5 : 1 split the width left after the 38dp button and the 8dp gaps. For
        // example, the name gets 1.5 / 3.5 of that width, about 43%.
        Box(modifier = Modifier.weight(1f)) {
            BadgeBox(item.userId, MaterialTheme.colorScheme.secondary)
        }
        Text(
            text = item.userName,
            modifier = Modifier.weight(1.5f),
            style = MaterialTheme.typography.bodyMedium
        )
        // A null level is shown as "-", so the column still has text in it.
        Text(
            item.level?: "-",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        // The button runs the same branch as the row click, so both ways to start editing give the
        // same state changes.
        CustomIconButton(
            icon = Icons.Default.Edit,
            onClick = {
                if (isWideScreen.value) {
                    isEdit.value = true
                    userItem.value = item
                } else {
                    isEdit.value = true
                    showListDialog.value = false
                    userItem.value = item
                }
            },
            contentDescription = "Edit",
            tint = MaterialTheme.colorScheme.primary,
            size = 38.dp,
            tooltip = "Edit"
        )
    }
    // The divider is drawn below the row, in the outline colour at half opacity.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    )
}
