/*
 * Shows one journal check issue as a compact block: a header row with transaction number and date,
 * then the transaction type, a one-line description, and a problem message. The isBalanceIssue
 * flag picks both the message prefix and its colour, marking a balance issue or an invalid account
 * issue. The class implements the composable function type, so an instance works as content.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import snr.keikopos.global.CommonUiDimens
import snr.keikopos.shared.repository.JurnalChecker
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.secondary

class CekJurnalIssueContent(
    private val issue: JurnalChecker.JurnalIssue,
    private val isBalanceIssue: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // SpaceBetween across the full width puts the number at the left edge and the date at
            // the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = issue.noTrx, fontSize = 12 .sp, fontWeight = FontWeight.Bold)
                Text(text = issue.tanggal, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            Text(text = issue.jenisTrx, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            // maxLines = 1 keeps a long description from wrapping past one line.
            Text(text = issue.keterangan, fontSize = 11.sp, maxLines = 1)
            Spacer(Modifier.height(CommonUiDimens.spacingXs))

            // With detail "X", a balance issue reads "Tidak Balance: X", and anything else reads
            // "Akun Invalid: X".
            val problemText = if (isBalanceIssue)
                "Tidak Balance: ${issue.detail}"
            else
                "Akun Invalid: ${issue.detail}"

            // The colour follows the same flag as the prefix: secondary for balance issues and
            // errorSoft for invalid accounts.
            Text(
                text = problemText,
                color = if (isBalanceIssue) secondary else errorSoft,
                fontSize = 11.sp
            )
        }
    }
}
