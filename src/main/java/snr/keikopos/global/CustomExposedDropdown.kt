/*
 * Builds a read-only select field with a popup list, driven by mouse or keyboard. The caller owns
 * the selected value. On each composition the component recomputes the visible labels and values
 * and reports changes through onValueChange. It keeps only the open flag, the search query, the
 * measured field size and the time of the last close. Arrow keys change the value directly without
 * opening the list, while a click, Enter or Space opens it. ExposedDropdownItemClick handles a row
 * click: it reports the value, closes the list and then calls the confirmation hook.
 */
package snr.keikopos.global

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Click on a dropdown row: hands the row's value (its label when no value) up and closes the list. */
class ExposedDropdownItemClick(
    private val onValueChange: (String) -> Unit,
    private val optionValues: List<String>,
    private val index: Int,
    private val item: String,
    private val onItemSelected: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The value falls back to the label when optionValues has no entry at index. expanded is
     * cleared before onItemSelected runs, so that callback sees the list already closed.
     */
    override fun invoke() {
        onValueChange(optionValues.getOrNull(index) ?: item)
        expanded.value = false
        onItemSelected()
    }
}

/**
 * Read-only picker over [options] (shown) and [optionValues] (handed to [onValueChange]; the
 * labels themselves when not given). [value] is an option value; the field shows its label.
 *
 * Keyboard: Up/Down step through the options, Enter on the closed field calls [onDone] (or opens
 * the list when there is none), Enter on the open list closes it and calls
 * [onSelectionConfirmed], which a mouse pick calls as well. [searchable] lets the user type to
 * filter the open list. [fontSize] is in sp.
 */
@Composable
fun CustomExposedDropdown(
    value: String,
    label: String,
    options: List<String>,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    optionValues: List<String> = options,
    placeholder: String? = null,
    contentDescription: String? = null,
    fontSize: Int? = null,
    focusRequester: FocusRequester? = null,
    onSelectionConfirmed: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    isEnabled: Boolean = true,
    isRequired: Boolean = false,
    searchable: Boolean = false,
) {
    // Kept as a MutableState object rather than a delegated var, so the same state can be handed
    // to the row builder below.
    val expanded = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Pixel size of the outer Box. It sets the popup width and places the popup just below the
    // field.
    var fieldWidthPx by remember { mutableStateOf(0) }
    var fieldHeightPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val fieldFocus = focusRequester ?: remember { FocusRequester() }
    // A click on the field while the list is open first dismisses the list (outside click); this
    // keeps that same click from opening it again.
    var dismissedAt by remember { mutableStateOf(0L) }

    // Value for each label index: the optionValues entry where present, else the label itself, so
    // a shorter optionValues list still covers every option.
    val values = options.indices.map { optionValues.getOrNull(it) ?: options[it] }
    // Matching ignores case and surrounding spaces. With no match, selectedIndex is -1 and the
    // field shows value itself; for example, a value "X" found among no values is shown as "X".
    val selectedIndex = values.indexOfFirst { it.trim().equals(value.trim(), ignoreCase = true) }
    val shownText = options.getOrNull(selectedIndex) ?: value

    // Rows visible in the open list; the filter applies only while searching.
    val visible = options.indices.filter { !searchable || query.isBlank() || options[it].contains(query.trim(), ignoreCase = true) }
    val visibleItems = visible.map { options[it] }
    val visibleValues = visible.map { values[it] }

    // Every close path clears the search text and stamps dismissedAt, which the click handler
    // below reads.
    fun close() {
        expanded.value = false
        query = ""
        dismissedAt = System.currentTimeMillis()
    }

    // Steps through the visible values only. Example: with values A, B, C and value "b", Down
    // gives C. Down again stays at C and sends nothing, because next equals current. With no
    // current match, Down picks the first value and Up the last.
    fun step(delta: Int) {
        if (visibleValues.isEmpty()) return
        val current = visibleValues.indexOfFirst { it.trim().equals(value.trim(), ignoreCase = true) }
        val next = if (current < 0) (if (delta > 0) 0 else visibleValues.lastIndex) else (current + delta).coerceIn(0, visibleValues.lastIndex)
        if (next != current) onValueChange(visibleValues[next])
    }

    // Passed to the rows. It clears the query and confirms, while the click object itself reports
    // the value and closes the list.
    val onItemSelected = {
        query = ""
        onSelectionConfirmed?.invoke()
        Unit
    }

    var fieldModifier = Modifier.fillMaxWidth().focusRequester(fieldFocus)
    if (contentDescription != null) fieldModifier = fieldModifier.semantics { this.contentDescription = contentDescription }
    // A preview handler, so these keys are seen before the text field handles them; returning true
    // consumes the key. All keys pass through on key-up or while the field is disabled.
    fieldModifier = fieldModifier.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown || !isEnabled) return@onPreviewKeyEvent false
        when (event.key) {
            Key.DirectionDown -> { step(1); true }
            Key.DirectionUp -> { step(-1); true }
            // Enter on the open list only closes it and confirms. The value was already set by the
            // arrow keys, so no onValueChange happens here.
            Key.Enter, Key.NumPadEnter -> {
                if (expanded.value) {
                    close()
                    onSelectionConfirmed?.invoke()
                } else if (onDone != null) {
                    onDone()
                } else {
                    expanded.value = true
                }
                true
            }
            // Space is consumed only to open the list. Once the list is open, Space falls through
            // so it can be typed into the search query.
            Key.Spacebar -> if (!expanded.value) { expanded.value = true; true } else false
            Key.Escape -> if (expanded.value) { close(); true } else false
            else -> false
        }
    }

    val baseStyle = LocalTextStyle.current
    val textStyle = if (fontSize != null) baseStyle.copy(fontSize = fontSize.sp) else baseStyle
    val searching = searchable && expanded.value

    Box(modifier.onGloballyPositioned { fieldWidthPx = it.size.width; fieldHeightPx = it.size.height }) {
        WithTooltip(contentDescription) {
            OutlinedTextField(
                value = if (searching) query else shownText,
                onValueChange = { if (searching) query = it },
                modifier = fieldModifier,
                enabled = isEnabled,
                readOnly = !searching,
                singleLine = true,
                textStyle = textStyle,
                label = { Text(if (isRequired) "$label *" else label) },
                placeholder = placeholder?.let { { Text(if (searching) "Cari..." else it) } },
                trailingIcon = {
                    Icon(if (expanded.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown, contentDescription = null)
                },
            )
        }
        if (!searching) {
            // Covers the read-only field so a click anywhere on it opens the list.
            Box(
                Modifier.matchParentSize().padding(top = 8.dp)
                    .clickable(enabled = isEnabled) {
                        // runCatching keeps a failing focus request from stopping the click from
                        // opening or closing the list.
                        runCatching { fieldFocus.requestFocus() }
                        // A click while the list is open closes it. Otherwise the click opens the
                        // list only if more than 250 ms have passed since the last close.
                        if (expanded.value) close()
                        else if (System.currentTimeMillis() - dismissedAt > 250) expanded.value = true
                    }
            )
        }
        // Popup width follows the measured field but is never narrower than 160dp. Before the
        // first measurement the width is 0, so this floor applies.
        val width = with(density) { fieldWidthPx.toDp() }.coerceAtLeast(160.dp)
        DropdownPopup(
            expanded = expanded.value && isEnabled,
            anchorHeightPx = fieldHeightPx,
            width = width,
            onDismissRequest = { close() },
        ) {
            // Shown when options is empty or no option contains the search text.
            if (visibleItems.isEmpty()) {
                Text(
                    "Tidak ada pilihan",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // The rows get the filtered labels and values, and the LazyColumn index runs over
                // visibleItems, so row indices refer to the visible list rather than to options.
                val row = ExposedDropdownItems(visibleItems, visibleValues, value, onValueChange, onItemSelected, expanded)
                LazyColumn {
                    items(visibleItems.size) { index -> row(this, index) }
                }
            }
        }
    }
}
