package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Readable text colour on [background]. */
private fun contentOn(background: Color): Color =
    if (background.luminance() > 0.5f) Color(0xFF1C1B1F) else Color.White

private fun Modifier.described(text: String?): Modifier =
    if (text == null) this else semantics { contentDescription = text }

/**
 * Filled button with an optional leading [icon]. While [isLoading] it shows a spinner and does not
 * react. [contentDescription] is announced and shown as a hover tooltip.
 */
@Composable
fun CustomButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = Color.Unspecified,
    contentDescription: String? = null,
) {
    val fg = if (contentColor != Color.Unspecified) contentColor else contentOn(containerColor)
    WithTooltip(contentDescription) {
        Button(
            onClick = onClick,
            modifier = modifier.described(contentDescription),
            enabled = enabled && !isLoading,
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = fg),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            ButtonContent(text, icon, isLoading, fg)
        }
    }
}

/**
 * Outlined button; [color] tints text, icon and border. [containerColor] fills it (transparent by
 * default).
 */
@Composable
fun CustomOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.primary,
    containerColor: Color = Color.Transparent,
    contentDescription: String? = null,
) {
    WithTooltip(contentDescription) {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.described(contentDescription),
            enabled = enabled,
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            border = BorderStroke(1.dp, if (enabled) color else color.copy(alpha = 0.38f)),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = containerColor, contentColor = color),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        ) {
            ButtonContent(text, icon, isLoading = false, color)
        }
    }
}

@Composable
private fun ButtonContent(text: String, icon: ImageVector?, isLoading: Boolean, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = color)
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Square icon button of [size] with the icon inset by [padding] (by default the icon takes 60% of
 * the button). [tooltip] shows on hover; [contentDescription] is announced. While [isLoading] a
 * spinner replaces the icon.
 */
@Composable
fun CustomIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = Color.Unspecified,
    size: Dp = 40.dp,
    padding: Dp? = null,
    cornerRadius: Dp = 8.dp,
    containerColor: Color = Color.Transparent,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    tooltip: String? = null,
) {
    val iconColor = (if (tint != Color.Unspecified) tint else LocalContentColor.current)
        .let { if (enabled) it else it.copy(alpha = 0.38f) }
    val iconSize = padding?.let { (size - it * 2).coerceAtLeast(size / 3) } ?: (size * 0.6f)
    WithTooltip(tooltip ?: contentDescription) {
        Surface(
            onClick = onClick,
            modifier = modifier.size(size).described(contentDescription),
            enabled = enabled && !isLoading,
            shape = RoundedCornerShape(cornerRadius),
            color = containerColor,
            contentColor = iconColor,
        ) {
            Box(contentAlignment = Alignment.Center) {
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(iconSize), strokeWidth = 2.dp, color = iconColor)
                } else {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = iconColor)
                }
            }
        }
    }
}
