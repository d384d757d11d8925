/*
 * Renders one expedition entry as a card body: the name with a debt label, optional address and
 * phone lines, and a row of four icon buttons. The composable keeps no state of its own. Each
 * button only writes into MutableState holders passed in by the caller, so whatever reads those
 * holders reacts to the click. Edit writes three holders at once, and the other buttons write one
 * each.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency

/**
 * The balance comes in separately from the entity, so the debt shown depends on how the caller
 * derives it, not on any field of item. The holder parameters are shared with the caller and
 * written here, never read.
 */
@Composable
fun ExpedisiItemContent(
    item: ExpedisiEntity,
    balance: Double,
    isEdit: MutableState<Boolean>,
    editItem: MutableState<ExpedisiEntity?>,
    showFormDialog: MutableState<Boolean>,
    showBayarDialog: MutableState<ExpedisiEntity?>,
    showHistoryItem: MutableState<ExpedisiEntity?>,
    showDeleteConfirmId: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = item.nama,
                style = MaterialTheme.typography.titleSmall
            )
            // Only a strictly positive balance shows the label. For example, 0.0 or -5000.0 render
            // nothing, while 15000.0 renders "Hutang: " followed by whatever formatCurrency
            // returns for it.
            if (balance > 0) {
                Text(
                    text = "Hutang: ${formatCurrency(balance)}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The takeIf filter drops both null and blank values. An address of "   " therefore adds
        // no empty line to the card.
        item.alamat?.takeIf { !it.isBlank() }?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The phone number follows the same rule and is shown with a "Telp: " prefix.
        item.telepon?.takeIf { !it.isBlank() }?.let {
            Text(
                text = "Telp: $it",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            val btnIc = Icons.Default.Edit
            val btnIcTint = MaterialTheme.colorScheme.primary
            // The lambda is rebuilt only when item changes by equality, so the button always acts
            // on the current entity. The holders are captured but are not part of the remember
            // key.
            val onBtnClicked = remember(item) {
                {
                    // One click sets edit mode, the target entity and the form flag together, so
                    // the form can tell an edit from a new entry and knows which record to load.
                    isEdit.value = true
                    editItem.value = item
                    showFormDialog.value = true
                }
            }
            CustomIconButton(
                icon = btnIc,
                onClick = onBtnClicked,
                tint = btnIcTint,
                tooltip = "Edit",
                size = 32.dp,
                padding = 2.dp,
                contentDescription = "Edit expedisi"
            )
            val btnIc2 = Icons.Default.CheckCircle
            val btnIcTint2 = MaterialTheme.colorScheme.tertiary
            // A non-null value here carries the whole entity, not just its id, to whatever handles
            // payment.
            val onBtnClicked2 = remember(item) {
                { showBayarDialog.value = item }
            }
            CustomIconButton(
                icon = btnIc2,
                onClick = onBtnClicked2,
                tint = btnIcTint2,
                tooltip = "Bayar",
                size = 32.dp,
                padding = 2.dp,
                contentDescription = "Bayar hutang expedisi"
            )
            val btnIc3 = Icons.Default.Search
            val btnIcTint3 = MaterialTheme.colorScheme.secondary
            // The history action follows the same pattern and stores the full entity as the
            // trigger.
            val onBtnClicked3 = remember(item) {
                { showHistoryItem.value = item }
            }
            CustomIconButton(
                icon = btnIc3,
                onClick = onBtnClicked3,
                tint = btnIcTint3,
                tooltip = "History",
                size = 32.dp,
                padding = 2.dp,
                contentDescription = "Lihat history pembayaran"
            )
            val btnIc4 = Icons.Default.Delete
            val btnIcTint4 = MaterialTheme.colorScheme.error
            // Delete stores only item.id, a String, so confirmation works from the id alone and
            // not from the entity.
            val onBtnClicked4 = remember(item) {
                { showDeleteConfirmId.value = item.id }
            }
            CustomIconButton(
                icon = btnIc4,
                onClick = onBtnClicked4,
                tint = btnIcTint4,
                tooltip = "Hapus",
                size = 32.dp,
                padding = 2.dp,
                contentDescription = "Hapus expedisi"
            )
        }
    }
}
