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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

// Total-return block: shows the amount to pay, with the PPN breakdown when PPN applies.
@Composable
private fun ReturBeliSummaryContent(state: ReturBeliState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("TOTAL RETUR", style = MaterialTheme.typography.labelSmall, color = Color.White)
            // The headline shows totalBayar only when ppnAmount is positive; at zero or below it
            // shows grandTotal, so an unset totalBayar is never displayed.
            Text(
                if (state.ppnAmount > 0) formatCurrency(state.totalBayar) else formatCurrency(state.grandTotal),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = Color.White
            )
            if (state.ppnAmount > 0) {
                // toInt() truncates the rate, so 11.5 shows as "11%" while the amount stays exact.
                Text(
                    "Subtotal: ${formatCurrency(state.grandTotal)} + PPN ${state.ppnRate.toInt()}%: ${formatCurrency(state.ppnAmount)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(0.8f)
                )
            }
        }
    }
}

// Extension handlers for ReturBeliViewModel
private fun ReturBeliViewModel.toggleCardPaymentHandler(key: String) {
    // Only the exact key "non_tunai" turns card payment on; any other key, including an empty one,
    // turns it off.
    toggleCardPayment(key == "non_tunai")
}

/**
 * These pass the text on unchanged; no trimming or validation happens here.
 */
private fun ReturBeliViewModel.noBgChangeHandler(it: String) { onNoBGChange(it) }
private fun ReturBeliViewModel.bankBgChangeHandler(it: String) { onBankBGChange(it) }
private fun ReturBeliViewModel.tglBgChangeHandler(it: String) { onTglBGChange(it) }
private fun ReturBeliViewModel.jatuhTempoBgChangeHandler(it: String) { onJatuhTempoBGChange(it) }
private fun ReturBeliViewModel.bankChangeHandler(it: String) { onBankChange(it) }
