/*
 * Shows a dialog that keeps the typed code in local state and moves keyboard focus to its text
 * field as soon as it opens. One submit lambda serves the hardware Enter keys, the on-screen Done
 * action and the OK button, so all three behave the same. Escape, Batal and a tap outside the
 * dialog all call onDismiss. After a submit the dialog neither closes nor clears its field, so the
 * caller decides whether to dismiss it once onResult returns.
 */
package snr.keikopos.feature.tools.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp

/**
 * Barcode entry without a camera: a keyboard-wedge scanner (or the user) types the code into the
 * field and Enter hands the trimmed text to onResult. A blank code is not sent.
 */
@Composable
fun ScannerDialog(
    onDismiss: () -> Unit,
    onResult: (String) -> Unit
) {
    // Kept across recompositions, so the typed code stays while the dialog is shown.
    var code by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Trims before the check, so "  ab12 " sends "ab12" and "   " sends nothing.
    val submit = {
        val text = code.trim()
        if (text.isNotEmpty()) onResult(text)
    }

    // Runs once when the dialog first appears, so scanner input lands in the field without a tap.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // The OK button is disabled while the code is blank, which matches submit's own check.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.QrCodeScanner, contentDescription = null) },
        title = { Text("Scan Barcode") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Scan dengan alat scanner atau ketik kode, lalu tekan Enter.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Line breaks are stripped on every change, so "ABC123\r\n" from a scanner or a
                // paste is stored as "ABC123".
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.replace("\n", "").replace("\r", "") },
                    label = { Text("Kode / Barcode") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // The preview handler sees keys before the field does, and returning
                            // true consumes them. Only KeyDown is handled, so one press submits
                            // once.
                            when (event.key) {
                                Key.Enter, Key.NumPadEnter -> { submit(); true }
                                // Escape closes the dialog the same way as Batal.
                                Key.Escape -> { onDismiss(); true }
                                else -> false
                            }
                        },
                    keyboardOptions = KeyboardOptions(imeAction = androidx.compose.ui.text.input.ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() })
                )
            }
        },
        confirmButton = {
            TextButton(onClick = submit, enabled = code.isNotBlank()) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Batal") }
        }
    )
}
