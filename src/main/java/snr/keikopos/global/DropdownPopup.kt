/*
 * Shows a non-focusable popup list directly below its anchor. It composes nothing while closed.
 * When open, it places a popup at the parent's top-left, shifted down by the anchor's height, and
 * wraps the content in a surface of the given width.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * List popup under a field [anchorHeightPx] tall, [width] wide. It does not take focus, so the
 * field keeps the keyboard (arrows, Enter, typing).
 */
@Composable
internal fun DropdownPopup(
    expanded: Boolean,
    anchorHeightPx: Int,
    width: Dp,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Returning early removes the popup from composition, so each opening starts the content
    // afresh, including its scroll position.
    if (!expanded) return
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(0, anchorHeightPx),
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = false),
    ) {
        // Height is capped at 280dp. Taller content has to scroll on its own, as the LazyColumn
        // lists passed in here do.
        Surface(
            modifier = Modifier.width(width).heightIn(max = 280.dp),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 6.dp,
            tonalElevation = 2.dp,
        ) {
            Box { content() }
        }
    }
}
