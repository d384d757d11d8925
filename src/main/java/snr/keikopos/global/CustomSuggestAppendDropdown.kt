/*
 * Provides a free-text field with inline completion and a popup list of matching suggestions. The
 * caller owns the TextFieldValue. When typing extends the text at its end, the field appends the
 * rest of the first suggestion that starts with it and selects that tail. The typed part is
 * recovered from that selection to filter the list. A remembered highlight index and open flag are
 * shared with the popup rows. Enter runs commit(), which closes the list, clears the highlight and
 * calls onValueCommitted; commit is also handed to the rows.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/** Click on a suggestion: puts it in the field with the cursor at the end, closes the list, commits. */
class SuggestAppendDropdownItemClick(
    private val onValueChange: (TextFieldValue) -> Unit,
    private val item: String,
    private val onEnterPressed: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets the text with a collapsed cursor at its end, so no appended completion stays selected,
     * then closes the list and commits.
     */
    override fun invoke() {
        onValueChange(TextFieldValue(item, TextRange(item.length)))
        expanded.value = false
        onEnterPressed()
    }
}

/**
 * Free text field that suggests from [suggestions] while typing and appends the rest of the first
 * suggestion starting with the typed text, selected so typing on replaces it. Up/Down move through
 * the list; Enter takes the highlighted suggestion (or keeps the text) and calls
 * [onValueCommitted].
 */
@Composable
fun CustomSuggestAppendDropdown(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    suggestions: List<String>,
    modifier: Modifier = Modifier,
    onValueCommitted: () -> Unit = {},
    isEnabled: Boolean = true,
) {
    val expanded = remember { mutableStateOf(false) }
    // -1 means no highlighted row. Every edit resets it, and Down from -1 moves to the first
    // match.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    var fieldWidthPx by remember { mutableStateOf(0) }
    var fieldHeightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    // The typed part is the text before an appended (selected) completion.
    val typed = if (value.selection.end == value.text.length && value.selection.start < value.selection.end) {
        // Example: text "Jakarta" with selection 3..7 (the appended "arta") gives typed "Jak".
        // With a collapsed cursor, or a selection not reaching the end, the whole text counts.
        value.text.substring(0, value.selection.start)
    } else value.text
    // Blank input lists every suggestion. Otherwise prefix matches come first, then other matches
    // that contain the text; each part keeps suggestion order, and no suggestion appears in both.
    val matches = if (typed.isBlank()) suggestions else {
        val t = typed.trim()
        suggestions.filter { it.startsWith(t, ignoreCase = true) } +
            suggestions.filter { !it.startsWith(t, ignoreCase = true) && it.contains(t, ignoreCase = true) }
    }

    fun commit() {
        expanded.value = false
        selectedIndex.intValue = -1
        onValueCommitted()
    }

    Box(modifier.onGloballyPositioned { fieldWidthPx = it.size.width; fieldHeightPx = it.size.height }) {
        OutlinedTextField(
            value = value,
            onValueChange = { newValue ->
                val grew = newValue.text.length > value.text.length && newValue.selection.collapsed &&
                    newValue.selection.end == newValue.text.length
                val completion = if (grew && newValue.text.isNotBlank()) {
                    // Only a suggestion longer than the text can complete it, so an exact match
                    // adds nothing. Deleting never completes, because grew is false, so Backspace
                    // removes the selected tail. Example: typing "k" after "Ja", with suggestion
                    // "Jakarta", gives "Jakarta" with "arta" selected.
                    suggestions.firstOrNull { it.startsWith(newValue.text, ignoreCase = true) && it.length > newValue.text.length }
                } else null
                onValueChange(
                    if (completion != null) {
                        // The typed text keeps its own casing, and only the tail is taken from the
                        // suggestion. The selection runs from the typed length to the suggestion
                        // length.
                        TextFieldValue(newValue.text + completion.substring(newValue.text.length), TextRange(newValue.text.length, completion.length))
                    } else newValue
                )
                selectedIndex.intValue = -1
                expanded.value = newValue.text.isNotEmpty()
            },
            modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionDown -> {
                        expanded.value = true
                        // Down also opens the list and stops at the last match.
                        if (matches.isNotEmpty()) selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost(matches.lastIndex)
                        true
                    }
                    Key.DirectionUp -> {
                        // Up never opens the list and stops at the first row. From -1 it lands on
                        // 0, because -2 is raised to 0.
                        if (matches.isNotEmpty()) selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                        true
                    }
                    Key.Enter, Key.NumPadEnter -> {
                        // With no highlighted row, getOrNull(-1) is null. The text is then kept
                        // and the cursor collapsed to its end, which accepts any appended
                        // completion.
                        matches.getOrNull(selectedIndex.intValue)?.let { onValueChange(TextFieldValue(it, TextRange(it.length))) }
                            ?: onValueChange(value.copy(selection = TextRange(value.text.length)))
                        commit()
                        true
                    }
                    // Escape is consumed only while the list is open; otherwise it passes on to
                    // outer key handlers.
                    Key.Escape -> if (expanded.value) { expanded.value = false; true } else false
                    else -> false
                }
            },
            enabled = isEnabled,
            singleLine = true,
            label = { Text(label) },
        )
        val width = with(density) { fieldWidthPx.toDp() }.coerceAtLeast(160.dp)
        // The popup stays hidden when nothing matches, even while expanded is true.
        DropdownPopup(
            expanded = expanded.value && isEnabled && matches.isNotEmpty(),
            anchorHeightPx = fieldHeightPx,
            width = width,
            onDismissRequest = { expanded.value = false },
        ) {
            val row = SuggestAppendDropdownItems(matches, value, onValueChange, ::commit, selectedIndex, expanded)
            LazyColumn {
                items(matches.size) { index -> row(this, index) }
            }
        }
    }
}
