package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.hardware.ReceiptService

// Gives the screen its sales view model, built from the repository switcher
// and session manager provided by the composition.
@Composable
fun rememberPenjualanViewModel(): PenjualanViewModel {
    val rs = LocalRepositorySwitcher.current
    val sm = LocalSessionManager.current
    // Keyed on both providers, so a new view model and ReceiptService are built only when either
    // changes, not on every recomposition.
    val model = remember(rs, sm) {
        PenjualanViewModel(
            rs,
            sm,
            ReceiptService()
        )
    }
    return model
}
