/*
 * Wraps a PenjualanViewModel as a no-argument function whose every call runs openFindMopul on it;
 * private, so usable only in this file.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.openFindMopul

private class PanelPpobOpenFindMopul(
    private val viewModel: PenjualanViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openFindMopul()
    }
}
