/*
 * Shows an item's price, harga, as primary-coloured extra-bold text, formatted with
 * formatThousandSeparator.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel

class ItemPriceContent(
    private val item: v_BarangModel
) {
    @Composable
    fun Content() {
        Text(
            text = formatThousandSeparator((item.harga ?: 0.0)),
            modifier = Modifier.padding(vertical = 4.dp, horizontal = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
