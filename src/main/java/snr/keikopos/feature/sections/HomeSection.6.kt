package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

// A single notification entry: icon beside its title and a smaller message.
@Composable
private fun NotificationRow(item: NotificationItem, color: Color) {
    // Top alignment keeps the icon level with the title line even when the message wraps onto
    // several lines.
    Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
        // The empty content description means screen readers skip the icon; the title text carries
        // the meaning.
        Icon(item.icon, "", Modifier.size(20.dp), color)
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        Column {
            Text(item.title, style = MaterialTheme.typography.labelMedium, color = color)
            // The message shrinks to 80% of labelSmall, so a 10sp base renders at 8sp, and it
            // keeps the theme color rather than the passed one.
            Text(item.message, style = MaterialTheme.typography.labelSmall.copy(fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.8f))
        }
    }
}
