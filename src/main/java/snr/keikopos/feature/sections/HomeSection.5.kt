package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.primary

// Content of the unsynced transactions section: title, sync button,
// column headers and up to five transaction rows.
@Composable
private fun HomeStandAloneTransactionsContent(
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    items: List<STAND_ALONETransaction>,
    onDelete: (String) -> Unit
) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Transaksi STAND_ALONE",
                    style = MaterialTheme.typography.titleMedium,
                    color = errorSoft
                )
                Text(
                    text = "Ada ${items.size} transaksi belum sinkron.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            CustomIconButton(
                icon = Icons.Default.Sync,
                label = "Sync Now",
                iconSize = 40.dp,
                enabled = !isSyncing,
                isLoading = isSyncing,
                contentDescription = "Sinkronisasi data sekarang",
                onClick = onSyncNow
            )
        }

        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // Table header
        Column {
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Header weights 1, 1.5 and 2 match the weights of the three cells in each row
                // below; change them together or the columns stop lining up.
                Text(
                    "id",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    "Tipe",
                    modifier = Modifier.weight(1.5f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                // End alignment matches the Arrangement.End of the status cell so the header sits
                // over the badges.
                Text(
                    "Status",
                    modifier = Modifier.weight(2f),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            HorizontalDivider()

            // Only the first five items get a row; the rest are counted in the overflow line
            // below, so a long queue never grows this section past five rows. An empty list draws
            // just the header and divider.
            items.take(5).forEach { tx ->
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Shows only the last six characters of the id; an id shorter than six is
                        // shown whole.
                        Text(tx.id.takeLast(6), style = MaterialTheme.typography.bodySmall)
                        // The retry count line appears only after at least one attempt, so fresh
                        // items keep a single-line id cell.
                        if (tx.attempts > 0) {
                            Text(
                                "Try: ${tx.attempts}",
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    Text(
                        tx.type,
                        modifier = Modifier.weight(1.5f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        modifier = Modifier.weight(2f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Badge color keys on exact status strings: "Failed" uses errorSoft,
                        // "Syncing" uses primary, and any other value falls to the amber constant.
                        BadgeBox(
                            tx.status,
                            when (tx.status) {
                                "Failed" -> errorSoft
                                "Syncing" -> primary
                                else -> Color(0xFFFFA000)
                            }
                        )
                        // Delete is offered only on rows whose status equals "Failed" exactly;
                        // other statuses, including any differently cased spelling, get no delete
                        // button.
                        if (tx.status == "Failed") {
                            CustomIconButton(
                                icon = Icons.Default.Delete,
                                label = "Delete",
                                contentColor = errorSoft,
                                modifier = Modifier.padding(start = 4.dp),
                                iconSize = 38.dp,
                                onClick = { onDelete(tx.id) },
                                contentDescription = "Delete"
                            )
                        }
                    }
                }
            }
            // Reports what take(5) dropped: with 8 items, rows show 5 and this reads "...dan 3
            // lainnya". At exactly 5 items nothing is shown.
            if (items.size > 5) {
                Text(
                    "...dan ${items.size - 5} lainnya",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}
