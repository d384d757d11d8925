/*
 * Saves the OCR settings locally in the session manager, then uploads them to the server through
 * an OcrClient. The result is shown both in a status state and as a toast. The base URL is only
 * sent to the server and is not stored locally. The local values stay saved even if the upload
 * fails.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl

suspend fun saveOcrSettings(screen: SettingScreen,ocrApiKeyState: MutableState<String>,ocrModelState: MutableState<String>,ocrProvidersState: MutableState<String>,ocrBaseUrlState: MutableState<String>,ocrServerMsgState: MutableState<String>,scope: CoroutineScope,toastLevelState: MutableState<ToastLevel>,snackbarHostState: SnackbarHostState,isOcrServerSavingState: MutableState<Boolean>) {
    screen.sessionManager.ocrApiKey = ocrApiKeyState.value
    screen.sessionManager.ocrModel = ocrModelState.value
    screen.sessionManager.ocrProviders = ocrProvidersState.value
    // The client code is the session email, or an empty string when none is stored.
    val client = OcrClient(
        baseUrl = BaseUrl.ROOT_URL,
        clientCode = screen.sessionManager.muEmail ?: ""
    )
    // The inner catch reports any exception, while the outer finally clears the saving flag even
    // if showing the toast throws.
    try {
        try {
            val ok = client.saveConfigToServer(
                apiKey = ocrApiKeyState.value,
                model = ocrModelState.value,
                providers = ocrProvidersState.value,
                baseUrl = ocrBaseUrlState.value,
            )
            // The client is closed on both the success path and the exception path before the
            // message is set.
            client.close()
            // A false return counts as a failure and is shown at Danger level, while true is shown
            // at Success level.
            ocrServerMsgState.value = if (ok) "Config OCR disimpan ke server. Device lain di tenant ini bisa pakai." else "Gagal menyimpan ke server. Periksa koneksi."
            SettingScreen.showToast(scope, toastLevelState, snackbarHostState, ocrServerMsgState.value,
                if (ok) ToastLevel.Success else ToastLevel.Danger)
        } catch (e: Exception) {
            client.close()
            ocrServerMsgState.value = "Gagal: ${e.message}"
            SettingScreen.showToast(scope, toastLevelState, snackbarHostState, ocrServerMsgState.value, ToastLevel.Danger)
        }
    } finally {
        isOcrServerSavingState.value = false
    }
}
