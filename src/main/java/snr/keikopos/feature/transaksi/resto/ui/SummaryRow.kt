/*
 * Draws one label/amount line of a totals summary, and optionally makes both sides bold and
 * larger.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatCurrency

/** Label on the left, "Rp value" on the right; negative values keep their sign. */
@Composable
fun SummaryRow(label: String, value: Double, isBold: Boolean = false) {
    // One flag sets both the weight and the text style, so bold rows also use the `bodyLarge`
    // size.
    val weight = if (isBold) FontWeight.Bold else FontWeight.Normal
    val style = if (isBold) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, fontWeight = weight, style = style)
        // The sign is taken off before formatting and put back in front of "Rp". For -2500 the
        // text is "-Rp " followed by `formatCurrency(2500.0)`, so `formatCurrency` only ever gets
        // a non-negative value.
        Text("${if (value < 0) "-" else ""}Rp ${formatCurrency(kotlin.math.abs(value))}", fontWeight = weight, style = style)
    }
}
