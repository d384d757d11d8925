/*
 * Draws one entry of a scrollable history list of return transactions, with a header and an
 * optional panel of detail lines below it. The class holds the whole list, the number of the one
 * open transaction, the detail lines loaded per transaction, a wide-screen flag and three
 * callbacks. A lazy list calls invoke once per index. The header is laid out for either a wide or
 * a compact screen, and the detail panel appears only for the open entry. Taps are passed back
 * through the callbacks and nothing is changed here, so the caller must supply new values for this
 * screen to change.
 */
package snr.keikopos.feature.transaksi.returbeli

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
import androidx.compose.material3.HorizontalDivider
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
import snr.keikopos.global.formatQty
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.ReturBeliHeadModel

/**
 * The caller owns every field; all are read-only. Changes to expandedNoTrx or expandedDetails show
 * only when the caller builds a new instance. isWideScreenState is a Compose State, so changing
 * its value recomposes invoke on its own. expandedDetails is keyed by noTrx and may lack an entry
 * for the open transaction while its lines are still being loaded.
 */
internal class ReturBeliHistoryItemContent(
    private val items: List<ReturBeliHeadModel>,
    private val expandedNoTrx: String?,
    private val onExpand: (ReturBeliHeadModel) -> Unit,
    private val expandedDetails: Map<String, List<ReturBeliModel>>,
    private val isWideScreenState: State<Boolean>,
    private val onUndelete: (ReturBeliHeadModel) -> Unit,
    private val onDelete: (ReturBeliHeadModel) -> Unit,
) {
    /**
     * index must be within items, since items[index] has no bounds check. The header row sits in a
     * column, and the detail panel, when present, is stacked under it.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Only one transaction number can be open at a time. A null expandedNoTrx therefore leaves
        // every entry closed. Two entries that share a noTrx would both open together.
        val isExpanded = expandedNoTrx == item.noTrx
        // isDeleted may be null, so only an explicit true counts as deleted. Null and false both
        // give the normal look and the Delete action.
        val isDeleted = item.isDeleted == true
        Column {
            // Tapping anywhere on the header calls onExpand, just as the eye button does. The
            // caller decides whether that opens or closes the entry.
            Column(
                modifier = Modifier.fillMaxWidth().clickable { onExpand(item) }.padding(CommonUiDimens.spacingSm),
            ) {
                // The value is read while composing, so a change in screen width switches between
                // the two layouts without rebuilding the list.
                if (isWideScreenState.value) {
                    // Wide layout: header info, total and actions on a single row
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets this column take all the space left after the total and
                        // the buttons. Long supplier names then squeeze this column rather than
                        // pushing the actions off the row.
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A deleted entry shows its number in the error colour with a line
                                // through it, and also gets the DELETED badge next to it.
                                Text(
                                    text = item.noTrx,
                                    color = if (isDeleted) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                                )
                                if (isDeleted) {
                                    BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                }
                            }
                            // A missing supplier name shows as "-" so the line keeps its height.
                            Text(
                                text = item.namaSupplier ?: "-",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // A null date is passed on as an empty string. How that renders
                            // depends on formatDateTimeString.
                            Text(
                                text = formatDateTimeString(item.tanggal ?: ""),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // A null nominal is shown as zero.
                        Text(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            text = formatCurrency(item.nominal ?: 0.0),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // The eye button is always present. Exactly one of Restore or Delete
                        // follows it, chosen by the deleted flag, so a row never offers both.
                        Row {
                            // The icon shows the current state: VisibilityOff while the entry is
                            // open and Visibility while it is closed. Both call the same onExpand.
                            CustomIconButton(
                                if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                { onExpand(item) },
                                contentDescription = "Lihat",
                                tint = MaterialTheme.colorScheme.primary,
                                size = 32.dp,
                                tooltip = "Lihat",
                            )
                            // A deleted entry offers Pulihkan, which calls onUndelete, in the
                            // primary colour. A live entry offers Hapus, which calls onDelete, in
                            // the error colour.
                            if (isDeleted) {
                                CustomIconButton(
                                    Icons.Default.Restore,
                                    { onUndelete(item) },
                                    contentDescription = "Pulihkan",
                                    tint = MaterialTheme.colorScheme.primary,
                                    size = 32.dp,
                                    tooltip = "Pulihkan",
                                )
                            } else {
                                CustomIconButton(
                                    Icons.Default.Delete,
                                    { onDelete(item) },
                                    contentDescription = "Hapus",
                                    tint = MaterialTheme.colorScheme.error,
                                    size = 32.dp,
                                    tooltip = "Hapus",
                                )
                            }
                        }
                    }
                } else {
                    // Compact layout: supplier and total on top, transaction number and actions below
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // In the compact layout the supplier name is the bold heading. The
                        // transaction number moves to a smaller second line.
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Here a deleted entry only turns the supplier name the error
                                // colour. The line-through is applied to the transaction number
                                // below.
                                Text(
                                    text = item.namaSupplier ?: "-",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isDeleted) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.onSurface,
                                )
                                if (isDeleted) {
                                    BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                }
                            }
                            Text(
                                text = formatDateTimeString(item.tanggal ?: ""),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The compact total uses a smaller title style and a lighter weight than
                        // the wide layout, to fit narrow screens.
                        Text(
                            text = formatCurrency(item.nominal ?: 0.0),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // This small gap separates the heading block from the number-and-actions line.
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the number all the width the buttons leave free, which
                        // keeps the buttons at the right edge.
                        Text(
                            modifier = Modifier.weight(1f),
                            text = item.noTrx,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            textDecoration = if (isDeleted) TextDecoration.LineThrough else null,
                        )
                        // These are the same three actions with the same rules as in the wide
                        // layout.
                        Row {
                            CustomIconButton(
                                if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                { onExpand(item) },
                                contentDescription = "Lihat",
                                tint = MaterialTheme.colorScheme.primary,
                                size = 32.dp,
                                tooltip = "Lihat",
                            )
                            if (isDeleted) {
                                CustomIconButton(
                                    Icons.Default.Restore,
                                    { onUndelete(item) },
                                    contentDescription = "Pulihkan",
                                    tint = MaterialTheme.colorScheme.primary,
                                    size = 32.dp,
                                    tooltip = "Pulihkan",
                                )
                            } else {
                                CustomIconButton(
                                    Icons.Default.Delete,
                                    { onDelete(item) },
                                    contentDescription = "Hapus",
                                    tint = MaterialTheme.colorScheme.error,
                                    size = 32.dp,
                                    tooltip = "Hapus",
                                )
                            }
                        }
                    }
                }
            }
            // The panel is drawn under the header only for the open entry. Closed entries skip its
            // lookup and layout entirely.
            if (isExpanded) {
                // If there is no map entry for this number yet, the panel treats it as having no
                // lines. It shows the empty message rather than failing.
                val details = expandedDetails[item.noTrx] ?: emptyList()
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    shape = RoundedCornerShape(bottomStart = CommonUiDimens.cornerSm, bottomEnd = CommonUiDimens.cornerSm),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                ) {
                    // The panel has only rounded bottom corners, so it reads as a continuation of
                    // the header above it.
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs)) {
                        // An empty list and a missing map entry both end here and show the "Tidak
                        // ada detail" notice.
                        if (details.isEmpty()) {
                            Text(
                                modifier = Modifier.padding(16.dp),
                                text = "Tidak ada detail",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            // A divider is drawn before every line except the first. So three
                            // detail lines get two dividers, and a single line gets none.
                            details.forEachIndexed { detailIndex, detail ->
                                if (detailIndex > 0) {
                                    HorizontalDivider(
                                        modifier = Modifier.padding(
                                            horizontal = CommonUiDimens.spacingSm,
                                            vertical = CommonUiDimens.spacingXs,
                                        ),
                                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                                    )
                                }
                                // Name and quantity-times-price fill the weighted left column. The
                                // line total stays right-aligned beside them.
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd, vertical = CommonUiDimens.spacingXs),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        // A null item name shows as an empty line, not as "-" like
                                        // the supplier.
                                        Text(
                                            text = detail.namaBarang ?: "",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurface,
                                        )
                                        Text(
                                            text = buildString {
                                                // Null quantity and price each count as zero. For
                                                // example, qty 2.0 and harga 5000.0 give
                                                // formatQty(2.0), then " × ", then
                                                // formatCurrency(5000.0).
                                                append(formatQty(detail.qty ?: 0.0))
                                                append(" × ")
                                                append(formatCurrency(detail.harga ?: 0.0))
                                            },
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                    // The line total is detail.total, shown as it is and not
                                    // worked out from qty × harga. A null total shows as zero.
                                    Text(
                                        text = formatCurrency(detail.total ?: 0.0),
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
