/*
 * Draws a chip's label text at 12sp, in bold only when the chip is selected.
 */
package snr.keikopos.feature.shared

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class ChipLabelContent(
    private val tipeLabel: String,
    private val isSelected: Boolean
) {
    @Composable
    fun Content() {
        Text(
            text = tipeLabel,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
