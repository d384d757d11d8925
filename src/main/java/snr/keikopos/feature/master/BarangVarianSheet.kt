/*
 * Shows a sheet that lists, adds, edits and deletes the variants of one item, identified by
 * kodeBarang. BarangVarianSheet creates all state as remembered MutableState holders and passes
 * them down to sheetContent, VarianFormCardContent and varianListContent, which read and write
 * them directly. The plain helpers loadData, save, delete and resetForm take the same holders as
 * arguments. Variants flow from the variant DAO through loadData into varianList, then from list
 * rows or typing into the form holders, and back out through save or delete. Each of those writes
 * to the database, re-syncs stock and calls loadData, and results are reported through the
 * caller's snackbarHostState.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangVarianSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState
) {
    // Returning before any remember call means no sheet state is kept while hidden. Showing the
    // sheet again starts with an empty form, a closed form card and a fresh load.
    if (!visible) return

    // This scope is tied to the sheet's composition. loadData, save and delete all launch on it,
    // so their coroutines are cancelled once the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    // The sheet opens straight to full height; the partially expanded state is skipped.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Holds the variants currently loaded for kodeBarang. loadData replaces the whole list and
    // never edits it in place, so the attribute lists keyed on its value recompute after each
    // load.
    var varianList = remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    // Starts true so the spinner shows until the first load finishes, instead of briefly showing
    // the empty-list message.
    val isLoading = remember { mutableStateOf(true) }

    val showForm = remember { mutableStateOf(false) }
    // Null means the form adds a new variant; a non-null id means it edits that variant. save uses
    // this to choose the stored id and to decide whether to run the barcode check.
    val editId = remember { mutableStateOf<String?>(null) }

    // Form fields are kept as raw strings. Only save turns them into nulls and numbers, so partial
    // input such as "12." is kept while typing.
    val formAtribut1 = remember { mutableStateOf("") }
    val formNilai1 = remember { mutableStateOf("") }
    val formAtribut2 = remember { mutableStateOf("") }
    val formNilai2 = remember { mutableStateOf("") }
    val formBarcode = remember { mutableStateOf("") }
    val formHarga = remember { mutableStateOf("") }
    val formStok = remember { mutableStateOf("") }
    val statusExpanded = remember { mutableStateOf(false) }
    // Id of the variant awaiting delete confirmation; a non-null value is what makes sheetContent
    // draw the dialog.
    val showDeleteConfirmId = remember { mutableStateOf<String?>(null) }

    // Distinct attribute names already used by the variants, for suggestions in the form
    val atribut1List = remember(varianList.value) {
        // Example: atribut1 values "Warna", null, "Warna", "Ukuran" give ["Warna", "Ukuran"].
        // Nulls are dropped and first-seen order is kept.
        varianList.value.mapNotNull { it.atribut1 }.distinct()
    }
    val atribut2List = remember(varianList.value) {
        varianList.value.mapNotNull { it.atribut2 }.distinct()
    }

    // Keyed on kodeBarang, so the load reruns when the sheet is shown for another item without
    // leaving composition, but not on ordinary recompositions.
    LaunchedEffect(kodeBarang) {
        loadData(scope, kodeBarang, isLoading, varianList)
    }

    // visible is passed as true because the early return already handled the hidden case; closing
    // goes through onDismiss.
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onDismiss,
        sheetState = sheetState,
        isWideScreen = getIsWideScreen(isWideScreen),
        widthFraction = 0.5f,
    ) {
        // `this` is the sheet content's ColumnScope receiver, passed on so sheetContent lays out
        // inside it.
        sheetContent(
            scope, kodeBarang, snackbarHostState, showForm, editId,
            formAtribut1, formNilai1, formAtribut2, formNilai2,
            formBarcode, formHarga, formStok,
            atribut1List, atribut2List, isLoading, varianList,
            showDeleteConfirmId, this
        )
    }

}

// State getters and setters the sheet uses for its form fields, flags and
// variant list, together with the routine that loads the variants for an item
// and the routine that clears the form.
private fun getA1Expanded(a1Expanded: MutableState<Boolean>): Boolean { return a1Expanded.value }
private fun setA1Expanded(a1Expanded: MutableState<Boolean>, value: Boolean) { a1Expanded.value = value }
private fun getA2Expanded(a2Expanded: MutableState<Boolean>): Boolean { return a2Expanded.value }
private fun setA2Expanded(a2Expanded: MutableState<Boolean>, value: Boolean) { a2Expanded.value = value }
/**
 * Reading .value during composition subscribes the caller, so the sheet's layout follows changes
 * to the wide-screen state.
 */
private fun getIsWideScreen(isWideScreen: State<Boolean>): Boolean { return isWideScreen.value }
// STATE VARIAN
    private fun getVarianList(varianList: MutableState<List<BarangVarianEntity>>): List<BarangVarianEntity> { return varianList.value }
    /**
     * Assigning a new list to the state is what makes readers recompose; callers replace the list
     * rather than mutate it.
     */
    private fun setVarianList(varianList: MutableState<List<BarangVarianEntity>>, value: List<BarangVarianEntity>) { varianList.value = value }
    private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean { return isLoading.value }
    private fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }

    private fun getShowForm(showForm: MutableState<Boolean>): Boolean { return showForm.value }
    internal fun setShowForm(showForm: MutableState<Boolean>, value: Boolean) { showForm.value = value }
    private fun getEditId(editId: MutableState<String?>): String? { return editId.value }
    internal fun setEditId(editId: MutableState<String?>, value: String?) { editId.value = value }
// FORM
private fun getFormAtribut1(formAtribut1: MutableState<String>): String { return formAtribut1.value }

internal fun setFormAtribut1(formAtribut1: MutableState<String>, value: String) { formAtribut1.value = value }
private fun getFormNilai1(formNilai1: MutableState<String>): String { return formNilai1.value }

internal fun setFormNilai1(formNilai1: MutableState<String>, value: String) { formNilai1.value = value }
private fun getFormAtribut2(formAtribut2: MutableState<String>): String { return formAtribut2.value }

internal fun setFormAtribut2(formAtribut2: MutableState<String>, value: String) { formAtribut2.value = value }
private fun getFormNilai2(formNilai2: MutableState<String>): String { return formNilai2.value }

internal fun setFormNilai2(formNilai2: MutableState<String>, value: String) { formNilai2.value = value }
private fun getFormBarcode(formBarcode: MutableState<String>): String { return formBarcode.value }

internal fun setFormBarcode(formBarcode: MutableState<String>, value: String) { formBarcode.value = value }
private fun getFormHarga(formHarga: MutableState<String>): String { return formHarga.value }

internal fun setFormHarga(formHarga: MutableState<String>, value: String) { formHarga.value = value }
private fun getFormStok(formStok: MutableState<String>): String { return formStok.value }

internal fun setFormStok(formStok: MutableState<String>, value: String) { formStok.value = value }
private fun getStatusExpanded(statusExpanded: MutableState<Boolean>): Boolean { return statusExpanded.value }

private fun setStatusExpanded(statusExpanded: MutableState<Boolean>, value: Boolean) { statusExpanded.value = value }
private fun getShowDeleteConfirmId(showDeleteConfirmId: MutableState<String?>): String? { return showDeleteConfirmId.value }
internal fun setShowDeleteConfirmId(showDeleteConfirmId: MutableState<String?>, value: String?) { showDeleteConfirmId.value = value }
// Load failures are ignored; the loading flag is cleared either way.
private fun loadData(
        scope: CoroutineScope,
        kodeBarang: String,
        isLoading: MutableState<Boolean>,
        varianList: MutableState<List<BarangVarianEntity>>
    ) {
        // The load runs in its own coroutine, so save and delete continue right after calling
        // loadData without waiting for the new list.
        scope.launch {
            // Set again here because loadData also runs after save and delete, when the flag is
            // already false. The list is then replaced by the spinner until the reload ends.
            setIsLoading(isLoading, true)
            try {
                val dao: BarangVarianDao = DatabaseHelper.database.barangVarianDao()
                // If the DAO call throws, the previously loaded list stays in place.
                setVarianList(varianList, dao.selectByBarang(kodeBarang))
            } catch (e: Exception) {
            }
            // Runs after both success and a caught exception, so a failed load still removes the
            // spinner and falls back to the list or the empty message.
            setIsLoading(isLoading, false)
        }
    }
private fun resetForm(
        editId: MutableState<String?>,
        formAtribut1: MutableState<String>,
        formNilai1: MutableState<String>,
        formAtribut2: MutableState<String>,
        formNilai2: MutableState<String>,
        formBarcode: MutableState<String>,
        formHarga: MutableState<String>,
        formStok: MutableState<String>
    ) {
        // Clearing editId puts the form back into add mode, so the next save builds a fresh id and
        // runs the barcode check.
        setEditId(editId, null); setFormAtribut1(formAtribut1, ""); setFormNilai1(formNilai1, "")
        setFormAtribut2(formAtribut2, ""); setFormNilai2(formNilai2, ""); setFormBarcode(formBarcode, "")
        setFormHarga(formHarga, ""); setFormStok(formStok, "")
    }

// Validates the variant form, rejects a new barcode already registered as a multi-price item,
// stores the variant, syncs stock (failures there are ignored) and reports the result.
private fun save(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    kodeBarang: String,
    formNilai1: MutableState<String>,
    formBarcode: MutableState<String>,
    editId: MutableState<String?>,
    formNilai2: MutableState<String>,
    formAtribut1: MutableState<String>,
    formAtribut2: MutableState<String>,
    formStok: MutableState<String>,
    formHarga: MutableState<String>,
    isLoading: MutableState<Boolean>,
    varianList: MutableState<List<BarangVarianEntity>>,
    showForm: MutableState<Boolean>
) {
    // All checks and writes run in order inside one coroutine. An early return@launch ends the
    // save without touching the database or the form.
    scope.launch {
        // Nilai 1 is the only required field, and whitespace-only input counts as blank.
        if (formNilai1.value.isBlank()) {
            snackbarHostState.showSnackbar("Nilai atribut 1 harus diisi"); return@launch
        }

        // cek apakah barcode varian sudah terdaftar di barang_multi_price
        // kecuali barcode milik varian yang sedang diedit
        val barcodeBaru = formBarcode.value.takeIf { it.isNotBlank() }
        // Edits skip this check, so an edited variant keeps its barcode even if that barcode also
        // exists as a multi-price barcode.
        if (barcodeBaru != null && editId.value == null) { // hanya tolak barcode duplikat saat TAMBAH baru
            // A failed lookup is ignored, and the save continues as if no duplicate had been
            // found.
            try {
                val db = snr.keikopos.db.DatabaseHelper.database
                // Only the first match is used; its kode is shown so the user can see which item
                // already owns the barcode.
                val dupMulti = db.barangMultiPriceDao().selectByBarcode(barcodeBaru).firstOrNull()
                if (dupMulti != null) {
                    snackbarHostState.showSnackbar(
                        "Barcode '$barcodeBaru' sudah terdaftar sebagai MultiPrice untuk ${dupMulti.kode}"
                    )
                    return@launch
                }
            } catch (_: Exception) { }
        }

        // A single timestamp is taken here and used as updatedAt.
        val now = System.currentTimeMillis()
        // On edit, the existing id is kept even if Nilai 1 or Nilai 2 changed. A new variant gets
        // an id built from the item code and both values: kodeBarang "B01", Nilai 1 "Merah" and a
        // blank Nilai 2 give "B01_Merah_". Two new variants with the same values therefore get the
        // same id.
        val id = editId.value
            ?: "${kodeBarang}_${formNilai1.value}_${formNilai2.value}"

        val entity = BarangVarianEntity(
            id            = id,
            kodeBarang    = kodeBarang,
            barcode       = barcodeBaru,
            atribut1      = formAtribut1.value.takeIf { it.isNotBlank() },
            nilai1        = formNilai1.value.takeIf { it.isNotBlank() },
            atribut2      = formAtribut2.value.takeIf { it.isNotBlank() },
            nilai2        = formNilai2.value.takeIf { it.isNotBlank() },
            null,
            null,
            stok          = formStok.value.toDoubleOrNull() ?: 0.0,
            0.0,
            harga         = formHarga.value.toDoubleOrNull(),
            updatedAt     = now
        )

        // If the upsert fails, the form stays open with its values so the user can retry, and the
        // exception message is shown.
        try {
            snr.keikopos.db.DatabaseHelper.database.barangVarianDao().upsert(entity)
            // Stock is synced after the variant write so it includes the new stok value. A sync
            // failure leaves the variant saved and still reports success.
            try {
                syncStockFromVariants(kodeBarang, snr.keikopos.db.DatabaseHelper.database.stockDao())
            } catch (_: Exception) { }
            // The reload is launched, not awaited, so the form is reset and closed while the list
            // is still reloading.
            loadData(scope, kodeBarang, isLoading, varianList)
            resetForm(editId, formAtribut1, formNilai1, formAtribut2, formNilai2,
                formBarcode, formHarga, formStok)
            // Closing the card after the reset returns the header button to TAMBAH.
            showForm.value = false
            // showSnackbar suspends until the message is dismissed or times out, so it is placed
            // after every state change.
            snackbarHostState.showSnackbar("Varian disimpan")
        } catch (e: Exception) {
            // Example: a database error shows "Gagal: " followed by that exception's message.
            snackbarHostState.showSnackbar("Gagal: ${e.message}")
        }
    }
}

/**
 * Renders the second attribute as a read-only dropdown: the text cannot be typed, only chosen from
 * atribut2List. Picking an entry reports it through onAtribut2Change and closes the menu, while
 * tapping the field goes through onExpandedChange. With an empty list, the menu opens with no
 * entries.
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
    // The open state is read from the holder, so the menu only opens if the caller's
    // onExpandedChange writes to that holder.
    ExposedDropdownMenuBox(expanded = a2ExpandedState.value, onExpandedChange = onExpandedChange) {
        CustomInput(
            value = formAtribut2,
            onValueChange = {},
            label = "Atribut 2",
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = a2ExpandedState.value) },
            placeholder = "Pilih atribut 2 dari daftar yang tersedia"
        )
        ExposedDropdownMenu(
            expanded = a2ExpandedState.value,
            onDismissRequest = { setA2Expanded(a2ExpandedState, false) }
        ) {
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
    val current = getA2Expanded(a2ExpandedState)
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
    // Keeps only digits and dots: "12a.5" becomes "12.5". Several dots survive, so "1.2.3" is kept
    // here and would later be stored as 0.0 by save.
    val filtered = value.filter { it.isDigit() || it == '.' }
    setFormStok(formStokState, filtered)
}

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
    varianList: MutableState<List<BarangVarianEntity>>,
    showForm: MutableState<Boolean>
) {
    // Fields are grouped in rows of two, each taking half the width through weight(1f).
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
            // The dropdown is offered only when adding and at least one attribute name is known.
            // In edit mode the field is a plain input even when names exist.
            if (atribut1List.isNotEmpty() && editId.value == null) {
                // This is remembered inside the branch, so the open state is dropped whenever the
                // branch leaves composition, for example when the form switches to edit mode.
                var a1Expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(
                    expanded = a1Expanded,
                    onExpandedChange = { a1Expanded = it },
                    modifier = Modifier.weight(1f)
                ) {
                    // The field stays editable, so a new attribute name can be typed as well as
                    // picked. menuAnchor positions the menu against this field.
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
                        // Picking an entry overwrites whatever was typed and closes the menu.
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
                    placeholder = "Masukkan nama atribut 1 (misal: Warna)"
                )
            }
            CustomInput(
                value = formNilai1.value,
                onValueChange = { formNilai1.value = it },
                label = "Nilai 1 *",
                modifier = Modifier.weight(1f),
                placeholder = "Nilai atribut 1 (wajib diisi)"
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The same rule as for the first attribute row applies here, using atribut2List.
            if (atribut2List.isNotEmpty() && editId.value == null) {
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
                    placeholder = "Masukkan nama atribut 2 (opsional)"
                )
            }
            CustomInput(
                value = formNilai2.value,
                onValueChange = { formNilai2.value = it },
                label = "Nilai 2",
                modifier = Modifier.weight(1f),
                placeholder = "Nilai atribut 2 (opsional)"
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
                placeholder = "Barcode khusus untuk varian ini"
            )
            // The number keyboard is only a hint; the text is stored as typed and parsed in save.
            CustomInput(
                value = formHarga.value,
                onValueChange = { formHarga.value = it },
                label = "Harga (kosong=induk)",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f),
                placeholder = "Harga varian (kosong = gunakan harga induk)"
            )
        }

        // Stok is stored as typed here, without the digit filter, so any non-numeric text ends up
        // as 0.0 when saved.
        CustomInput(
            value = formStok.value,
            onValueChange = { formStok.value = it },
            label = "Stok (qty/panjang)",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Jumlah stok varian (qty atau panjang)"
        )

        // save receives isLoading, varianList and showForm as well as the fields, so it can reload
        // the list and close the card after a successful write.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // ✅ SIMPAN
            CustomButton(
                text = "SIMPAN",
                onClick = {
                    save(scope, snackbarHostState, kodeBarang, formNilai1, formBarcode, editId, formNilai2, formAtribut1, formAtribut2, formStok, formHarga, isLoading, varianList, showForm)
                },
                icon = Icons.Default.CheckCircle,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                contentDescription = "Simpan data varian barang"
            )
        }
    }
}

// Stable key for each variant row in the list.
private fun varianKey(it: BarangVarianEntity): Any = it.id

// Fills the LazyColumn with one row per variant. Editing loads the variant into the form,
// deleting only marks the variant for the confirmation dialog.
private fun LazyListScope.varianListContent(
    varianList: MutableState<List<BarangVarianEntity>>,
    editId: MutableState<String?>,
    formAtribut1: MutableState<String>,
    formNilai1: MutableState<String>,
    formAtribut2: MutableState<String>,
    formNilai2: MutableState<String>,
    formBarcode: MutableState<String>,
    formHarga: MutableState<String>,
    formStok: MutableState<String>,
    showForm: MutableState<Boolean>,
    showDeleteConfirmId: MutableState<String?>
) {
    // Keying rows by id keeps each row's state with its variant across reloads, so ids must be
    // unique within the loaded list. The headline joins the values: nilai1 "Merah" and nilai2 "XL"
    // show "Merah / XL", and a null nilai2 shows just "Merah".
    items(varianList.value, key = ::varianKey) { varian ->
        ListItem(
            headlineContent = {
                Text(listOfNotNull(varian.nilai1, varian.nilai2).joinToString(" / "))
            },
            trailingContent = {
                Row {
                    // Copies every field into the form as text and opens it in edit mode,
                    // overwriting any unsaved input. Numbers go through toString, so stok 5.0
                    // shows as "5.0" and a null harga as an empty field.
                    IconButton(onClick = {
                        editId.value = varian.id
                        formAtribut1.value = varian.atribut1.orEmpty()
                        formNilai1.value = varian.nilai1.orEmpty()
                        formAtribut2.value = varian.atribut2.orEmpty()
                        formNilai2.value = varian.nilai2.orEmpty()
                        formBarcode.value = varian.barcode.orEmpty()
                        formHarga.value = varian.harga?.toString().orEmpty()
                        formStok.value = varian.stok.toString()
                        showForm.value = true
                    }) {
                        Icon(Icons.Default.Edit, contentDescription = null)
                    }
                    // No database write happens here; the id only opens the confirmation dialog
                    // drawn by sheetContent.
                    IconButton(onClick = { showDeleteConfirmId.value = varian.id }) {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
        )
    }
}

// Deletes the variant awaiting confirmation and closes the confirmation dialog.
private fun confirmDelete(
    showDeleteConfirmId: MutableState<String?>,
    scope: CoroutineScope,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    isLoading: MutableState<Boolean>,
    varianList: MutableState<List<BarangVarianEntity>>
) {
    // Only the dialog's onConfirm calls this, and the dialog is drawn only while this id is
    // non-null, so the assertion holds on that path.
    val id = showDeleteConfirmId.value!!
    // The id is passed to delete as a value before the state is cleared. Clearing it next closes
    // the dialog without affecting the pending delete.
    delete(scope, kodeBarang, snackbarHostState, isLoading, varianList, id)
    showDeleteConfirmId.value = null
}

// Deletes one variant, re-syncs the item's stock from the remaining variants and reloads the list.
private fun delete(
    scope: CoroutineScope,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    isLoading: MutableState<Boolean>,
    varianList: MutableState<List<BarangVarianEntity>>,
    id: String
) {
    // If deleteById throws, the sync and reload are skipped and "Gagal hapus" with the exception
    // message is shown instead.
    scope.launch {
        try {
            DatabaseHelper.database.barangVarianDao().deleteById(id)
            // A failed stock sync does not undo the delete, as in save
            try {
                syncStockFromVariants(kodeBarang, DatabaseHelper.database.stockDao())
            } catch (_: Exception) { }
            // As in save, the reload is launched and not awaited.
            loadData(scope, kodeBarang, isLoading, varianList)
            snackbarHostState.showSnackbar("Varian dihapus")
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("Gagal hapus: ${e.message}")
        }
    }
}

// Sheet body: title with TAMBAH/BATAL, the add/edit form card, the variant list and the delete
// confirmation.
@Composable
private fun sheetContent(
    scope: CoroutineScope,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    showForm: MutableState<Boolean>,
    editId: MutableState<String?>,
    formAtribut1: MutableState<String>,
    formNilai1: MutableState<String>,
    formAtribut2: MutableState<String>,
    formNilai2: MutableState<String>,
    formBarcode: MutableState<String>,
    formHarga: MutableState<String>,
    formStok: MutableState<String>,
    atribut1List: List<String>,
    atribut2List: List<String>,
    isLoading: MutableState<Boolean>,
    varianList: MutableState<List<BarangVarianEntity>>,
    showDeleteConfirmId: MutableState<String?>,
    columnScope: ColumnScope
) = with(columnScope) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Varian Barang: $kodeBarang",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // One button toggles the card, and its text, icon and colour follow showForm. After an
            // edit click opens the card, this button shows BATAL.
            CustomButton(
                text = if (getShowForm(showForm)) "BATAL" else "TAMBAH",
                onClick = {
                    // Closing through BATAL clears the form so the next TAMBAH starts empty
                    if (getShowForm(showForm)) {
                        resetForm(editId, formAtribut1, formNilai1, formAtribut2, formNilai2,
                            formBarcode, formHarga, formStok)
                    }
                    setShowForm(showForm, !getShowForm(showForm))
                },
                icon = if (getShowForm(showForm)) Icons.Default.Close else Icons.Default.AddCircle,
                containerColor = if (getShowForm(showForm)) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                contentDescription = "Tambah varian baru atau batal"
            )
        }

        // The card is composed only while open. Field values stay in the holders after closing
        // unless resetForm clears them.
        if (getShowForm(showForm)) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                VarianFormCardContent(
                    atribut1List, atribut2List, kodeBarang, scope, snackbarHostState, editId,
                    formAtribut1, formAtribut2, formNilai1, formNilai2, formBarcode, formHarga,
                    formStok, isLoading, varianList, showForm
                )
            }
        }

        // The spinner takes priority over both the list and the empty message, so the list is
        // briefly hidden during each reload after a save or delete.
        if (getIsLoading(isLoading)) {
            Box(
                modifier = Modifier.fillMaxWidth().height(100.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (getVarianList(varianList).isEmpty()) {
            // Shown only after a finished load returned no variants, or after a failed first load.
            Text(
                "Belum ada varian. Klik TAMBAH untuk membuat varian baru.",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            // Height is capped at 400dp so a long variant list scrolls within its own area below
            // the form.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                varianListContent(
                    varianList, editId, formAtribut1, formNilai1, formAtribut2, formNilai2,
                    formBarcode, formHarga, formStok, showForm, showDeleteConfirmId
                )
            }
        }
    }

    // The dialog is drawn after the Column, outside its spacing. Dismissing only clears the id;
    // nothing is deleted.
    if (getShowDeleteConfirmId(showDeleteConfirmId) != null) {
        CustomDialog(
            title = "Hapus Varian?",
            message = "Yakin ingin menghapus item ini?",
            onConfirm = {
                confirmDelete(showDeleteConfirmId, scope, kodeBarang, snackbarHostState, isLoading, varianList)
            },
            onDismiss = { setShowDeleteConfirmId(showDeleteConfirmId, null) },
            confirmText = "HAPUS",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
    }
}
