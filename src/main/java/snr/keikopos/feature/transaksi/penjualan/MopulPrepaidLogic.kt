package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.v_BarangModel

/**
 * Add pre-paid (Mopul) data to cart
 */
fun PenjualanViewModel.addPrepaidToCart(
    finalHarga: Double,
    barang: v_BarangModel,
    vBrg: v_BarangModel,
) {
    // One unit at finalHarga, with a missing unit becoming an empty string. addItemToCart reads
    // these fields, so they are written first.
    state = state.copy(
        qty = "1",
        harga = formatInputNumber(finalHarga),
        satuan = barang.satuan ?: "",
        v_brg = vBrg,
    )
    addItemToCart()
}
