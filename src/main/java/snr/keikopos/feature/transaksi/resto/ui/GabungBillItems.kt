/*
 * Renders two pieces of a bill-merge dialog: a clickable table chip and a one-line preview of a
 * cart item. The chip takes its checked state from whether the table id is in `selectedMejaIds`.
 * It does not toggle anything itself; it passes the opposite of the current state to `onChecked`,
 * and the caller updates the set. The item line shows quantity, name and the line total, which is
 * `harga × qty`.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.global.formatCurrency

/** A table chip of the merge dialog; a tap reports the new checked state. */
@Composable
fun gabungBillMejaItem(
    meja: MejaEntity,
    cartPerMeja: Map<String, List<CartItem>>,
    selectedMejaIds: Set<String>,
    onChecked: (Boolean) -> Unit
) {
    // Checked means the table id is in the caller's set. The same flag picks the colour, the fill
    // alpha and the border width below, so all three change together.
    val checked = meja.id in selectedMejaIds
    val color = if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    // When checked, the fill is the primary colour at 15% alpha with a 2.dp border. When not
    // checked, it is the plain surface colour with a 1.dp outline border.
    Surface(
        modifier = Modifier.clickable { onChecked(!checked) },
        shape = MaterialTheme.shapes.medium,
        color = if (checked) color.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(if (checked) 2.dp else 1.dp, color)
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            Text(meja.nomor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // This counts cart lines, not summed quantities. A table with 2× tea and 3× rice shows
            // "2 item". A table with no entry in the map shows "0 item".
            Text("${cartPerMeja[meja.id]?.size ?: 0} item", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** One line of the merged items preview. */
@Composable
fun gabungBillSelectedItem(item: CartItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight lets the name take the leftover width, so a long name wraps instead of
        // pushing the amount off the row.
        Text("${item.qty}x ${item.namaBarang}", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        // The line total is computed here, not stored. With qty 3 and harga 12000, the value
        // passed to `formatCurrency` is 36000.
        Text("Rp ${formatCurrency(item.harga * item.qty)}", style = MaterialTheme.typography.bodySmall)
    }
}
