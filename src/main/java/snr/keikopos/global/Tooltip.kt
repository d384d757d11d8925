/*
 * Wraps content in a desktop TooltipArea that shows a small, inverse-coloured label once the
 * pointer has rested on the content for 600 ms.
 */
package snr.keikopos.global

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows [text] as a hover tooltip over [content]; no tooltip when [text] is null or blank. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun WithTooltip(text: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // With no text, the content is composed bare, without a tooltip area, and the modifier is not
    // applied.
    if (text.isNullOrBlank()) {
        content()
        return
    }
    TooltipArea(
        tooltip = {
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                shadowElevation = 4.dp,
            ) {
                // bodySmall with tight padding keeps the label compact next to the pointer.
                Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
            }
        },
        modifier = modifier,
        delayMillis = 600,
        content = content,
    )
}
