/*
 * Shows a bottom sheet that lists the variants of one item code, each with a delete button, plus a
 * dropdown for picking attribute 1 from values found in those variants. Loading and deleting run
 * in the composition's coroutine scope and write into remembered state that recomposition reads. A
 * delete goes in order: remove the row, resync stock from the remaining variants, reload the list,
 * then show a snackbar. The list loads whenever the sheet becomes visible or the item code
 * changes.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.CustomInput

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangVarianSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
) {
    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(false) }
    var varianList by remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    var formAtribut1 by remember { mutableStateOf("") }
    // Recomputed on every recomposition from varianList, dropping nulls and keeping first-seen
    // order, so [M, null, M, L] gives [M, L].
    val atribut1List = varianList.mapNotNull { it.atribut1 }.distinct()

    // Launches and returns at once; the finally clears isLoading even when the query throws.
    fun loadData() {
        scope.launch {
            isLoading = true
            try {
                varianList = DatabaseHelper.database.barangVarianDao().getByKodeBarang(kodeBarang)
            } finally {
                isLoading = false
            }
        }
    }

    fun delete(id: String) {
        scope.launch {
            try {
                DatabaseHelper.database.barangVarianDao().deleteById(id)
                // Runs after the delete so the stock is rebuilt from the variants that remain.
                syncStockFromVariants(kodeBarang, DatabaseHelper.database.stockDao())
                // loadData starts its own coroutine, so the snackbar can show before the refreshed
                // list arrives.
                loadData()
                snackbarHostState.showSnackbar("Varian dihapus")
            } catch (e: Exception) {
                snackbarHostState.showSnackbar("Gagal hapus: ${e.message}")
            }
        }
    }

    // Keyed on both values, so changing kodeBarang while the sheet is open reloads it; while
    // hidden nothing loads and the old list stays in state.
    LaunchedEffect(visible, kodeBarang) {
        if (visible) loadData()
    }

    if (visible) {
        ModalBottomSheet(onDismissRequest = onDismiss) {
            Column(modifier = Modifier.fillMaxWidth()) {
                varianList.forEach { varian ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(varian.id)
                        TextButton(onClick = { delete(varian.id) }) { Text("Hapus") }
                    }
                }

                // Remembered inside the sheet content, so it starts collapsed each time the sheet
                // reopens.
                var a1Expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(
                    expanded = a1Expanded,
                    onExpandedChange = { a1Expanded = !a1Expanded },
                ) {
                    // Read-only input; the value is only set by picking an item from the menu
                    CustomInput(
                        value = formAtribut1,
                        onValueChange = {},
                        label = "Atribut 1",
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = a1Expanded) },
                        helperText = "Pilih atribut 1 dari daftar yang tersedia",
                    )
                    ExposedDropdownMenu(
                        expanded = a1Expanded,
                        onDismissRequest = { a1Expanded = false },
                    ) {
                        // With no variant carrying atribut1 the menu is empty; formAtribut1 keeps
                        // its picked value across reloads even if that value leaves the list.
                        atribut1List.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item) },
                                onClick = {
                                    formAtribut1 = item
                                    a1Expanded = false
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
