/*
 * Renders an icon button for one cart row. Its click is a ReturBeliCartBatchAction that passes the
 * row's index to onBatch.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
fun ReturBeliCartBatchButton(
    onBatch: (Int) -> Unit,
    index: Int,
) {
    CustomIconButton(
        icon = Icons.Default.Inventory,
        contentDescription = "Batch",
        tint = MaterialTheme.colorScheme.secondary,
        size = 38.dp,
        onClick = remember(onBatch, index) {
            // Keyed on onBatch and index, so recomposition keeps the same action instance until
            // either one changes, and only then builds a new action.
            ReturBeliCartBatchAction(onBatch, index)
        },
        tooltip = "Atur batch (Ctrl+B)"
    )
}

/** Membuka pilihan batch untuk baris keranjang ke-[index]. */
class ReturBeliCartBatchAction(
    private val onBatch: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onBatch(index)
    }
}
