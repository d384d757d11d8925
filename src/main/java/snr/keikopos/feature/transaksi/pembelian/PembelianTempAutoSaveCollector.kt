package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.flow.FlowCollector

/**
 * Terima sinyal key baru lalu simpan otomatis ke faktur Temp.
 *
 * Cart kosong: reset penanda suppress tanpa save. Suppressed: lewati tanpa
 * save. Cart berisi: simpan snapshot ke faktur Temp.
 */
private class PembelianTempAutoSaveCollector(
    private val viewModel: PembelianViewModel
) : FlowCollector<TempBeliKey> {
    override suspend fun emit(value: TempBeliKey) {
        // An empty cart clears the suppress flag, so the next non-empty cart autosaves again.
        if (viewModel.state.cartItems.isEmpty()) {
            viewModel.tempAutoSaveSuppressed = false
            return
        }
        // While suppressed, key changes are ignored until the cart empties.
        if (viewModel.tempAutoSaveSuppressed) return
        viewModel.saveTempSnapshot()
    }
}
