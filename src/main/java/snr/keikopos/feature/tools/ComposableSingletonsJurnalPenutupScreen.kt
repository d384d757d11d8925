/*
 * Holds one shared composable lambda that shows a HelpButton for the "Jurnal Penutup" keyword
 * inside a Row.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

internal object ComposableSingletonsJurnalPenutupScreen {

    /**
     * The RowScope receiver means it can only be invoked from within a Row's content.
     */
    internal val jurnalPenutupHelpButton: @Composable RowScope.() -> Unit = {
        HelpButton(
            keyword = "Jurnal Penutup"
        )
    }
}
