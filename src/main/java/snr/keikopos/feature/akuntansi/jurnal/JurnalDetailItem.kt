/*
 * Draws one journal detail row of a lazy list, picked by index, and adds that row's debit and
 * credit to two running totals held in Ref.DoubleRef boxes that the caller also holds. Each call
 * reads the entry, adds to both totals, then lays out the account code and name, the debit, the
 * credit and the description across the row's width.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.successSoft

class JurnalDetailItem(
    private val items: List<JurnalDetailEntity>,
    private val totalDebet: Ref.DoubleRef,
    private val totalKredit: Ref.DoubleRef
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws.
        val detail = items[index]
        // Running totals are accumulated while each row is rendered
        totalDebet.element += detail.debet
        totalKredit.element += detail.kredit

        // The weights 0.3, 0.25, 0.25 and 0.2 add up to 1, so with 300dp left after padding the
        // columns get 90, 75, 75 and 60dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = CommonUiDimens.spacingSm,
                    vertical = 3.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(0.3f)) {
                Text(detail.kodeAkun, fontSize = 11.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                Text(detail.namaAkun, fontSize = 10.sp, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A debit of zero or less shows as blank, so a line shows an amount only on the side
            // it posts to: debet 150000 with kredit 0 fills just this column.
            Text(
                if (detail.debet > 0) formatThousandSeparator(detail.debet) else "",
                modifier = Modifier.weight(0.25f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
            Text(
                if (detail.kredit > 0) formatThousandSeparator(detail.kredit) else "",
                modifier = Modifier.weight(0.25f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
                color = successSoft
            )
            // Long descriptions are cut to one line with an ellipsis, the same as long account
            // names.
            Text(detail.keterangan, modifier = Modifier.weight(0.2f), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
