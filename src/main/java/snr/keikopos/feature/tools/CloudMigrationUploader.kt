/*
 * Uploads the local database file to the cloud under the session's email and reports the outcome
 * as a toast. The uploading flag is set before the work and cleared in finally. It therefore
 * resets after success, a failed response, or a thrown exception.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.getDatabasePath
import snr.keikopos.db.readFileBytes
import snr.keikopos.global.ToastLevel

suspend fun uploadCloudMigration(
    settingScreen: SettingScreen,
    isUploading: MutableState<Boolean>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState
) {
    SettingScreen.setIsUploading(isUploading, true)
    try {
        val dbPath = getDatabasePath()
        val bytes = readFileBytes(dbPath)

        // A missing session email is sent as an empty string.
        val response = RepositoryHelper.authRepository.uploadDatabase(settingScreen.sessionManager.muEmail ?: "", bytes)

        if (response.success) {
            SettingScreen.showToast(scope, toastLevel, snackbarHostState, "Upload Berhasil: ${response.message}", ToastLevel.Success)
        } else {
            SettingScreen.showToast(scope, toastLevel, snackbarHostState, "Upload Gagal: ${response.message}", ToastLevel.Danger)
        }

    } catch (e: Exception) {
        // Exceptions from reading the file or from the upload call land here, and their message
        // may be null.
        SettingScreen.showToast(scope, toastLevel, snackbarHostState, "Error: ${e.message}", ToastLevel.Danger)
    } finally {
        SettingScreen.setIsUploading(isUploading, false)
    }
}
