/*
 * Gives each snackbar severity a fixed colour and icon and draws a Material3 Snackbar from them.
 * CustomToastSnackbar reads only the message and the action label from the SnackbarData. The level
 * is not carried by the SnackbarData, so the caller must pass it in alongside the data.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Severity of a toast (snackbar) message; sets its colour and icon. */
enum class ToastLevel(val color: Color, val icon: ImageVector) {
    /**
     * The colours are fixed ARGB values that do not follow the theme, and all four levels draw
     * their content in white.
     */
    Info(Color(0xFF1E88E5), Icons.Filled.Info),
    Success(Color(0xFF2E7D32), Icons.Filled.CheckCircle),
    Warning(Color(0xFFEF6C00), Icons.Filled.Warning),
    Danger(Color(0xFFC62828), Icons.Filled.Error),
}

/** Snackbar drawn in the colour and with the icon of [level]; the action, if any, dismisses it. */
@Composable
fun CustomToastSnackbar(data: SnackbarData, level: ToastLevel) {
    val actionLabel = data.visuals.actionLabel
    Snackbar(
        modifier = Modifier.padding(CommonUiDimens.spacingSm),
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
        containerColor = level.color,
        contentColor = Color.White,
        action = actionLabel?.let {
            {
                TextButton(onClick = { data.performAction() }) { Text(it, color = Color.White) }
            }
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The level's enum name serves as the icon's accessibility text.
            Icon(level.icon, contentDescription = level.name, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
            Text(data.visuals.message)
        }
    }
}
