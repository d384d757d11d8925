/*
 * Checks that SettingScreen stores the terminal ID and the point conversion in its session
 * manager, and that unformatNumber turns Indonesian-formatted numbers into plain digit strings.
 * open() points keikopos.db.path at a fresh temporary file and keikopos.settings.node at a test
 * node, then resets DatabaseHelper and builds a RepositorySwitcher over the new database. close()
 * resets DatabaseHelper, clears the database path and deletes the file.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.repository.RepositorySwitcher

class SettingScreenTest {
    private lateinit var dbFile: File
    private lateinit var db: KeikoDatabase
    private lateinit var switcher: RepositorySwitcher

    @BeforeTest
    fun open() {
        dbFile = File.createTempFile("keikopos-home", ".db")
        System.setProperty("keikopos.db.path", dbFile.path)
        System.setProperty("keikopos.settings.node", "snr.keikopos.test.homesub")
        DatabaseHelper.reset()
        db = DatabaseHelper.database
        switcher = RepositorySwitcher(db)
    }

    @AfterTest
    fun close() {
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun settingScreenSavesTerminalAndPoints() = runComposeUiTest {
        // The instance is kept so that sessionManager can be read back after saving.
        val screen = SettingScreen()
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                screen.ContentWithBack(onBack = {})
            }
        }
        onNode(hasSetTextAction() and hasText("Terminal ID")).performTextReplacement("K9")
        // "1.500" uses the dot as a thousands separator and must come back as 1500.0.
        onNode(hasSetTextAction() and hasText("Konversi Poin (Rp per poin)")).performTextReplacement("1.500")
        onNodeWithText("Simpan Pengaturan").performClick()
        // Waits until terminalId reads K9 before checking pointKonversi.
        waitUntil(timeoutMillis = 15_000) { screen.sessionManager.terminalId == "K9" }
        assertEquals(1500.0, screen.sessionManager.pointKonversi)
    }

    @Test
    fun unformatNumberReadsIndonesianNumbers() {
        // unformatNumber is an extension declared inside SettingScreen, so it needs an instance in
        // scope, given here by with.
        with(SettingScreen()) {
            // The dots are thousands separators, the comma becomes the decimal point, a trailing
            // ".0" drops, the "Rp " prefix goes away, and empty input stays empty.
            assertEquals("1500", "1.500".unformatNumber())
            assertEquals("2.5", "2,5".unformatNumber())
            assertEquals("2000", "2000.0".unformatNumber())
            assertEquals("1250000", "Rp 1.250.000".unformatNumber())
            assertEquals("", "".unformatNumber())
        }
    }
}
