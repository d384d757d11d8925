/*
 * Wraps a PenjualanViewModel as a no-argument function whose every call runs openFindBarang on it;
 * private, so usable only in this file.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.openFindBarang

private class InputSectionOpenFindBarangA(
    private val viewModel: PenjualanViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openFindBarang()
    }
}
