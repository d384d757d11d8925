/*
 * Builds the row renderer for a lazy list of customers. The returned lambda takes an index, looks
 * up that customer and draws one clickable row: a code badge, then name, price type, phone,
 * balance and points, then an edit button and a divider. Both the row click and the edit button
 * hand the customer and the caller's shared states (selected customer, edit flag, list dialog
 * flag) to CustomerItemClick or CustomerItemEdit.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.CustomerModel

/**
 * Returns a composable lambda instead of composing directly, so a caller can pass it as the
 * content of an indexed lazy list. The index must be within items, or items[index] throws
 * IndexOutOfBoundsException.
 */
fun CustomerListItemContent(
    items: List<CustomerModel>,
    isWideScreen: State<Boolean>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    items[index].apply {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(
                    onClick = remember(this@apply, isWideScreen) {
                        // The handler is remembered with the customer and the isWideScreen State
                        // object as keys. It is rebuilt only when one of those keys changes, not
                        // on every recomposition.
                        CustomerItemClick(
                            this@apply,
                            customerItem,
                            isEdit,
                            isWideScreen,
                            showListDialog
                        )
                    }
                )
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights 1, 2, 0.7, 1.2, 0.8 and 0.7 share the width left after the edit button and
            // the 8.dp gaps. They sum to 6.4, so the name column gets 2/6.4, about 31%.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                BadgeBox(kode, MaterialTheme.colorScheme.secondary)
            }
            Text(
                text = nama,
                modifier = Modifier.weight(2f),
                style = MaterialTheme.typography.bodyMedium
            )
            // A null price type or phone is shown as "-", so the columns stay aligned.
            Text(
                text = tipeHarga ?: "-",
                modifier = Modifier.weight(0.7f),
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = telepon ?: "-",
                modifier = Modifier.weight(1.2f),
                style = MaterialTheme.typography.bodyMedium
            )

            // A null saldo or point is formatted as 0.0. Numeric columns are end-aligned so their
            // digits line up.
            Text(
                text = formatThousandSeparator(saldo ?: 0.0),
                modifier = Modifier.weight(0.8f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End
            )
            Text(
                text = formatThousandSeparator(point ?: 0.0),
                modifier = Modifier.weight(0.7f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End
            )

            CustomIconButton(
                Icons.Default.Edit,
                remember(this@apply, isWideScreen) {
                    // Remembered with the same keys as the row click, for the same reason.
                    CustomerItemEdit(
                        item = this@apply,
                        customerItem,
                        isEdit,
                        isWideScreen,
                        showListDialog
                    )
                },
                contentDescription = "Edit",
                size = 38.dp,
                padding = 4.dp,
                tooltip = "Edit data pelanggan"
            )
        }

        // The divider is part of each item, so a line is also drawn under the last customer.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
}
