/*
 * Wraps a PenjualanViewModel as a one-String-argument function that passes each received kode
 * unchanged to onCustomerKodeChange; private, so usable only in this file.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.onCustomerKodeChange

private class PanelLandscapeCustomerKodeChange(
    private val viewModel: PenjualanViewModel
) : (String) -> Unit {
    override fun invoke(kode: String) {
        viewModel.onCustomerKodeChange(kode)
    }
}
