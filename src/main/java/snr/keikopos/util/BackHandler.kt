package snr.keikopos.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi

/**
 * Back on desktop is the Escape key: while [enabled], Escape in this window calls [onBack]. An open
 * dialog takes Escape first; of several active handlers the one composed last wins.
 * Compose's own back handling (ui-backhandler) does the work.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Suppress("DEPRECATION")
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled = enabled, onBack = onBack)
}
