package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.RestoCartDao

/**
 * Sets the cart of [mejaId] in memory and stores it through [restoOrderUpdateCart]. The write runs
 * on the caller's scope (not a pool), so two quick updates are stored in order.
 */
fun updateCart(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    mejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    items: List<CartItem>
) {
    cartPerMeja[mejaId] = items
    scope.launch {
        try {
            restoOrderUpdateCart(restoCartDao, mejaId, items)
        } catch (e: Exception) {
            println("Error saving resto cart: ${e.message}")
        }
    }
}
