/*
 * Returns the content of one history row as a composable lambda instead of drawing it directly, so
 * a list can hold one lambda per item and call it. The row puts the order number and a meta line
 * on the left, and the total with its payment state on the right.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatCurrency

/** Content of one history row: number, time, table/type, waiter, total and paid state. */
fun RestoOrderItemBody(item: RestoHistoryItem): @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the left column take the width the right column leaves, which keeps the
        // total against the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.noTrx, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // When noMeja is null, the meta line shows the order type in place of a table number.
            Text(
                "${item.tanggal} · ${item.noMeja?.let { "Meja $it" } ?: item.tipeOrder} · ${item.namaPelayan}",
                style = MaterialTheme.typography.labelSmall
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("Rp ${formatCurrency(item.total)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // Paid orders use the tertiary colour and unpaid ones the error colour, so both the
            // word and the colour carry the state.
            Text(
                "${item.metodeBayar} · ${if (item.isLunas) "Lunas" else "Belum Lunas"}",
                color = if (item.isLunas) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
