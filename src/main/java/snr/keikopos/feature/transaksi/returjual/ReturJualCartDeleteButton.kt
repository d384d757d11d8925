/*
 * Draws an error-tinted icon button that removes the cart row at index through the view model when
 * clicked. The ReturJualDeleteItemAction is remembered with viewModel and index as keys, so it is
 * rebuilt only when either changes.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

@Composable
fun ReturJualCartDeleteButton(
    viewModel: ReturJualViewModel,
    index: Int,
) {
    CustomIconButton(
        icon = Icons.Default.Delete,
        onClick = remember(viewModel, index) { ReturJualDeleteItemAction(viewModel, index) },
        tint = MaterialTheme.colorScheme.error,
        size = 38.dp,
        tooltip = "Hapus item (Del)",
        contentDescription = "Hapus item",
    )
}

/** Menghapus baris keranjang ke-[index]. */
class ReturJualDeleteItemAction(
    private val viewModel: ReturJualViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // The index is fixed when the action is built, so if rows shift before a click, this
        // removes whichever row now holds that index.
        viewModel.removeItem(index)
    }
}
