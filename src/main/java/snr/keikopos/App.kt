/*
 * Builds the root composable: a remembered SessionManager, a Koin application over appModule, then
 * the theme and composition locals that hand out the session and the repository switcher. The
 * first screen is picked once, in a LaunchedEffect: LoginScreen with the stored id when the master
 * login can be skipped, else LoginMasterScreen.
 */
package snr.keikopos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import org.koin.compose.KoinApplication
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.di.appModule
import snr.keikopos.feature.LoginMasterScreen
import snr.keikopos.feature.LoginScreen
import snr.keikopos.theme.KeikoTheme

/** Theme, Koin, the session and repository locals, and the navigator starting at the right login. */
@Composable
fun App() {
    val sessionManager = remember { SessionManager.getInstance() }
    KoinApplication(application = { modules(appModule) }) {
        KeikoTheme {
            CompositionLocalProvider(
                LocalSessionManager provides sessionManager,
                LocalRepositorySwitcher provides RepositoryHelper.switcher,
            ) {
                // Stays null until the effect has chosen, so the Navigator is only built after the
                // start screen is known.
                var start by remember { mutableStateOf<Screen?>(null) }
                LaunchedEffect(Unit) {
                    // A null session id is passed on as an empty string.
                    start = if (sessionManager.canSkipMasterLogin()) LoginScreen(sessionManager.id ?: "")
                    else LoginMasterScreen()
                }
                start?.let { Navigator(it, content = ComposableSingletons.navigatorContent) }
            }
        }
    }
}
