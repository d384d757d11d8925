/*
 * Wraps a PenjualanViewModel as a no-argument function whose every call runs openFindCustomer on
 * it; private, so usable only within this file.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.openFindCustomer

private class PanelLandscapeOpenFindCustomer(
    private val viewModel: PenjualanViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openFindCustomer()
    }
}
