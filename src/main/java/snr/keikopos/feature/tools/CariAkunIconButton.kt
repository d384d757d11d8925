/*
 * Draws a small search icon button labelled and tooltipped "Cari"; its click handler is a
 * ShowCariAkunAction built around the showCariAkun state passed in by the caller.
 */
package snr.keikopos.feature.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import snr.keikopos.global.CustomIconButton

/**
 * Implements the composable function type, so an instance can be passed wherever composable
 * content is expected.
 */
class CariAkunIconButton(
    private val showCariAkun: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // remember keeps one action instance across recompositions, so onClick receives the same
        // object each time.
        CustomIconButton(
            icon = Icons.Default.Search,
            onClick = remember { ShowCariAkunAction(showCariAkun) },
            contentDescription = "Cari",
            size = 18.dp,
            padding = 2.dp,
            tooltip = "Cari",
        )
    }
}
