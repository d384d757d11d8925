package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.db.entities.MejaEntity

class MejaBarItemContent(
    private val meja: MejaEntity,
    private val isSelected: Boolean,
    private val statusColor: Color,
    private val itemCount: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The status text doubles as the accessibility description, so screen readers announce
            // the table's state rather than a generic icon label.
            Icon(
                Icons.Default.TableRestaurant,
                contentDescription = meja.status,
                modifier = Modifier.size(18.dp),
                tint = if (isSelected) MaterialTheme.colorScheme.onPrimary else statusColor
            )

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = meja.nomor,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
                // Selected entries use onPrimary at 70% alpha so this secondary line stays
                // readable on the primary background while ranking below the table number.
                Text(
                    text = "${meja.status} \u00b7 ${meja.kapasitas} kursi",
                    color = if (isSelected)
                        MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f)
                    else statusColor,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
                )
                // Zero or negative counts show no line at all, so an empty table renders two lines
                // instead of "0 item".
                if (itemCount > 0) {
                    Text(
                        text = "$itemCount item",
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
