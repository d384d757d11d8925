/*
 * Re-authenticates the selected user and, if that passes, wipes the session and stored app
 * settings, then reloads every bound settings field from the refreshed session. The class is
 * itself a suspend lambda that takes a CoroutineScope. It reads the chosen user and password from
 * Compose state and reports authentication problems through authErrorMessage. Reset results go to
 * a snackbar toast instead. The steps must run in order: clear the session, clear the settings,
 * then refreshLocalData, and only then read any field, so the UI shows the values left after the
 * reset.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.models.UsersModel
import snr.keikopos.shared.repository.UserRepository

/**
 * Holds every MutableState that invoke rewrites. Toasts are launched on the injected scope, not on
 * the scope passed to invoke.
 */
internal class ResetSettingsSuspendLambda(
    private val userRepository: UserRepository,
    private val screen: SettingScreen,
    private val authErrorMessage: MutableState<String?>,
    private val selectedAuthUser: MutableState<UserEntity?>,
    private val authPasswordInput: MutableState<String>,
    private val terminalId: MutableState<String>,
    private val lokasi: MutableState<String>,
    private val themeOption: MutableState<String>,
    private val printerName: MutableState<String>,
    private val barcodePrinterName: MutableState<String>,
    private val printerWidth: MutableState<String>,
    private val printerAutocut: MutableState<Boolean>,
    private val barcodePrinterWidth: MutableState<String>,
    private val manualPrice: MutableState<Boolean>,
    private val autoQty: MutableState<Boolean>,
    private val autoDisc: MutableState<Boolean>,
    private val bukaMalam: MutableState<Boolean>,
    private val pointKonversi: MutableState<String>,
    private val email: MutableState<String>,
    private val iakPhone: MutableState<String>,
    private val iakApiKey: MutableState<String>,
    private val pulsaUpsell: MutableState<String>,
    private val postpaidUpsell: MutableState<String>,
    private val plnUpsell: MutableState<String>,
    private val etollUpsell: MutableState<String>,
    private val dataUpsell: MutableState<String>,
    private val gameUpsell: MutableState<String>,
    private val voucherUpsell: MutableState<String>,
    private val pgnUpsell: MutableState<String>,
    private val emeteraiUpsell: MutableState<String>,
    private val otherUpsell: MutableState<String>,
    private val scope: CoroutineScope,
    private val toastLevel: MutableState<ToastLevel>,
    private val snackbarHostState: SnackbarHostState,
    private val showAuthDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Clears any earlier message first, so a stale error does not stay on screen during or
        // after this attempt.
        authErrorMessage.value = null

        try {
            // Authenticate user credentials; a blank user name is rejected without a lookup
            val selectedUser = selectedAuthUser.value
            // With no user selected the name becomes empty, which counts as blank, so validateUser
            // is never called and authentication fails at once.
            val userName = selectedUser?.userName ?: ""
            val authenticatedUser: UsersModel? = if (userName.isBlank()) {
                null
            } else {
                userRepository.validateUser(userName, authPasswordInput.value)
            }

            // Both a blank name and a null from validateUser end up here. The early return skips
            // the reset and leaves the dialog open so the user can retry.
            if (authenticatedUser == null) {
                authErrorMessage.value = "Autentikasi gagal: pengguna atau password salah"
                return
            }

            // User authenticated, proceed with reset
            try {
                // Clear session
                screen.sessionManager.clear()

                // Clear all app settings
                val appSettingService = AppSettingService()
                // A fresh AppSettingService is created on each run, after the session is cleared
                // and before it is refreshed.
                appSettingService.clearAll()

                // Reload session manager
                screen.sessionManager.refreshLocalData()

                // Reset UI state
                terminalId.value = screen.sessionManager.terminalId
                // Every field is read after refreshLocalData, so it gets the post-reset value
                // rather than the one on screen before.
                lokasi.value = screen.sessionManager.lokasi
                themeOption.value = screen.sessionManager.themeOption
                printerName.value = screen.sessionManager.printerName
                barcodePrinterName.value = screen.sessionManager.barcodePrinterName
                printerWidth.value = screen.sessionManager.printerWidth
                printerAutocut.value = screen.sessionManager.printerSupportAutocut
                barcodePrinterWidth.value = screen.sessionManager.barcodePrinterWidth

                manualPrice.value = screen.sessionManager.manualPrice
                autoQty.value = screen.sessionManager.autoQty
                autoDisc.value = screen.sessionManager.autoDisc
                bukaMalam.value = screen.sessionManager.bukaMalam
                // The field holds text, so the numeric value goes through formatDecimal with 2 as
                // its precision argument.
                pointKonversi.value = formatDecimal(screen.sessionManager.pointKonversi, 2)

                // A null stored email becomes an empty string, so the text field never holds null.
                // The IAK fields below follow the same rule.
                val savedEmail = screen.sessionManager.muEmail ?: ""
                email.value = savedEmail

                // IAK settings reset
                val savedIakPhone = screen.sessionManager.iakPhone ?: ""
                iakPhone.value = savedIakPhone
                val savedIakApiKey = screen.sessionManager.iakApiKey ?: ""
                iakApiKey.value = savedIakApiKey

                // Load upsell margin
                pulsaUpsell.value = screen.sessionManager.pulsaUpsell
                postpaidUpsell.value = screen.sessionManager.postpaidUpsell
                plnUpsell.value = screen.sessionManager.plnUpsell
                etollUpsell.value = screen.sessionManager.etollUpsell
                dataUpsell.value = screen.sessionManager.dataUpsell
                gameUpsell.value = screen.sessionManager.gameUpsell
                voucherUpsell.value = screen.sessionManager.voucherUpsell
                pgnUpsell.value = screen.sessionManager.pgnUpsell
                emeteraiUpsell.value = screen.sessionManager.emeteraiUpsell
                otherUpsell.value = screen.sessionManager.otherUpsell

                SettingScreen.showToast(
                    scope,
                    toastLevel,
                    snackbarHostState,
                    "Pengaturan telah di-reset dan data lokal dihapus.",
                    ToastLevel.Success
                )
            } catch (e: Exception) {
                // If a step throws partway through, the fields assigned before it keep their new
                // values. The toast shows the exception message.
                SettingScreen.showToast(
                    scope,
                    toastLevel,
                    snackbarHostState,
                    "Gagal mereset pengaturan: ${e.message}",
                    ToastLevel.Danger
                )
            }

            // Reached after either branch of the inner try, so the dialog closes whether or not
            // the reset succeeded.
            showAuthDialog.value = false

        } catch (e: Exception) {
            // Catches exceptions from the authentication step, such as one thrown by validateUser.
            // The dialog is not closed, so the message shows inside it.
            authErrorMessage.value = "Terjadi error saat autentikasi: ${e.message}"
        }
    }
}
