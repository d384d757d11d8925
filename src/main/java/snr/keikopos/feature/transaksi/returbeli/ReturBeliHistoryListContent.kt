/*
 * Renders retur beli detail lines as compact rows, each with the item name and its quantity
 * converted into the second unit on the left, and the bold line total on the right. Null quantity,
 * conversion and total fall back to defaults rather than failing. An empty list shows a loading
 * label instead of rows.
 */
package snr.keikopos.feature.transaksi.returbeli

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
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.ReturBeliModel

@Composable
private fun ReturBeliHistoryListContent(
    details: List<ReturBeliModel>
) {
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // One row per detail, in list order.
        details.forEach { d ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                val qty = d.qty ?: 0.0
                // A null conversion becomes 1.0, so the quantity shows unchanged; for example, qty
                // 24 with konversi 12 shows 2.
                val konversi = d.konversi ?: 1.0
                // The weight lets the name take the remaining width and wrap, keeping the total
                // pinned right.
                Text(
                    text = "${d.namaBarang} (${formatNumber(qty / konversi)} ${d.satuan2})",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
                // A null total is shown as formatted zero.
                Text(
                    text = formatCurrency(d.total ?: 0.0),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Placeholder while the details are not loaded yet
        if (details.isEmpty()) {
            Text(
                "Memuat detail...",
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
