package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.RestoCartDao

/**
 * Adds one [kode] to the cart of [mejaId]. Without a table or slot, a Take Away / Delivery order
 * opens a new slot (TA-n / DL-n) and selects it; a Dine-In order without a table adds nothing.
 * An item not yet sent to the kitchen and without a note gets its qty raised; otherwise a new line
 * is added, so what the kitchen already has stays as it was.
 */
fun addItem(
    mejaId: String,
    tipeOrderState: MutableState<String>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    selectedSlotIdState: MutableState<String>,
    nextOrderNum: MutableIntState,
    orderSlotsState: MutableState<List<OrderSlot>>,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    kode: String,
    nama: String,
    harga: Double
) {
    var targetId = mejaId
    if (targetId.isBlank()) {
        val tipe = tipeOrderState.value
        if (tipe != "TAKE_AWAY" && tipe != "DELIVERY") return
        val prefix = if (tipe == "TAKE_AWAY") "TA" else "DL"
        val num = nextOrderNum.intValue
        nextOrderNum.intValue = num + 1
        val slot = OrderSlot(id = "$prefix-$num", tipe = tipe, label = "$prefix-$num")
        orderSlotsState.value = orderSlotsState.value + slot
        selectedSlotIdState.value = slot.id
        targetId = slot.id
    }
    val current = cartPerMeja[targetId] ?: emptyList()
    val idx = current.indexOfFirst { it.kodeBarang == kode && it.sentToKitchen == 0 && it.catatan.isBlank() }
    val items = if (idx >= 0) {
        current.mapIndexed { i, it -> if (i == idx) it.copy(qty = it.qty + 1) else it }
    } else {
        current + CartItem(kodeBarang = kode, namaBarang = nama, harga = harga, qty = 1, sentToKitchen = 0)
    }
    updateCart(cartPerMeja, targetId, scope, restoCartDao, items)
}
