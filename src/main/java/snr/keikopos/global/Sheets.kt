/*
 * Wraps the two modal containers behind a visible flag, so callers pass a Boolean instead of
 * composing the container conditionally. CommonResponsiveSheet chooses a sized Dialog on wide
 * screens and a ModalBottomSheet otherwise. CommonManagedModalBottomSheet always uses the bottom
 * sheet. Both default to a sheet state that skips the half-expanded stop. Both return early while
 * hidden, so their content leaves composition and any state remembered inside it is lost each time
 * the sheet hides.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A sheet that is a centred dialog on wide screens ([widthFraction] of the window width, at most
 * 90% of its height) and a modal bottom sheet on narrow ones. Nothing shows while [visible] is
 * false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonResponsiveSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    isWideScreen: Boolean = AppState.isWideScreenState().value,
    widthFraction: Float = 0.5f,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!visible) return
    if (isWideScreen) {
        // The window height in pixels is converted to dp and scaled by 0.9. A window 1000 dp tall
        // caps the dialog at 900 dp.
        val maxHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() } * 0.9f
        // usePlatformDefaultWidth = false lets the Surface below set the dialog width, instead of
        // the platform's fixed dialog width.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(
                modifier = Modifier.fillMaxWidth(widthFraction.coerceIn(0.1f, 1f)).heightIn(max = maxHeight.coerceAtLeast(200.dp)),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 6.dp,
            ) {
                Column(content = content)
            }
        }
    } else {
        // Only this branch uses sheetState. On wide screens the state is passed in but ignored.
        ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, content = content)
    }
}

/**
 * Modal bottom sheet shown while [visible]; [isFullScreen] makes it take the whole height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonManagedModalBottomSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    isFullScreen: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!visible) return
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        modifier = if (isFullScreen) Modifier.fillMaxHeight() else Modifier,
        content = content,
    )
}
