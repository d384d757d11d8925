/*
 * Shows the cart panel inside a surface card, with a title followed by either an empty-state
 * message or a lazily scrolled list of rows. Each row gets edit and remove callbacks. When onBatch
 * is supplied, it also gets a batch button. All of these callbacks are bound to the item's
 * position in cartItems, not to where it appears on screen.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.JualDetailModel

/**
 * Panel keranjang: daftar item dengan aksi edit, hapus, dan (opsional) atur batch.
 *
 * Item ditampilkan **terbaru di atas**: urutan dibalik dengan `withIndex().reversed()`.
 * Index asli tetap dibawa supaya `onRemove(idx)`, `onEdit(idx)` dan `onBatch(idx)` benar
 * (idx = posisi di `cartItems`).
 */
@Composable
fun CartList(
    cartItems: List<JualDetailModel>,
    onRemove: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    CommonSurfaceCard(
        modifier = modifier.fillMaxWidth(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingSm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Keranjang", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(CommonUiDimens.spacingXs))
            // An empty cart shows only a message, and no LazyColumn is composed.
            if (cartItems.isEmpty()) {
                Text(
                    "Belum ada item.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Urutan terbaru di atas, index asli tetap dibawa.
                val sortedItems = cartItems.withIndex().reversed()
                // weight(1f) gives the list whatever height the Column has left after the title
                // and spacer.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                ) {
                    // For example, a cart of [A, B, C] yields rows C(2), B(1), A(0). Pressing
                    // remove on the top row calls onRemove(2).
                    items(sortedItems) { (originalIndex, item) ->
                        CartItemRow(item, { onEdit(originalIndex) }, { onRemove(originalIndex) })
                        // The default null hides the batch button on every row. When it is shown,
                        // it is emitted below the row inside the same list item.
                        if (onBatch != null) {
                            // onBatch is passed as is rather than wrapped, so the remember keys in
                            // CartBatchButton stay equal while the caller's reference stays the
                            // same.
                            CartBatchButton(onBatch, originalIndex)
                        }
                    }
                }
            }
        }
    }
}
