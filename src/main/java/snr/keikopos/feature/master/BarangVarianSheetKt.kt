package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BarangVarianEntity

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
    // Keying by id keeps each row's state with its variant when the list is reordered or an item
    // is removed.
    items(varianList.value, key = ::varianKey) { varian ->
        ListItem(
            headlineContent = {
                Text(listOfNotNull(varian.nilai1, varian.nilai2).joinToString(" / "))
            },
            trailingContent = {
                Row {
                    // Nullable fields become empty strings so the form never shows "null"; harga
                    // and stok are turned into text for editing.
                    IconButton(onClick = {
                        editId.value = varian.id
                        formAtribut1.value = varian.atribut1.orEmpty()
                        formNilai1.value = varian.nilai1.orEmpty()
                        formAtribut2.value = varian.atribut2.orEmpty()
                        formNilai2.value = varian.nilai2.orEmpty()
                        formBarcode.value = varian.barcode.orEmpty()
                        formHarga.value = varian.harga.toString()
                        formStok.value = varian.stok.toString()
                        showForm.value = true
                    }) {
                        // Icons carry no contentDescription, so screen readers get no label for
                        // these buttons.
                        Icon(Icons.Default.Edit, contentDescription = null)
                    }
                    // Only records which variant to delete; nothing is removed until confirmDelete
                    // runs.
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
    // Reading the id before it is cleared; the !! means this must only run while a delete is
    // pending, or it throws.
    val id = showDeleteConfirmId.value!!
    delete(scope, kodeBarang, snackbarHostState, isLoading, varianList, id)
    // Cleared right after delete is started, so the dialog closes without waiting for the
    // coroutine to finish.
    showDeleteConfirmId.value = null
}
