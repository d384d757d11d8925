package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.flow.FlowCollector

private class TempAutoSaveCollector(
    private val viewModel: PenjualanViewModel
) : FlowCollector<TempJualKey> {

    override suspend fun emit(value: TempJualKey) {

        // Empty cart: re-enable autosave for the next transaction
        if (viewModel.state.cartItems.isEmpty()) {
            viewModel.tempAutoSaveSuppressed = false
            return
        }

        // Autosave suppressed: skip this emission
        if (viewModel.tempAutoSaveSuppressed) return

        // Save temp snapshot
        viewModel.saveTempSnapshot()
    }
}
