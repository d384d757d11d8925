/*
 * Draws one giro row as a callable Compose lambda. The text column shows the BG number, amount,
 * bank and dates, colored status and type badges, the source, and an optional note, with action
 * icons to its right. The component holds no state of its own. Each button only writes an id, an
 * item or flags into MutableState holders supplied by the caller, so the surrounding screen
 * decides what those writes lead to.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency

class BilyetGiroItemContent(
    private val item: BilyetGiroEntity,
    private val showCairkanConfirmId: MutableState<String?>,
    private val isEdit: MutableState<Boolean>,
    private val editItem: MutableState<BilyetGiroEntity?>,
    private val showFormDialog: MutableState<Boolean>,
    private val showDeleteConfirmId: MutableState<String?>,
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        Row(modifier = Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("BG #${item.noBG}", style = MaterialTheme.typography.titleSmall)
                    Text(
                        formatCurrency(
                            item.nilai
                        ),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                // take(10) keeps at most the first ten characters of each stored date string,
                // which drops anything after the date part. Shorter strings are shown whole.
                Text(
                    "${item.bank} | ${item.tanggal.take(10)} → ${item.jatuhTempo.take(10)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Matching is exact and case-sensitive. Any unrecognized status falls back to
                    // the neutral onSurfaceVariant color instead of failing.
                    val statusColor = when (item.status) {
                        "BEREDAR" -> MaterialTheme.colorScheme.tertiary
                        "JATUH_TEMPO" -> MaterialTheme.colorScheme.secondary
                        "CAIR" -> MaterialTheme.colorScheme.primary
                        "TOLAK" -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    // Status badge
                    Badge(containerColor = statusColor) { StatusBadgeText(item) }

                    // Every tipe other than exactly "MASUK" gets the error color, including
                    // unexpected values.
                    val tipeColor = if (item.tipe == "MASUK") MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error
                    Badge(containerColor = tipeColor) { TipeBadgeText(item) }

                    Text(item.sumber, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                val ket = item.keterangan
                // A null, empty or whitespace-only note adds no line at all, so the row stays
                // compact.
                if (!ket.isNullOrBlank()) Text(ket, style = MaterialTheme.typography.bodySmall)
            }

            // Cash-out is offered only for these two statuses. CAIR, TOLAK and unknown statuses
            // show just the edit and delete icons.
            if (item.status == "BEREDAR" || item.status == "JATUH_TEMPO") {
                // Keying remember on item keeps one lambda instance across recompositions until a
                // different item arrives. This way the captured item never goes stale, and
                // CustomIconButton is not handed a new onClick each time.
                val cairkanAction = remember(item) { {
                    showCairkanConfirmId.value = item.id
                } }
                CustomIconButton(
                    icon = Icons.Default.CheckCircle,
                    onClick = cairkanAction,
                    contentDescription = "Cairkan BG",
                    tint = MaterialTheme.colorScheme.primary,
                    size = 38.dp,
                    padding = 4.dp,
                    tooltip = "Cairkan"
                )
            }
            // One click marks the shared state for editing this row. It sets the edit flag, stores
            // this item as the one being edited, and raises the flag that shows the form dialog.
            val editAction = remember(item) { {
                isEdit.value = true
                editItem.value = item
                showFormDialog.value = true
            } }
            CustomIconButton(
                Icons.Default.Edit, onClick = editAction,
                contentDescription = "Edit BG", tint = MaterialTheme.colorScheme.primary,
                size = 38.dp, padding = 4.dp, tooltip = "Edit"
            )
            // The click only records this item's id in the shared state; nothing is removed here.
            val deleteAction = remember(item) { {
                showDeleteConfirmId.value = item.id
            } }
            CustomIconButton(
                Icons.Default.Delete, onClick = deleteAction,
                contentDescription = "Hapus BG", tint = MaterialTheme.colorScheme.error,
                size = 38.dp, padding = 4.dp, tooltip = "Hapus"
            )
        }
    }
}
