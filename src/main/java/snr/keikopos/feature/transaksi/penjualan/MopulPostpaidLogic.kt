package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.v_BarangModel

/**
 * Add post-paid (Mopul) data to cart
 */
fun PenjualanViewModel.addPostpaidToCart(
    item: MopulPostpaidModel,
    genericBrg: v_BarangModel,
    vBrg: v_BarangModel,
) {
    // The cart line is always one unit at the item's price, with a missing price becoming 0.0 and
    // a missing unit an empty string. The state must be set before the next call reads it.
    state = state.copy(
        qty = "1",
        harga = formatInputNumber(item.price ?: 0.0),
        satuan = genericBrg.satuan ?: "",
        v_brg = vBrg,
    )
    // This reads the fields just written into state.
    addItemToCart()
}
