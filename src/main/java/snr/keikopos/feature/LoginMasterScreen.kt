/*
 * Collects the master email and password, checks them locally, then calls loginMaster on
 * AuthRepository off the main thread. On success it copies the account details into the
 * SessionManager singleton and replaces the whole navigation stack with LoginScreen for the
 * returned uid. On failure or an exception it shows the reason in an error banner. The form's
 * starting values come from the same session fields that a successful login writes, so the
 * remember-me choice carries over to the next visit.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.shared.repository.AuthRepository

/**
 * Tenant (master) login: the store's email and password, checked by the cloud through
 * AuthRepository. Shown at start while no company is in the local database, and after the
 * licence has expired. Links to RegisterWithOtpScreen for a new account.
 */
class LoginMasterScreen : Screen {

    // Registration puts a new one on top of the first, so each instance needs its own key.
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val authRepository = koinInject<AuthRepository>()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val sessionManager = remember { SessionManager.getInstance() }

        // A remembered master account fills the form in again.
        var email by rememberSaveable { mutableStateOf(sessionManager.muEmail ?: "") }
        // The password is prefilled only when remember-me was on, while the email is prefilled
        // whenever one was saved.
        var password by rememberSaveable {
            mutableStateOf(if (sessionManager.isRememberMeMaster) sessionManager.muPassword ?: "" else "")
        }
        var rememberMe by rememberSaveable { mutableStateOf(sessionManager.isRememberMeMaster) }
        // isBusy and statusMsg use plain remember, so unlike the three form fields they are not
        // restored by saved state.
        var isBusy by remember { mutableStateOf(false) }
        var statusMsg by remember { mutableStateOf<String?>(null) }

        // Validation runs first and sets or clears statusMsg. The request starts only when no
        // message is set and no request is running, so repeated clicks while busy do nothing.
        val submit: () -> Unit = {
            val mail = email.trim()
            statusMsg = when {
                // The trimmed email must be non-blank and contain @, e.g. toko is rejected and a@b
                // passes.
                mail.isBlank() || !mail.contains("@") -> "Email tidak valid"
                password.isBlank() -> "Password harus diisi"
                else -> null
            }
            if (statusMsg == null && !isBusy) {
                isBusy = true
                scope.launch {
                    try {
                        // The network call runs on Dispatchers.IO, and the state updates after it
                        // happen back in the composition scope.
                        val result = withContext(Dispatchers.IO) { authRepository.loginMaster(mail, password) }
                        val user = result.user
                        // Both success and a non-null user are required; a success without a user
                        // is handled as a failure and shows the message.
                        if (result.success && user != null) {
                            sessionManager.apply {
                                muEmail = mail
                                // The password is kept in the session only with remember-me, and
                                // is set to null otherwise.
                                muPassword = if (rememberMe) password else null
                                // A missing account type falls back to Small.
                                muType = user.type ?: "Small"
                                muNama = user.nama
                                muExpired = user.expired
                                muRegistered = user.registered
                                id = user.uid
                                isRememberMeMaster = rememberMe
                            }
                            // replaceAll drops this screen and any registration screens beneath
                            // it, so Back cannot return to the master login. A null uid is passed
                            // as an empty string.
                            navigator.replaceAll(LoginScreen(user.uid ?: ""))
                        } else {
                            statusMsg = "Login master gagal: ${result.message}"
                        }
                    } catch (e: Exception) {
                        // Any exception thrown by the call ends here, and its message is shown in
                        // the banner.
                        statusMsg = "Terjadi kesalahan: ${e.message}"
                    } finally {
                        // Clearing isBusy in finally re-enables the form on every path.
                        isBusy = false
                    }
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CommonSurfaceCard(
                modifier = Modifier
                    .fillMaxWidth(fraction = if (CommonUiDimens.isWideScreen()) 0.4f else 1.0f)
                    .padding(16.dp)
            ) {
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Login Master",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        text = "Masuk dengan akun master (email) toko Anda.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(8.dp))
                    // Editing either field clears the previous message.
                    CustomInput(
                        value = email,
                        onValueChange = { email = it; statusMsg = null },
                        label = "Email",
                        modifier = Modifier.fillMaxWidth().testTag("master_email"),
                        enabled = !isBusy,
                        placeholder = "email@toko.com"
                    )
                    CustomInput(
                        value = password,
                        onValueChange = { password = it; statusMsg = null },
                        label = "Password",
                        modifier = Modifier.fillMaxWidth().testTag("master_password"),
                        enabled = !isBusy,
                        isPassword = true
                    )
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it }, enabled = !isBusy)
                        Text("Ingat saya", fontSize = 13.sp)
                    }
                    statusMsg?.let { msg ->
                        CommonErrorBanner(msg, Modifier.fillMaxWidth())
                    }
                    // The button stays disabled and shows its loading state while a request runs.
                    CustomButton(text = "MASUK", onClick = submit, isLoading = isBusy, enabled = !isBusy)
                    // Registration is pushed rather than replaced, so Back from it returns to this
                    // form.
                    TextButton(onClick = { navigator.push(RegisterWithOtpScreen()) }, enabled = !isBusy) {
                        Text("Belum punya akun? Daftar dengan OTP")
                    }
                    HelpButton(keyword = "Login")
                }
            }
        }
    }
}
