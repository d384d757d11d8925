package snr.keikopos.feature.transaksi.penjualan

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualHeadModel

fun PenjualanViewModel.undeleteHistory(item: JualHeadModel) {
    viewModelScope.launch {
        try {
            jualRepository.undeleteTransaction(item.noTrx)
            notify("Transaksi berhasil dipulihkan", ToastLevel.Success)
            // Reloads only when the restore succeeds; an exception skips straight to the error
            // toast.
            loadTransactions()
        } catch (e: Exception) {
            // A null exception message shows up as the text "null".
            notify("Gagal memulihkan: ${e.message}", ToastLevel.Danger)
        } finally {
            // Always clear the busy flag, whatever the outcome
            state = state.copy(isProcessingHistory = false)
        }
    }
}
