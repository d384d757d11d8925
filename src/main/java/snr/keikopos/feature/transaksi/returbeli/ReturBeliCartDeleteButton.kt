/*
 * Renders a delete icon button for one cart row. Its click is a ReturBeliCartDeleteAction that
 * calls removeItem on the view model with the row's index.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
fun ReturBeliCartDeleteButton(
    viewModel: ReturBeliViewModel,
    index: Int,
) {
    CustomIconButton(
        icon = Icons.Default.Delete,
        contentDescription = "Hapus item",
        tint = MaterialTheme.colorScheme.error,
        size = 38.dp,
        onClick = remember(viewModel, index) {
            // Remembered per viewModel and index, so recomposition reuses the same action until
            // the row index or the view model changes.
            ReturBeliCartDeleteAction(viewModel, index)
        },
        tooltip = "Hapus item (Del)"
    )
}

/** Menghapus baris keranjang ke-[index]. */
class ReturBeliCartDeleteAction(
    private val viewModel: ReturBeliViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeItem(index)
    }
}
