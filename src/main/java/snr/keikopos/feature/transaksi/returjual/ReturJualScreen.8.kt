package snr.keikopos.feature.transaksi.returjual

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

// Summary totals block of the return-sale screen and the handlers that forward
// payment, BG and bank input changes to the view model.

@Composable
private fun SummaryTotals(state: ReturJualState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("TOTAL RETUR", color = Color.White, style = MaterialTheme.typography.labelSmall)
            // With PPN the shown total includes the tax; otherwise it is the plain grand total.
            val amountToShow = if (state.ppnAmount > 0) state.totalBayar else state.grandTotal
            Text(
                formatCurrency(amountToShow),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold
            )
            // Uses the same ppnAmount > 0 test as the headline amount, so the breakdown appears
            // exactly when the tax-inclusive total does. With zero PPN only the grand total is
            // shown.
            if (state.ppnAmount > 0) {
                // toInt() truncates the rate, so 11.5 is shown as "11%".
                Text(
                    "Subtotal: ${formatCurrency(state.grandTotal)} + PPN ${state.ppnRate.toInt()}%: ${formatCurrency(state.ppnAmount)}",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Only the key "non_tunai" turns card payment on. Any other key, including an empty or unknown
 * one, turns it off instead of leaving it as it was.
 */
private fun onToggleCardPayment(viewModel: ReturJualViewModel): (String) -> Unit = { key -> viewModel.toggleCardPayment(key == "non_tunai") }
/**
 * These handlers pass the raw text straight to the view model without trimming or checking it.
 */
private fun onNoBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { viewModel.onNoBGChange(it) }
private fun onBankBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { viewModel.onBankBGChange(it) }
private fun onTglBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { viewModel.onTglBGChange(it) }
private fun onJatuhTempoBGChange(viewModel: ReturJualViewModel): (String) -> Unit = { viewModel.onJatuhTempoBGChange(it) }
private fun onBankChange(viewModel: ReturJualViewModel): (String) -> Unit = { viewModel.onBankChange(it) }
