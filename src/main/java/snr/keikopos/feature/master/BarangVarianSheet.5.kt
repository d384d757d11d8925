package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import snr.keikopos.global.CustomInput

/**
 * Shows a read-only field with a dropdown of allowed values for the second attribute; the open
 * state lives in the caller's state holder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Atribut2Field(
    formAtribut2: String,
    atribut2List: List<String>,
    a2ExpandedState: MutableState<Boolean>,
    onAtribut2Change: (String) -> Unit,
    onExpandedChange: (Boolean) -> Unit,
) {
    ExposedDropdownMenuBox(expanded = a2ExpandedState.value, onExpandedChange = onExpandedChange) {
        CustomInput(
            value = formAtribut2,
            onValueChange = {},
            label = "Atribut 2",
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = a2ExpandedState.value) },
            supportingText = "Pilih atribut 2 dari daftar yang tersedia"
        )
        ExposedDropdownMenu(
            expanded = a2ExpandedState.value,
            onDismissRequest = { setA2Expanded(a2ExpandedState, false) }
        ) {
            // An empty list opens a menu with no items, leaving the field unchanged.
            atribut2List.forEach { atr ->
                DropdownMenuItem(
                    text = { Text(atr) },
                    onClick = {
                        onAtribut2Change(atr)
                        setA2Expanded(a2ExpandedState, false)
                    }
                )
            }
        }
    }
}

private fun formAtribut1Changed(
    formAtribut1State: MutableState<String>,
    value: String,
) {
    setFormAtribut1(formAtribut1State, value)
}

private fun formNilai1Changed(
    formNilai1State: MutableState<String>,
    value: String,
) {
    setFormNilai1(formNilai1State, value)
}

// The requested value is ignored; the dropdown state is simply flipped.
private fun a2ExpandedToggled(
    a2ExpandedState: MutableState<Boolean>,
    value: Boolean,
) {
    // Ignores the requested value and flips the current state, so the dropdown toggles even when
    // the box asks for a specific state.
    val current = a2ExpandedValue(a2ExpandedState)
    setA2Expanded(a2ExpandedState, !current)
}

private fun formAtribut2Changed(
    formAtribut2State: MutableState<String>,
    value: String,
) {
    setFormAtribut2(formAtribut2State, value)
}

private fun formNilai2Changed(
    formNilai2State: MutableState<String>,
    value: String,
) {
    setFormNilai2(formNilai2State, value)
}

private fun formBarcodeChanged(
    formBarcodeState: MutableState<String>,
    value: String,
) {
    setFormBarcode(formBarcodeState, value)
}

private fun formHargaChanged(
    formHargaState: MutableState<String>,
    value: String,
) {
    setFormHarga(formHargaState, value)
}

private fun formStokChanged(
    formStokState: MutableState<String>,
    value: String,
) {
    // Keeps only digits and dots, so "1,5 kg" becomes "15"; several dots such as "1.2.3" still
    // pass through.
    val filtered = value.filter { it.isDigit() || it == '.' }
    setFormStok(formStokState, filtered)
}
