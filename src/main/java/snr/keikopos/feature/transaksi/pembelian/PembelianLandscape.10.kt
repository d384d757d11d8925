package snr.keikopos.feature.transaksi.pembelian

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
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.KeikoTheme

// Summary figures on the left, the payable total and its breakdown on the right.
@Composable
private fun PembelianTotalRow(state: PembelianState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 0.3 and 0.7 weights split the width left after spacing between the two columns.
        Column(
            modifier = Modifier
                .padding(CommonUiDimens.spacingSm)
                .weight(0.3f),
            horizontalAlignment = Alignment.Start
        ) {
            // Subtotal is only worth showing when it differs from the grand total
            if (state.subtotalAll != state.grandTotal) {
                SummaryRow("Subtotal", formatCurrency(state.subtotalAll))
            }
            // Only a positive discount is listed, with a minus sign and in the error color.
            if (state.discountAll > 0.0) {
                SummaryRow(
                    "Total Potongan",
                    "-" + formatCurrency(state.discountAll),
                    MaterialTheme.colorScheme.error
                )
            }
        }
        Column(
            modifier = Modifier
                .padding(CommonUiDimens.spacingSm)
                .weight(0.7f),
            horizontalAlignment = Alignment.End
        ) {
            // When PPN applies the headline shows totalBayar; otherwise it shows grandTotal.
            Text(
                text = if (state.ppnAmount > 0.0) formatCurrency(state.totalBayar)
                else formatCurrency(state.grandTotal),
                color = KeikoTheme.extraColors.textDefault,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall
            )
            // Both the amount and the rate must be positive. The rate is cut to a whole number, so
            // 11.5 shows as "PPN 11%".
            val infoText = if (state.ppnAmount > 0.0 && state.ppnRate > 0.0) {
                // DPP is the grand total less discAkhir, e.g. 110,000 - 10,000 = 100,000.
                val dpp = state.beliHead.discAkhir?.let { state.grandTotal - it } ?: 0.0
                "DPP: " + formatCurrency(dpp) + " + PPN " + state.ppnRate.toInt() + "%: " +
                    formatCurrency(state.ppnAmount)
            } else {
                // Line discounts and discAkhir are added together, e.g. 5,000 + 2,000 shows
                // "Discount 7,000".
                val totalDiscount = state.beliHead.discAkhir?.let { state.discountAll + it } ?: 0.0
                "Subtotal: " + formatCurrency(state.subtotalAll) + " - Discount " + formatCurrency(totalDiscount)
            }
            Text(
                text = infoText,
                color = KeikoTheme.extraColors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
