/*
 * Holds one shared composable lambda that shows a HelpButton for the "Sinkronisasi" keyword inside
 * a Row.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

internal object ComposableSingletonsForceSyncChoicesScreen {

    /**
     * As a val in an object, every caller reuses this same lambda instance.
     */
    internal val syncHelpButton: @Composable RowScope.() -> Unit = {
        HelpButton(
            keyword     = "Sinkronisasi"
        )
    }
}
