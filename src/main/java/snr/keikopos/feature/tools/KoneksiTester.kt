/*
 * Shows a simulated connection check for the chosen operation mode through toasts. The mode picks
 * the target URL: LOCAL_LAN builds one from the stored IP on port 8080, and CLOUD_VPS uses the
 * shared base URL. Any other mode yields a blank URL and ends early with an info toast.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl

suspend fun testKoneksi(
    operationMode: MutableState<String>,
    localServerIp: MutableState<String>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState
) {
    try {
        val url = when (SettingScreen.getOperationMode(operationMode)) {
            "LOCAL_LAN" -> "http://${SettingScreen.getLocalServerIp(localServerIp)}:8080"
            "CLOUD_VPS" -> BaseUrl.BASE_URL
            else -> ""
        }

        if (url.isBlank()) {
            SettingScreen.showToast(scope, toastLevel, snackbarHostState, "Mode STAND_ALONE tidak memerlukan koneksi server", ToastLevel.Info)
            return
        }

        // Only simulated; no real connection is attempted
        SettingScreen.showToast(scope, toastLevel, snackbarHostState, "Mencoba koneksi ke $url...", ToastLevel.Info)
        delay(1000) // Simulate network
        SettingScreen.showToast(scope, toastLevel, snackbarHostState, "Koneksi OK (Simulasi)", ToastLevel.Success)

    } catch (e: Exception) {
        // Cancellation during the delay is an Exception too, so it is also caught and shown here.
        SettingScreen.showToast(scope, toastLevel, snackbarHostState, "Koneksi Gagal: ${e.message}", ToastLevel.Danger)
    }
}
