/*
 * Shows the variants that share one kodeBarang, lets the user add or edit them in an inline form,
 * and deletes them after a confirmation dialog, all through BarangRepository. Every piece of UI
 * state lives in remembered variables that the header button, the form, the list rows and the
 * dialog read and write together. The list is fetched once on entry and fetched again after each
 * save or delete. The form creates a variant while editId is null and updates one once a row's
 * edit button has set editId. Saving and deleting run in coroutines from this composition's scope
 * and toggle isLoading around the repository call.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType

// =====================================================
// BarangVarianSheet - CRUD inline varian barang
// Menampilkan varian dengan kode_barang yang sama dalam satu daftar
// Tiap varian punya atribut: atribut1, nilai1, atribut2, nilai2, barcode, harga, stok
// =====================================================

@Composable
fun BarangVarianSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState
) {
    // Click handlers are not suspend contexts, so save and delete launch here; the scope is
    // cancelled when this composable leaves composition, which also cancels any pending call.
    val scope = rememberCoroutineScope()

    // === STATE ===
    var varianList by remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    // Starts true so the spinner shows, instead of the empty-list message, until the first fetch
    // returns.
    var isLoading by remember { mutableStateOf(true) }
    var showForm by remember { mutableStateOf(false) }
    // While this is null the form creates a new variant; a row's edit button puts that row's id
    // here, and simpanVariasi receives it as id.
    var editId by remember { mutableStateOf<String?>(null) }
    // A non-null value is the id waiting for confirmation, and it alone makes the delete dialog
    // appear.
    var showDeleteConfirmId by remember { mutableStateOf<String?>(null) }

    // Form fields
    var formAtribut1 by remember { mutableStateOf("") }
    // Form values are kept as raw text; harga and stok are parsed only when SIMPAN or UPDATE is
    // pressed.
    var formNilai1 by remember { mutableStateOf("") }
    var formAtribut2 by remember { mutableStateOf("") }
    var formNilai2 by remember { mutableStateOf("") }
    var formBarcode by remember { mutableStateOf("") }
    var formHarga by remember { mutableStateOf("") }
    var formStok by remember { mutableStateOf("") }

    // Autocomplete data, diambil dari atribut varian yang sudah ada
    val atribut1List = remember(varianList) {
        // Recomputed only when varianList changes; for example atribut1 values "Warna", "Warna",
        // null and " " reduce to the single entry "Warna".
        varianList.map { it.atribut1.orEmpty() }.filter { it.isNotBlank() }.distinct()
    }
    val atribut2List = remember(varianList) {
        // Built the same way as atribut1List but from atribut2.
        varianList.map { it.atribut2.orEmpty() }.filter { it.isNotBlank() }.distinct()
    }

    // === Helper: Reset form ===
    fun resetForm() {
        // Clearing editId here means the next time the form opens it starts in create mode;
        // showForm is left to the caller.
        editId = null
        formAtribut1 = ""; formNilai1 = ""
        formAtribut2 = ""; formNilai2 = ""
        formBarcode = ""; formHarga = ""; formStok = ""
    }

    // === Helper: Load varian list ===
    suspend fun loadVarianList() {
        // The list is replaced only on success, so after a failed fetch the old list stays on
        // screen and no message is shown.
        val result = BarangRepository.getVariasiByKodeBarang(kodeBarang)
        result.onSuccess { varianList = it }
    }

    // === Load data pertama kali ===
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the composable enters composition, so a different
        // kodeBarang passed later does not trigger a new fetch.
        isLoading = true
        BarangRepository.getVariasiByKodeBarang(kodeBarang).onSuccess { varianList = it }
        // Cleared whether or not the fetch succeeded, so a failed first load ends in the
        // empty-list message.
        isLoading = false
    }

    // The state above is remembered outside the sheet content, so the list and any half-filled
    // form survive the sheet being hidden and shown again while this composable stays composed.
    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onDismiss
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // === Header: judul + tombol tambah/batal ===
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Varian Barang: " + kodeBarang,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // Every path that hides the form (this cancel and a successful save) calls
                // resetForm first, so pressing TAMBAH always opens the form with editId null.
                CustomButton(
                    text = if (showForm) "BATAL" else "TAMBAH",
                    onClick = {
                        if (showForm) {
                            resetForm()
                        }
                        showForm = !showForm
                    },
                    icon = if (showForm) Icons.Default.Close else Icons.Default.AddCircle,
                    backgroundColor = if (showForm) {
                        // The error colour marks the button as a cancel action while the form is
                        // open.
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    contentDescription = "Tambah varian baru atau batal",
                    fillMaxWidth = false
                )
            }

            // === Form tambah/edit varian ===
            if (showForm) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // These are plain hint text that show existing attribute names so the same
                        // spelling can be reused; nothing is picked from them automatically.
                        if (atribut1List.isNotEmpty()) {
                            Text(
                                "Atribut 1: " + atribut1List.joinToString(", "),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The title follows editId, so the same card serves both create and edit.
                        Text(
                            if (editId == null) "Tambah Varian" else "Edit Varian",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Equal weights give the attribute name and its value half the row
                            // each.
                            OutlinedTextField(
                                value = formAtribut1,
                                onValueChange = { formAtribut1 = it },
                                label = { Text("Atribut 1") },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                            OutlinedTextField(
                                value = formNilai1,
                                onValueChange = { formNilai1 = it },
                                label = { Text("Nilai 1") },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        if (atribut2List.isNotEmpty()) {
                            Text(
                                "Atribut 2: " + atribut2List.joinToString(", "),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                value = formAtribut2,
                                onValueChange = { formAtribut2 = it },
                                label = { Text("Atribut 2") },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                            OutlinedTextField(
                                value = formNilai2,
                                onValueChange = { formNilai2 = it },
                                label = { Text("Nilai 2") },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // The barcode is sent to the repository exactly as typed, blank included.
                        OutlinedTextField(
                            value = formBarcode,
                            onValueChange = { formBarcode = it },
                            label = { Text("Barcode") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // There is no numeric filter, so any text can be typed here; invalid
                            // input is only caught by the parse at save time.
                            OutlinedTextField(
                                value = formHarga,
                                onValueChange = { formHarga = it },
                                label = { Text("Harga") },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                            OutlinedTextField(
                                value = formStok,
                                onValueChange = { formStok = it },
                                label = { Text("Stok") },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // Harga falls back to 0.0 and stok to 0 when the text does not parse, so
                        // "" or "abc" saves as 0, and a stok of "2.5" also saves as 0 because
                        // toIntOrNull rejects decimals.
                        CustomButton(
                            text = if (editId == null) "SIMPAN" else "UPDATE",
                            onClick = {
                                scope.launch {
                                    // While this is true the list area shows the spinner, but the
                                    // form stays visible with its current values.
                                    isLoading = true
                                    val result = BarangRepository.simpanVariasi(
                                        kodeBarang = kodeBarang,
                                        id = editId,
                                        atribut1 = formAtribut1,
                                        nilai1 = formNilai1,
                                        atribut2 = formAtribut2,
                                        nilai2 = formNilai2,
                                        barcode = formBarcode,
                                        harga = formHarga.toDoubleOrNull() ?: 0.0,
                                        stok = formStok.toIntOrNull() ?: 0
                                    )
                                    // showSnackbar suspends until the snackbar is dismissed, so
                                    // the form reset, the hiding of the form and the reload only
                                    // happen after the message closes.
                                    result.onSuccess {
                                        snackbarHostState.showSnackbar("Varian tersimpan")
                                        resetForm()
                                        showForm = false
                                        loadVarianList()
                                    }.onFailure {
                                        // On failure the form stays open with the entered values
                                        // so the user can correct them and press save again.
                                        snackbarHostState.showSnackbar(it.message ?: "Gagal menyimpan varian")
                                    }
                                    // Cleared after either branch, once any snackbar has finished.
                                    isLoading = false
                                }
                            }
                        )
                    }
                }
            }

            // === Daftar varian ===
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (varianList.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Belum ada varian. Klik TAMBAH untuk membuat varian baru.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Height is capped at 400dp so a long variant list scrolls inside the sheet
                // instead of pushing the content off screen.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(varianList) { item ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    // Null fields are shown as empty text; atribut1 "Warna",
                                    // nilai1 "Merah" and a null atribut2 with its value render as
                                    // "Warna: Merah  : ".
                                    Text(
                                        "${item.atribut1.orEmpty()}: ${item.nilai1.orEmpty()}  " +
                                            "${item.atribut2.orEmpty()}: ${item.nilai2.orEmpty()}",
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        "Barcode: ${item.barcode.orEmpty()}  Harga: ${item.harga}  Stok: ${item.stok}",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // Copies the row into the form and opens it in edit mode,
                                // overwriting anything already typed, even an unfinished new
                                // variant; harga and stok are turned into text with toString and
                                // parsed back on save.
                                IconButton(onClick = {
                                    editId = item.id
                                    formAtribut1 = item.atribut1.orEmpty()
                                    formNilai1 = item.nilai1.orEmpty()
                                    formAtribut2 = item.atribut2.orEmpty()
                                    formNilai2 = item.nilai2.orEmpty()
                                    formBarcode = item.barcode.orEmpty()
                                    formHarga = item.harga.toString()
                                    formStok = item.stok.toString()
                                    showForm = true
                                }) {
                                    Icon(Icons.Default.Edit, contentDescription = "Edit varian")
                                }
                                // This only records the id; the confirmation dialog below does the
                                // actual delete.
                                IconButton(onClick = { showDeleteConfirmId = item.id }) {
                                    Icon(Icons.Default.Delete, contentDescription = "Hapus varian")
                                }
                            }
                        }
                    }
                }
            }

            // === Konfirmasi hapus ===
            if (showDeleteConfirmId != null) {
                // The id is copied to a local val because a delegated var cannot be smart-cast,
                // and the state is cleared before launching so the dialog closes at once.
                CustomDialog(
                    title = "Hapus Varian?",
                    message = "Yakin ingin menghapus item ini?",
                    onConfirm = {
                        val id = showDeleteConfirmId
                        showDeleteConfirmId = null
                        if (id != null) {
                            scope.launch {
                                isLoading = true
                                // Success and failure each show their own snackbar before the list
                                // is reloaded.
                                BarangRepository.hapusVariasi(id).onSuccess {
                                    snackbarHostState.showSnackbar("Varian dihapus")
                                }.onFailure {
                                    snackbarHostState.showSnackbar(it.message ?: "Gagal menghapus varian")
                                }
                                // The list is reloaded after a failed delete as well, so the
                                // screen shows whatever the repository now holds.
                                loadVarianList()
                                isLoading = false
                            }
                        }
                    },
                    onDismiss = { showDeleteConfirmId = null },
                    confirmText = "HAPUS",
                    dismissText = "BATAL",
                    buttonCount = 2,
                    type = DialogType.QUESTION
                )
            }
        }
    }
}
