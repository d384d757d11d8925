package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.global.ToastLevel

class MejaNomorRequiredAction(
    private val snackbarHostState: SnackbarHostState,
    private val toastLevel: MutableState<ToastLevel>,
) {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so the Danger level is set before it
     * is shown.
     */
    suspend operator fun invoke() {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Nomor meja harus diisi")
    }
}
