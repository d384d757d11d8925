package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

/**
 * Holds the top bar help action once so it is not rebuilt on every recomposition.
 */
object `ComposableSingletons$CrossCheckScreenKt` {

    // Action slot of the CrossCheckScreen top app bar
    internal val `lambda$-1391066873`: @Composable RowScope.() -> Unit = {
        HelpButton("Cross-Check")
    }
}
