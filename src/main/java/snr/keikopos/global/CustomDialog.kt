/*
 * Shows a modal message or confirmation dialog whose look follows a DialogType. The type picks an
 * icon and an accent colour, and the accent tints both the header icon and the confirm button.
 * CustomDialog lays out three parts: a header row, a scrollable body holding the message and
 * optional extra content, and a right-aligned button row whose size buttonCount controls. The
 * dialog keeps no state of its own. Every button only calls back, so the caller closes the dialog
 * by no longer composing it.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Dangerous
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Kind of a [CustomDialog]; sets its icon and accent colour. */
enum class DialogType { INFO, QUESTION, WARNING, ERROR, CRITICAL }

/**
 * Maps each type to its header icon. The when is exhaustive, so adding a DialogType value fails to
 * compile until it also gets an icon here and a colour in color().
 */
private fun DialogType.icon(): ImageVector = when (this) {
    DialogType.INFO -> Icons.Filled.Info
    DialogType.QUESTION -> Icons.AutoMirrored.Filled.HelpOutline
    DialogType.WARNING -> Icons.Filled.Warning
    DialogType.ERROR -> Icons.Filled.Error
    DialogType.CRITICAL -> Icons.Filled.Dangerous
}

/**
 * Composable because it reads MaterialTheme. Only WARNING uses a fixed orange; the other types
 * follow the theme's colour scheme.
 */
@Composable
private fun DialogType.color(): Color = when (this) {
    DialogType.INFO, DialogType.QUESTION -> MaterialTheme.colorScheme.primary
    DialogType.WARNING -> Color(0xFFEF6C00)
    DialogType.ERROR, DialogType.CRITICAL -> MaterialTheme.colorScheme.error
}

/**
 * Confirmation/message dialog. Buttons, right to left: confirm ([confirmText], [onConfirm]),
 * dismiss ([dismissText], [onDismiss]) and a third ([anotherButtonTitle], [onAnotherAction]).
 * [buttonCount] shows 1, 2 or 3 of them (3 by default when [onAnotherAction] is given, else 2).
 * Clicking outside or Escape calls [onDismiss]. [content] goes below [message].
 * [widthFraction] sets the width as a share of the window.
 */
@Composable
fun CustomDialog(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String? = null,
    confirmText: String = "Ya",
    dismissText: String = "Batal",
    onAnotherAction: (() -> Unit)? = null,
    anotherButtonTitle: String = "Tutup",
    buttonCount: Int = if (onAnotherAction != null) 3 else 2,
    dialogType: DialogType = DialogType.INFO,
    widthFraction: Float? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // Resolved once and used twice: as the header icon tint and as the confirm button's container
    // colour.
    val accent = dialogType.color()
    // With a widthFraction the platform default width is switched off, so the surface can take the
    // requested share of the window instead of the platform's own dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = widthFraction == null),
    ) {
        // Example: widthFraction 0.6 makes the surface 60% of the window width. Without a fraction
        // the width stays between 280dp and 560dp.
        val sizeModifier = if (widthFraction != null) Modifier.fillMaxWidth(widthFraction) else Modifier.widthIn(min = 280.dp, max = 560.dp)
        Surface(
            modifier = sizeModifier,
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(dialogType.icon(), contentDescription = null, tint = accent, modifier = Modifier.size(26.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }
                // Capped at 480dp and scrollable, so a long message or tall content scrolls while
                // the header and buttons stay in view.
                Column(
                    Modifier.padding(top = 12.dp).heightIn(max = 480.dp).verticalScroll(rememberScrollState())
                ) {
                    if (!message.isNullOrBlank()) {
                        Text(message, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (content != null) {
                        // The 8dp gap appears only when both a non-blank message and content are
                        // present.
                        if (!message.isNullOrBlank()) Spacer(Modifier.size(8.dp))
                        content()
                    }
                }
                // spacedBy with Alignment.End packs the buttons against the right edge with 8dp
                // between them. The confirm button is emitted last, so it is rightmost.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With buttonCount 3 but no onAnotherAction, this button falls back to
                    // onDismiss and acts as a second dismiss button.
                    if (buttonCount >= 3) {
                        CustomOutlinedButton(
                            text = anotherButtonTitle,
                            onClick = onAnotherAction ?: onDismiss,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // buttonCount 1 shows only the confirm button, 2 adds dismiss, and 3 or more
                    // adds the third button.
                    if (buttonCount >= 2) {
                        CustomOutlinedButton(text = dismissText, onClick = onDismiss, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Rendered for every buttonCount, including values below 1.
                    CustomButton(text = confirmText, onClick = onConfirm, containerColor = accent)
                }
            }
        }
    }
}
