package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput

// Card content of the variant form: attribute and value fields, barcode, price, stock and the save button.
// While adding a new variant, attributes already known are picked from a dropdown; otherwise they are typed in.
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun ColumnScope.VarianFormCardContent(
    atribut1List: List<String>,
    atribut2List: List<String>,
    kodeBarang: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    editId: MutableState<String?>,
    formAtribut1: MutableState<String>,
    formAtribut2: MutableState<String>,
    formNilai1: MutableState<String>,
    formNilai2: MutableState<String>,
    formBarcode: MutableState<String>,
    formHarga: MutableState<String>,
    formStok: MutableState<String>,
    isLoading: MutableState<Boolean>,
    varianList: MutableState<List<Any>>,
    showForm: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Atribut", style = MaterialTheme.typography.labelMedium)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The dropdown appears only while adding (editId is null) and only when attribute
            // names already exist. While editing, or with no names known yet, the plain text field
            // in the else branch is shown instead. This means an edit cannot be switched to one of
            // the listed attributes by picking it.
            if (atribut1List.isNotEmpty() && editId.value == null) {
                // Expansion state is remembered inside this branch, so it is dropped whenever the
                // branch flips to the plain input, and it starts closed again when the dropdown
                // returns.
                var a1Expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(
                    expanded = a1Expanded,
                    onExpandedChange = { a1Expanded = it },
                    modifier = Modifier.weight(1f)
                ) {
                    // The field stays editable, so a name missing from atribut1List can still be
                    // typed while the dropdown is showing. The list only offers suggestions and
                    // does not restrict the value.
                    OutlinedTextField(
                        value = formAtribut1.value,
                        onValueChange = { formAtribut1.value = it },
                        label = { Text("Atribut 1") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = a1Expanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = a1Expanded,
                        onDismissRequest = { a1Expanded = false }
                    ) {
                        // Entries are shown in list order and without removing duplicates, so a
                        // name repeated in atribut1List appears twice in the menu.
                        atribut1List.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item) },
                                onClick = { formAtribut1.value = item; a1Expanded = false }
                            )
                        }
                    }
                }
            } else {
                CustomInput(
                    value = formAtribut1.value,
                    onValueChange = { formAtribut1.value = it },
                    label = "Atribut 1",
                    modifier = Modifier.weight(1f),
                    tooltip = "Masukkan nama atribut 1 (misal: Warna)"
                )
            }
            CustomInput(
                value = formNilai1.value,
                onValueChange = { formNilai1.value = it },
                label = "Nilai 1 *",
                modifier = Modifier.weight(1f),
                tooltip = "Nilai atribut 1 (wajib diisi)"
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Same rule as attribute 1: the dropdown is used only when adding and only when
            // atribut2List is non-empty. Each row decides this on its own, so one row can show a
            // dropdown while the other shows a plain input.
            if (atribut2List.isNotEmpty() && editId.value == null) {
                // Kept separate from a1Expanded so that opening one menu never opens the other.
                var a2Expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(
                    expanded = a2Expanded,
                    onExpandedChange = { a2Expanded = it },
                    modifier = Modifier.weight(1f)
                ) {
                    OutlinedTextField(
                        value = formAtribut2.value,
                        onValueChange = { formAtribut2.value = it },
                        label = { Text("Atribut 2") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = a2Expanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = a2Expanded,
                        onDismissRequest = { a2Expanded = false }
                    ) {
                        atribut2List.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item) },
                                onClick = { formAtribut2.value = item; a2Expanded = false }
                            )
                        }
                    }
                }
            } else {
                CustomInput(
                    value = formAtribut2.value,
                    onValueChange = { formAtribut2.value = it },
                    label = "Atribut 2",
                    modifier = Modifier.weight(1f),
                    tooltip = "Masukkan nama atribut 2 (opsional)"
                )
            }
            // Nilai 2 is optional, unlike Nilai 1, which is marked as required.
            CustomInput(
                value = formNilai2.value,
                onValueChange = { formNilai2.value = it },
                label = "Nilai 2",
                modifier = Modifier.weight(1f),
                tooltip = "Nilai atribut 2 (opsional)"
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CustomInput(
                value = formBarcode.value,
                onValueChange = { formBarcode.value = it },
                label = "Barcode",
                modifier = Modifier.weight(1f),
                tooltip = "Barcode khusus untuk varian ini"
            )
            // An empty price falls back to the parent item's price, as the label says. The Number
            // keyboard is only a hint, so the text may still need to be parsed and checked when
            // saving.
            CustomInput(
                value = formHarga.value,
                onValueChange = { formHarga.value = it },
                label = "Harga (kosong=induk)",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
                tooltip = "Harga varian (kosong = gunakan harga induk)"
            )
        }

        // Stock holds either a count or a length, so the value may have a decimal part depending
        // on the item.
        CustomInput(
            value = formStok.value,
            onValueChange = { formStok.value = it },
            label = "Stok (qty/panjang)",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
            tooltip = "Jumlah stok varian (qty atau panjang)"
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // ✅ SIMPAN
            CustomButton(
                text = "SIMPAN",
                onClick = {
                    BarangVarianSheetSave(scope, snackbarHostState, kodeBarang, formNilai1, formBarcode, editId, formNilai2, formAtribut1, formAtribut2, formStok, formHarga, isLoading, varianList, showForm)
                },
                icon = Icons.Default.CheckCircle,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                tooltip = "Simpan data varian barang"
            )
        }
    }
}
