/*
 * Renders the report menu cards. ReportLinkItem is one tappable card that calls its onClick
 * directly. ReportSectionComponent draws a group card that depends on the user's permissions,
 * lists its ReportItem rows, and passes the tapped row's title to onReportClick. Each ReportItem
 * carries a row's title, description, icon and enabled flag, which decide how the row looks and
 * whether it responds.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

/** One report of a section; a disabled one is shown dimmed and cannot be opened. */
data class ReportItem(
    val title: String,
    val desc: String,
    val icon: ImageVector,
    val enabled: Boolean,
)

/** A single card that opens a report or a screen directly. */
@Composable
fun ReportLinkItem(title: String, description: String, accentColor: Color, onClick: () -> Unit) {
    /**
     * The whole card is the click target. Its background is the accent colour at 12% alpha, so the
     * same colour shows as a light tint behind the bold accent title.
     */
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = accentColor.copy(alpha = 0.12f)),
    ) {
        Row(modifier = Modifier.padding(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
            // A 4 dp wide, 36 dp tall accent bar with 2 dp rounded corners marks the card's left
            // edge.
            Box(Modifier.size(4.dp, 36.dp).background(accentColor, RoundedCornerShape(2.dp)))
            Column(Modifier.padding(start = CommonUiDimens.spacingSm)) {
                Text(title, fontWeight = FontWeight.Bold, color = accentColor)
                Text(description, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * A report group: title, description and its reports. Nothing shows when the user has none of
 * the group's permissions.
 */
@Composable
fun ReportSectionComponent(
    title: String,
    description: String,
    icon: ImageVector,
    accentColor: Color,
    hasAnyPermission: Boolean,
    items: List<ReportItem>,
    onReportClick: (String) -> Unit,
) {
    // Returning before any layout means the group takes no space at all, so a caller can place
    // every section without filtering them first.
    if (!hasAnyPermission) return
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative; the title text beside it carries the meaning for
                // accessibility.
                Icon(icon, contentDescription = null, tint = accentColor)
                Column(Modifier.padding(start = CommonUiDimens.spacingSm)) {
                    Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(description, style = MaterialTheme.typography.bodySmall)
                }
            }
            // A row is tappable only when enabled; a disabled row stays visible at 40% opacity and
            // ignores taps. The callback receives the row's title, so the titles within a section
            // serve as the key the caller acts on.
            items.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (item.enabled) 1f else 0.4f)
                        .clickable(enabled = item.enabled) { onReportClick(item.title) }
                        .padding(vertical = CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(item.icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(18.dp))
                    Column(Modifier.padding(start = CommonUiDimens.spacingSm)) {
                        Text(item.title)
                        Text(item.desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
