/*
 * Draws one entry of a sales-return history list as a lazy list item. The entry has a tappable
 * header that summarises a return head (transaction number, customer, date, nominal and deleted
 * state). When that head is the expanded one, a panel listing its detail lines appears below the
 * header. The class is built once with the list, the expansion state and the callbacks, and the
 * lazy list then invokes it per index. It switches between a single wide row and a stacked compact
 * form according to isWideScreenDelegate. Nothing here changes state itself: expand, delete and
 * restore go out through the callbacks, so the caller must update expandedNoTrx and
 * expandedDetails before the panel changes.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.global.formatNumber
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth

/**
 * Holds everything one item needs. Because expandedNoTrx is a single value, at most one entry is
 * expanded at a time, and null expands none. expandedDetails is keyed by the same noTrx that the
 * expansion check compares, so details stored under any other key are never shown.
 */
class ReturJualHistoryListItemContent(
    private val items: List<ReturJualHeadModel>,
    private val expandedNoTrx: String?,
    private val onExpand: (ReturJualHeadModel) -> Unit,
    private val expandedDetails: Map<String, List<ReturJualModel>>,
    private val isWideScreenDelegate: State<Boolean>,
    private val onUndelete: (ReturJualHeadModel) -> Unit,
    private val onDelete: (ReturJualHeadModel) -> Unit
) {

    /**
     * Renders items[index] inside the lazy list's item scope. The index must lie within items, or
     * the list lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {

        val item = items[index]
        // Expansion is a plain string match. If expandedNoTrx equals this item's noTrx, the detail
        // panel below is drawn and the eye icon switches to its "off" form.
        val isExpanded = expandedNoTrx == item.noTrx
        val isDeleted = item.isDeleted

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The whole header is tappable and sends the same onExpand event as the eye button.
            // Whether a tap opens, closes or switches rows is decided by the caller, not here.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onExpand(item) }
                    .padding(CommonUiDimens.spacingSm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Reading the State's value during composition subscribes this item to it, so a
                // change in screen width recomposes the entry into the other layout.
                if (isWideScreenDelegate.value) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight gives this text column all leftover width, so the nominal and
                        // the buttons keep their natural size at the right edge.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A deleted return is marked three ways in the wide layout: error
                                // colour, strike-through on the number, and the badge beside it.
                                Text(
                                    text = item.noTrx,
                                    color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    textDecoration = if (isDeleted) TextDecoration.LineThrough else null
                                )
                                if (isDeleted) {
                                    BadgeBox(
                                        text = "DELETED",
                                        color = MaterialTheme.colorScheme.error
                                    )
                                }
                            }
                            // A missing customer name is shown as a dash rather than a blank line.
                            Text(
                                text = item.namaCustomer ?: "-",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = formatDateTimeString(item.tanggal ?: ""),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // A null nominal is formatted as 0.0, so the amount column is always
                        // present.
                        Text(
                            text = formatCurrency(item.nominal ?: 0.0),
                            modifier = Modifier.padding(horizontal = 8.dp),
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The icon shows the current state, VisibilityOff while this entry is
                            // open and Visibility otherwise. The tap goes through onExpand like
                            // the header tap.
                            CustomIconButton(
                                icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = { onExpand(item) },
                                tint = MaterialTheme.colorScheme.primary,
                                size = 32.dp,
                                contentDescription = "Lihat",
                                tooltip = "Lihat"
                            )
                            // Exactly one of the two actions is offered: a deleted head can only
                            // be restored, and a live one can only be deleted.
                            if (isDeleted) {
                                CustomIconButton(
                                    icon = Icons.Default.Restore,
                                    onClick = { onUndelete(item) },
                                    tint = MaterialTheme.colorScheme.primary,
                                    size = 32.dp,
                                    contentDescription = "Pulihkan",
                                    tooltip = "Pulihkan"
                                )
                            } else {
                                CustomIconButton(
                                    icon = Icons.Default.Delete,
                                    onClick = { onDelete(item) },
                                    tint = MaterialTheme.colorScheme.error,
                                    size = 32.dp,
                                    contentDescription = "Hapus",
                                    tooltip = "Hapus"
                                )
                            }
                        }
                    }
                } else {
                    // The compact layout stacks two rows. The first holds the customer, date and
                    // nominal, and the second holds the transaction number and the action buttons,
                    // leaving less to fit across a narrow width.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Here the customer name carries the deleted error colour. The
                                // strike-through moves to the transaction number in the second
                                // row.
                                Text(
                                    text = item.namaCustomer ?: "-",
                                    color = if (isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                if (isDeleted) {
                                    BadgeBox(
                                        text = "DELETED",
                                        color = MaterialTheme.colorScheme.error
                                    )
                                }
                            }
                            Text(
                                text = formatDateTimeString(item.tanggal ?: ""),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Text(
                            text = formatCurrency(item.nominal ?: 0.0),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                    // Gap between the summary row and the number-and-buttons row.
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight lets the number take the free width and pushes the buttons to
                        // the right end.
                        Text(
                            text = item.noTrx,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            textDecoration = if (isDeleted) TextDecoration.LineThrough else null
                        )
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Same eye toggle as in the wide layout, repeated so that both layouts
                            // offer identical actions.
                            CustomIconButton(
                                icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = { onExpand(item) },
                                tint = MaterialTheme.colorScheme.primary,
                                size = 32.dp,
                                contentDescription = "Lihat",
                                tooltip = "Lihat"
                            )
                            // Same restore-or-delete choice as in the wide layout, driven only by
                            // isDeleted.
                            if (isDeleted) {
                                CustomIconButton(
                                    icon = Icons.Default.Restore,
                                    onClick = { onUndelete(item) },
                                    tint = MaterialTheme.colorScheme.primary,
                                    size = 32.dp,
                                    contentDescription = "Pulihkan",
                                    tooltip = "Pulihkan"
                                )
                            } else {
                                CustomIconButton(
                                    icon = Icons.Default.Delete,
                                    onClick = { onDelete(item) },
                                    tint = MaterialTheme.colorScheme.error,
                                    size = 32.dp,
                                    contentDescription = "Hapus",
                                    tooltip = "Hapus"
                                )
                            }
                        }
                    }
                }
            }

            // The panel sits outside the clickable header column, so taps inside the detail lines
            // do not fire onExpand.
            if (isExpanded) {
                // Until the caller has stored details for this noTrx, the lookup falls back to an
                // empty list, and the panel then shows its "no detail" message instead of nothing.
                val details = expandedDetails[item.noTrx] ?: emptyList()
                // Only the bottom corners are rounded, so the half-transparent panel reads as a
                // continuation hanging under the header.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(
                        bottomStart = CommonUiDimens.cornerSm,
                        bottomEnd = CommonUiDimens.cornerSm
                    )
                ) {
                    // Detail lines are drawn by the private helper below, which gets only the list
                    // for this head.
                    ExpandedDetailContent(details = details)
                }
            }
        }
    }
}

// Daftar baris detail retur di bawah kepala riwayat yang dibuka.
@Composable
private fun ExpandedDetailContent(details: List<ReturJualModel>) {
    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
        // An empty list shows a single placeholder line. The loop below then draws no rows, so the
        // two never appear together.
        if (details.isEmpty()) {
            Text("Tidak ada detail", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
        }
        details.forEach { d ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                // Qty disimpan dalam satuan terkecil; tampil dalam satuan2.
                val qty = (d.qty ?: 0.0) / (d.konversi ?: 1.0)
                // Null name and unit print as empty text. For example, qty 24.0 with konversi 12.0
                // gives 2.0, which is formatted and followed by satuan2. A null konversi divides
                // by 1.0, so the stored qty is shown unchanged.
                Text("${d.namaBarang ?: ""} (${formatNumber(qty)} ${d.satuan2 ?: ""})", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // The subtotal is right-aligned in bold. A null subHarga is formatted as 0.0, so
                // every row keeps its price column.
                Text(formatCurrency(d.subHarga ?: 0.0), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
            }
        }
    }
}
