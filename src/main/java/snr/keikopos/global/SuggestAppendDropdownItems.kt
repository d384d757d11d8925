/*
 * Renders one row of a suggestion dropdown that is bound to a text field's TextFieldValue, called
 * once per lazy-list index. A row counts as matching when its text equals the field's text, and as
 * keyboard-selected when its index equals the shared selectedIndex. Either case colours the
 * background, but only a text match makes the text bold. Clicking builds a handler from the
 * suggestion text, the change and Enter callbacks, and the shared expanded state.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

class SuggestAppendDropdownItems(
    private val items: List<String>,
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val onEnterPressed: () -> Unit,
    private val selectedIndex: MutableIntState,
    private val expanded: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        // Compares trimmed text while ignoring case, so suggestion "Tea" matches field text " tea
        // ". The selection and composition parts of the TextFieldValue play no part.
        val isSelectedDb = item.trim().equals(other = value.text.trim(), ignoreCase = true)
        // Reading intValue during composition makes this row recompose whenever the shared index
        // changes elsewhere.
        val isSelectedKeyboard = index == selectedIndex.intValue

        var modifier = Modifier.fillMaxWidth()

        // Rebuilt only when the callbacks or the suggestion text change, so one handler object
        // survives ordinary recompositions.
        val onNonRemovableItemClick = remember(
            onValueChange,
            item,
            onEnterPressed,
        ) {
            SuggestAppendDropdownItemClick(
                onValueChange,
                item,
                onEnterPressed,
                expanded,
            )
        }

        modifier = modifier.clickable(
            onClick = onNonRemovableItemClick,
        )

        val surfaceColor = if (isSelectedKeyboard || isSelectedDb) {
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
                    fontWeight = if (isSelectedDb) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }
}
