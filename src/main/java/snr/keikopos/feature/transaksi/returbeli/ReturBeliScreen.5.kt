package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Cart content: an empty notice or a scrollable list of cart items.
@Composable
private fun ReturBeliCartContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBatch: ((snr.keikopos.core.model.Batch?) -> Unit) -> Unit
) {
    // An empty cart shows a centered notice, so the list is built only when at least one item
    // exists.
    if (state.cartItems.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Keranjang Kosong", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Each row receives its cart position along with the item. No key is passed, so
            // Compose tracks rows by position.
            itemsIndexed(state.cartItems) { index, item ->
                ReturBeliCartItem(index, item, onBatch, viewModel)
            }
        }
    }
}
