package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft

// This file holds part of the HomeSection file's top-level functions. It draws the
// notification list on the home screen. Members used here but declared elsewhere:
//   @Composable private fun HomeNotificationItemContent(item: NotificationItem, color: Color)

@Composable
private fun HomeNotificationListContent(items: List<NotificationItem>) {
    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
        Text("Notifikasi Penting", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        // An empty list shows a single placeholder line instead of an empty column, so the header
        // never stands alone.
        if (items.isEmpty()) {
            Text("Tidak ada notifikasi penting.", style = MaterialTheme.typography.bodySmall)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // Item style picks the color: "warning" is amber, "info" is primary, and any other
                // value, including an unknown or empty style, falls back to successSoft.
                items.forEach { item ->
                    val color = when (item.style) {
                        "warning" -> Color(0xFFFFA000)
                        "info" -> primary
                        else -> successSoft
                    }
                    // The surface is filled with the item's color at 10% alpha, while the same
                    // full-strength color goes to the item content, so each row keeps one hue for
                    // its background and its accent.
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(8.dp), color.copy(alpha = 0.1f)) {
                        HomeNotificationItemContent(item, color)
                    }
                }
            }
        }
    }
}
