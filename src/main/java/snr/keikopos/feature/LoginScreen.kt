/*
 * Checks a cashier's username and password through the user repository of the current
 * RepositorySwitcher. On success it fills SessionManager with the user's id, name, level and
 * matching access rights, records the remember-me choice, and replaces the navigation stack with
 * MainScreen. Both the session and the switcher come from composition locals, so this screen works
 * in any window that provides them.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput

/** The user (cashier) login of a tenant whose company is already in the local database. */
data class LoginScreen(val uid: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        val repositorySwitcher = LocalRepositorySwitcher.current
        val scope = rememberCoroutineScope()
        // Fields are prefilled only from remembered credentials; with remember-me off, both start
        // empty.
        val remembered = sessionManager.isRememberMeUser
        var userName by remember { mutableStateOf(if (remembered) sessionManager.rememberedUserName ?: "" else "") }
        var password by remember { mutableStateOf(if (remembered) sessionManager.rememberedPassword ?: "" else "") }
        var rememberMe by remember { mutableStateOf(remembered) }
        var error by remember { mutableStateOf<String?>(null) }
        var loading by remember { mutableStateOf(false) }

        // Blank fields stop the attempt with a message. Otherwise a coroutine validates the
        // trimmed username together with the untrimmed password.
        val login: () -> Unit = {
            if (userName.isBlank() || password.isBlank()) {
                error = "Username dan password wajib diisi"
            } else scope.launch {
                loading = true
                // A null result is treated as wrong credentials and leaves the session untouched.
                val user = repositorySwitcher.userRepository.validateUser(userName.trim(), password)
                // loading is cleared before the null check, so both outcomes re-enable the button.
                loading = false
                if (user == null) {
                    error = "Username atau password salah"
                    return@launch
                }
                sessionManager.userId = user.userId
                sessionManager.userName = user.userName
                sessionManager.level = user.level
                // The first access profile whose level equals the user's level becomes the current
                // one; if no profile matches, it is null.
                sessionManager.currentHakAkses =
                    repositorySwitcher.hakAksesRepository.getAllHakAkses().firstOrNull { it.level == user.level }
                sessionManager.isRememberMeUser = rememberMe
                // The trimmed name and the raw password are stored only with remember-me, and are
                // set to null otherwise.
                sessionManager.rememberedUserName = if (rememberMe) userName.trim() else null
                sessionManager.rememberedPassword = if (rememberMe) password else null
                // replaceAll removes the login screens, so Back cannot return to them.
                navigator.replaceAll(MainScreen())
            }
        }

        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shows the company name from the session, or KeikoPOS when no company is loaded.
                Text(
                    sessionManager.currentPerusahaan?.naPer ?: "KeikoPOS",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text("Login User", style = MaterialTheme.typography.titleMedium)
                error?.let { CommonErrorBanner(message = it) }
                CustomInput(
                    value = userName,
                    onValueChange = { userName = it; error = null },
                    label = "Username",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
                // Pressing Done on the keyboard runs the same login as the button.
                CustomInput(
                    value = password,
                    onValueChange = { password = it; error = null },
                    label = "Password",
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { login() }),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                    Text("Ingat saya")
                }
                CustomButton(
                    text = "LOGIN",
                    onClick = login,
                    modifier = Modifier.fillMaxWidth(),
                    isLoading = loading,
                )
            }
        }
    }
}
