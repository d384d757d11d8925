/*
 * Renders one selectable row of a dropdown inside a lazy list. The caller builds an instance with
 * the row labels, their option values and the current value, then calls it once per item index.
 * The row is highlighted and bold when its option value matches the current value. Clicking the
 * row runs a handler built from the same callbacks and the shared expanded state.
 */
package snr.keikopos.global

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class ExposedDropdownItems(
    private val items: List<String>,
    private val optionValues: List<String>,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val onItemSelected: () -> Unit,
    private val expanded: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Labels and option values are paired by position. An index past the end of items throws,
        // while a missing option value only gives null.
        val item = items[index]
        val itemValue = optionValues.getOrNull(index)
        // The match ignores surrounding spaces and case, so option " ABC " selects value "abc". A
        // null option value never matches.
        val isSelected = itemValue?.trim().equals(other = value.trim(), ignoreCase = true)

        var modifier = Modifier.fillMaxWidth()

        // The click handler is kept across recompositions and rebuilt only when one of these keys
        // changes.
        val onNonRemovableItemClick = remember(
            onValueChange,
            optionValues,
            index,
            item,
            onItemSelected,
        ) {
            ExposedDropdownItemClick(
                onValueChange,
                optionValues,
                index,
                item,
                onItemSelected,
                expanded,
            )
        }

        modifier = modifier.clickable(
            onClick = onNonRemovableItemClick,
        )

        // A selected row shows the container colour here and bold text below, so both cues follow
        // the same test.
        val surfaceColor = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            Color.Transparent
        }
        Surface(
            modifier = modifier,
            color = surfaceColor,
            content = {
                Text(
                    text = item,
                    modifier = Modifier.padding(12.dp),
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }
}
