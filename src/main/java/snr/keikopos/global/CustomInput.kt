/*
 * Wraps an outlined text field so a caller can pass a plain String while the field keeps its own
 * cursor and selection. A remembered TextFieldValue holds the selection. Each composition compares
 * its text with the caller's value and starts over with the cursor at the end when they differ.
 * Edits pass through an optional length cut before being stored and reported. Gaining focus can
 * select everything, and a password mode adds a show/hide toggle unless the caller supplies its
 * own trailing icon.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * The program's text field (outlined). [contentDescription] is announced and shown as a hover
 * tooltip; [fontSize] is in sp; [maxLength] cuts longer input; [selectAllOnFocus] selects the
 * whole text when the field gains focus.
 */
@Composable
fun CustomInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    contentDescription: String? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    maxLength: Int? = null,
    isPassword: Boolean = false,
    selectAllOnFocus: Boolean = false,
    fontSize: Int? = null,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Start,
    customTextColor: Color = Color.Unspecified,
    backgroundColor: Color = Color.Transparent,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onFocusChanged: ((FocusState) -> Unit)? = null,
) {
    // The field edits a TextFieldValue so the selection survives recomposition; the caller's
    // String stays the source of truth.
    var fieldValue by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Example: the caller clears value to "" while the field holds "abc" with a selection. The
    // texts differ, so the field shows "" with the cursor at 0 instead of the stale selection.
    val shown = if (fieldValue.text == value) fieldValue else TextFieldValue(value, TextRange(value.length))
    // Remembered per field and starts hidden. It only matters when isPassword is set.
    var passwordVisible by remember { mutableStateOf(false) }

    val baseStyle = LocalTextStyle.current
    // Each argument overrides the ambient style only when given. An unspecified colour keeps the
    // theme's text colour.
    val textStyle = baseStyle.copy(
        textAlign = textAlign,
        fontSize = fontSize?.sp ?: baseStyle.fontSize,
        fontWeight = fontWeight ?: baseStyle.fontWeight,
        color = if (customTextColor != Color.Unspecified) customTextColor else baseStyle.color,
    )

    var fieldModifier = modifier.background(backgroundColor)
    if (contentDescription != null) fieldModifier = fieldModifier.semantics { this.contentDescription = contentDescription }
    fieldModifier = fieldModifier.onFocusChanged { state ->
        if (state.isFocused && selectAllOnFocus) {
            // The selection is built from shown, so it covers the caller's current text even when
            // fieldValue was stale. The caller's focus callback runs after this in every case.
            fieldValue = shown.copy(selection = TextRange(0, shown.text.length))
        }
        onFocusChanged?.invoke(state)
    }

    // WithTooltip gets the same contentDescription that is set as semantics on the field.
    WithTooltip(contentDescription) {
        // The caller hears only text changes. Cursor and selection moves update fieldValue alone
        // and do not call onValueChange.
        OutlinedTextField(
            value = shown,
            onValueChange = { newValue ->
                val limited = if (maxLength != null && newValue.text.length > maxLength) {
                    // Example: with maxLength 5, a paste giving "abcdefg" stores "abcde" with the
                    // cursor at 5. The cut always moves the cursor to the end, wherever the edit
                    // happened.
                    newValue.copy(text = newValue.text.take(maxLength), selection = TextRange(maxLength))
                } else newValue
                fieldValue = limited
                if (limited.text != value) onValueChange(limited.text)
            },
            modifier = fieldModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label?.let { { Text(it) } },
            placeholder = placeholder?.let { { Text(it, style = textStyle.copy(color = Color.Unspecified)) } },
            leadingIcon = leadingIcon,
            trailingIcon = if (isPassword && trailingIcon == null) {
                {
                    // This toggle is added only when isPassword is set and no trailingIcon was
                    // given. A caller's own icon replaces it, and passwordVisible then stays
                    // false, so the text stays masked.
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        Icon(
                            if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = if (passwordVisible) "Sembunyikan" else "Tampilkan",
                        )
                    }
                }
            } else trailingIcon,
            visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines,
        )
    }
}
