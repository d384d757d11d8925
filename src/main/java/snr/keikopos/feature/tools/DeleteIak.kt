/*
 * Clears the stored IAK credentials and every upsell value in the session manager, resets the
 * matching Compose fields, and reports the outcome in a status message.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

suspend fun deleteIak(screen: SettingScreen,isIakSavingState: MutableState<Boolean>,iakPhoneState: MutableState<String>,iakApiKeyState: MutableState<String>,iakStatusMsgState: MutableState<String>) {
    // The saving flag is lowered in finally, so it resets even when clearing throws.
    isIakSavingState.value = true
    try {
        iakPhoneState.value = ""; iakApiKeyState.value = ""
        screen.sessionManager.iakPhone = null; screen.sessionManager.iakApiKey = null
        // Upsell values are blanked to empty strings, while the phone and key above are set to
        // null.
        screen.sessionManager.pulsaUpsell = ""
        screen.sessionManager.postpaidUpsell = ""
        screen.sessionManager.plnUpsell = ""
        screen.sessionManager.etollUpsell = ""
        screen.sessionManager.dataUpsell = ""
        screen.sessionManager.gameUpsell = ""
        screen.sessionManager.voucherUpsell = ""
        screen.sessionManager.pgnUpsell = ""
        screen.sessionManager.emeteraiUpsell = ""
        screen.sessionManager.otherUpsell = ""
        iakStatusMsgState.value = "IAK berhasil dihapus."
    } catch (e: Exception) { iakStatusMsgState.value = "Gagal menghapus IAK: ${e.message}"
    } finally { isIakSavingState.value = false }
}
