/*
 * Draws a secondary-tinted icon button that calls onBatch with the cart row index when clicked.
 * The click handler is a ReturJualBatchAction remembered with onBatch and index as keys, so
 * recompositions reuse the same instance until either value changes.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
fun ReturJualCartBatchButton(
    onBatch: (Int) -> Unit,
    index: Int,
) {
    CustomIconButton(
        icon = Icons.Default.Inventory,
        onClick = remember(onBatch, index) { ReturJualBatchAction(onBatch, index) },
        tint = MaterialTheme.colorScheme.secondary,
        size = 38.dp,
        tooltip = "Atur batch (Ctrl+B)",
        contentDescription = "Batch",
    )
}

/** Membuka pilihan batch untuk baris keranjang ke-[index]. */
class ReturJualBatchAction(
    private val onBatch: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // The index captured at construction is passed, so the handler does not follow the row if
        // it later moves.
        onBatch(index)
    }
}
