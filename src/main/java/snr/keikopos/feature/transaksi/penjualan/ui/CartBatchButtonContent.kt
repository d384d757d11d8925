/*
 * Renders a fixed-size icon button that calls onBatch with the row's cart index when clicked.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
internal fun CartBatchButton(
    onBatch: (Int) -> Unit,
    originalIndex: Int,
) {
    // The click lambda is remembered with onBatch and originalIndex as keys, so it is rebuilt only
    // when either of them changes.
    CustomIconButton(
        icon = Icons.Default.Inventory,
        onClick = remember(onBatch, originalIndex) { { onBatch(originalIndex) } },
        contentDescription = "Batch",
        tint = MaterialTheme.colorScheme.secondary,
        size = 38.dp,
        tooltip = "Atur batch / expired (Ctrl+B)",
    )
}
