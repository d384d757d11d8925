/*
 * Packages one item's kode, nama and harga with the current meja id, the order state holders, a
 * coroutine scope and the cart DAO into a no-argument callable, so a click handler can run addItem
 * later without building a lambda.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.RestoCartDao

private class AddItemAction(
    private val kode: String,
    private val nama: String,
    private val harga: Double,
    private val currentMejaId: String,
    private val tipeOrderState: MutableState<String>,
    private val cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    private val selectedSlotIdState: MutableState<String>,
    private val nextOrderNumState: MutableIntState,
    private val orderSlotsState: MutableState<List<OrderSlot>>,
    private val scope: CoroutineScope,
    private val restoCartDao: RestoCartDao
) : () -> Unit {
    override fun invoke() {
        // Arguments follow addItem's parameter order: the meja and state holders come first, then
        // the scope and DAO, with the item fields last.
        addItem(    currentMejaId, tipeOrderState, cartPerMeja, selectedSlotIdState, nextOrderNumState, orderSlotsState,
            scope,
            restoCartDao, kode, nama, harga)
    }
}
