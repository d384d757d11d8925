/*
 * Holds two reusable composable lambdas, each a single object-level instance: a default-option
 * label and a help button keyed "BOM".
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

object ComposableSingletonsBOMScreen {
    val defaultOptionText: @Composable () -> Unit = {
        Text("\u2014 Default (ikuti SPK)")
    }

    /**
     * The RowScope receiver lets it fill Row-based action slots.
     */
    val topBarActions: @Composable (RowScope.() -> Unit) = {
        HelpButton(keyword = "BOM")
    }
}
