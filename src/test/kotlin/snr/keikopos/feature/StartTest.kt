/*
 * Drives the whole app through its start screens with the Compose UI test harness, and checks on
 * screen text only. Each test first prepares the store through TestStore. A fresh store is
 * expected to stop at the master login, and a seeded one at the user login. Session state such as
 * the licence expiry is changed before setContent, so the first composition already sees it.
 */
package snr.keikopos.feature

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import org.koin.core.context.stopKoin
import snr.keikopos.App
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import kotlin.test.AfterTest
import kotlin.test.Test

/** The start as a new user meets it: master login on a fresh store, user login on a seeded one. */
@OptIn(ExperimentalTestApi::class)
class StartTest {
    @AfterTest
    fun stop() {
        // Clears the global Koin context after each test, so the next test starts without one left
        // over.
        stopKoin()
    }

    /**
     * Polls for up to 10 seconds until some node contains the text as a substring, and throws on
     * timeout. This lets the steps wait for screens and messages that appear asynchronously.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun freshStoreStopsAtMasterLoginAndShowsTheRefusal() = runComposeUiTest {
        // With a fresh store the first screen must be the master login, not the user login.
        TestStore.fresh()
        setContent { App() }
        waitForText("Login Master")
        onNodeWithTag("master_email").performTextInput("toko@contoh.com")
        onNodeWithTag("master_password").performTextInput("rahasia1")
        onNodeWithText("MASUK").performClick()
        // The master login is expected to end with this refusal message rather than reach the user
        // login.
        waitForText("Layanan cloud tidak tersedia")
    }

    @Test
    fun seededStoreLogsTheUserInToHome() = runComposeUiTest {
        TestStore.seeded()
        setContent { App() }
        waitForText("Login User")
        onNodeWithText("Username").performTextInput("admin")
        // A wrong password is tried first, so the test also proves that the error message appears
        // and the user stays on the login screen.
        onNodeWithText("Password").performTextInput("salah")
        onNodeWithText("LOGIN").performClick()
        waitForText("Username atau password salah")
        // Replaces the typed text instead of appending to it. Appending would give "salahadmin"
        // and fail again.
        onNodeWithText("Password").performTextReplacement("admin")
        onNodeWithText("LOGIN").performClick()
        waitForText("Notifikasi Penting")
    }

    @Test
    fun expiredLicenceSendsTheUserBackToMasterLogin() = runComposeUiTest {
        TestStore.seeded()
        // An expiry date long in the past makes a correct user login lead back to the master login
        // instead of home.
        SessionManager.getInstance().muExpired = "2000-01-01"
        setContent { App() }
        waitForText("Login User")
        onNodeWithText("Username").performTextInput("admin")
        onNodeWithText("Password").performTextInput("admin")
        onNodeWithText("LOGIN").performClick()
        waitForText("Login Master")
    }
}
