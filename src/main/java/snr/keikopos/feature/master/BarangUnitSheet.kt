/*
 * Shows a bottom sheet for listing, adding, editing and soft-deleting the units of one item,
 * identified by kodeBarang, in the local database. Every piece of state lives in remembered
 * Compose variables inside the composable. The local functions read and write that state and reach
 * the DAO through coroutines launched in one remembered scope. The list comes either from
 * initialUnits, filtered here, or from loadData. After save() or delete() the list is reloaded
 * from the database so the screen matches what was written.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType
import java.text.SimpleDateFormat
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangUnitSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState,
    initialUnits: List<BarangUnitEntity>? = null
) {
    // Returning before any remember call takes all of this sheet's state out of composition while
    // it is hidden. Reopening it therefore starts with an empty form and a fresh load.
    if (!visible) return

    // loadData, save and delete all launch in this scope, so their work is tied to this
    // composable's lifetime.
    val scope = rememberCoroutineScope()
    val isWideScreen by AppState.isWideScreenState()
    // With skipPartiallyExpanded set, the sheet opens straight to full height and has no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    // data units
    var unitList by remember { mutableStateOf<List<BarangUnitEntity>>(emptyList()) }
    // Starts true so the spinner shows instead of "Belum ada unit" until the first load or the
    // initialUnits filter has run.
    var isLoading by remember { mutableStateOf(true) }

    // form input
    var showForm by remember { mutableStateOf(false) }
    // A null value means the form is adding a new unit. A non-null value is the id of the unit
    // being edited; save() reuses it, so the upsert overwrites that row.
    var editId: String? by remember { mutableStateOf(null) }
    var formBarcode by remember { mutableStateOf("") }
    var formNama by remember { mutableStateOf("") }
    var formStok by remember { mutableStateOf("") }
    var formHarga by remember { mutableStateOf("") }
    var formKodeProduksi by remember { mutableStateOf("") }
    // "TK" is the default location. resetForm, startEdit and save() all fall back to this same
    // value.
    var formLokasi by remember { mutableStateOf("TK") }
    var statusExpanded by remember { mutableStateOf(false) }

    // delete confirm
    var showDeleteConfirmId by remember { mutableStateOf<String?>(null) }

    val statusList = listOf("TERSEDIA", "WIP", "TERJUAL", "HABIS")

    // Each call launches a separate coroutine, so two calls close together can both run; the list
    // ends up holding whichever query finishes last.
    fun loadData() {
        scope.launch {
            isLoading = true
            try {
                val dao = DatabaseHelper.database.barangUnitDao()
                // The query result is stored as it is, including any rows with isDeleted set. The
                // list below filters those out when it draws rows.
                unitList = dao.selectByBarang(kodeBarang)
            } catch (e: Exception) {
            }
            // This runs after both the try and the catch, so the spinner clears even when the
            // query throws and the old list stays on screen.
            isLoading = false
        }
    }

    // This does not touch showForm. Callers decide separately whether the form stays open.
    fun resetForm() {
        editId = null
        formBarcode = ""
        formNama = ""
        formStok = ""
        formHarga = ""
        formKodeProduksi = ""
        formLokasi = "TK"
    }

    // The only check is that stok is not blank. A non-numeric stok such as "abc" passes it and is
    // then stored as 0.0.
    fun save() {
        scope.launch {
            if (formStok.isBlank()) {
                snackbarHostState.showSnackbar("Stok harus diisi")
                return@launch
            }

            val now = Clock.System.now().toEpochMilliseconds()

            // New units get an id built from the item code, the barcode (or the name when the
            // barcode is blank) and the current epoch milliseconds. For example, kodeBarang "A1",
            // a blank barcode, nama "Box" and now 1700000000000 give "BU_A1_Box_1700000000000". If
            // both barcode and name are blank, that part of the id is empty.
            val id = editId ?: run {
                val ts = if (formBarcode.isBlank()) formNama else formBarcode
                "BU_${kodeBarang}_${ts}_$now"
            }

            // Every save writes status "TERSEDIA" and stokMin 0.0, whatever the unit held before.
            // An unparsable harga becomes null, and blank text fields become null.
            val entity = BarangUnitEntity(
                id = id,
                kodeBarang = kodeBarang,
                barcode = formBarcode.ifBlank { null },
                nama = formNama.ifBlank { null },
                stok = formStok.toDoubleOrNull() ?: 0.0,
                stokMin = 0.0,
                harga = formHarga.toDoubleOrNull(),
                lokasi = formLokasi.ifBlank { "TK" },
                status = "TERSEDIA",
                kodeProduksi = formKodeProduksi.ifBlank { null },
                createdAt = if (editId == null) {
                    // createdAt is set only when a new unit is added; when editing, the entity
                    // carries null here. Both timestamps are formatted in the device's default
                    // time zone.
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
                } else null,
                updatedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()),
                updatedAtMs = now
            )

            try {
                // Steps run in order: the upsert finishes, then the list reloads, the form clears
                // and closes, and the snackbar appears last. showSnackbar suspends until the
                // message is dismissed, so putting it last keeps the form from staying open during
                // that wait.
                DatabaseHelper.database.barangUnitDao().upsert(entity)
                loadData()
                resetForm()
                showForm = false
                snackbarHostState.showSnackbar("Unit disimpan")
            } catch (e: Exception) {
                // A failed upsert leaves the form open with its input, so the user can retry.
                snackbarHostState.showSnackbar("Gagal: ${e.message}")
            }
        }
    }

    // This is a soft delete: the row stays in the database with isDeleted = 1 and a new
    // updatedAtMs. The unit is found by loading every unit of this item and matching on id.
    fun delete(id: String) {
        scope.launch {
            try {
                val now = Clock.System.now().toEpochMilliseconds()
                val dao = DatabaseHelper.database.barangUnitDao()
                val all = DatabaseHelper.database.barangUnitDao().selectByBarang(kodeBarang)
                val target = all.find { u -> u.id == id }

                // soft delete; nothing happens when the unit is no longer there
                val deleted = target?.copy(
                    isDeleted = 1,
                    updatedAtMs = now
                ) ?: return@launch
                // Writing the full copy back keeps all the other fields the row already had.
                dao.upsert(deleted)

                // Reloading brings the deleted row back into unitList with isDeleted = 1, and the
                // list filter then hides it.
                loadData()
                snackbarHostState.showSnackbar("Unit dihapus")
            } catch (e: Exception) {
                snackbarHostState.showSnackbar("Gagal hapus: ${e.message}")
            }
        }
    }

    // Fills the form from an existing unit and opens it; any input already in the form is
    // overwritten. A stok of 5.0 shows as "5.0", and null fields show as empty text or "TK".
    fun startEdit(unit: BarangUnitEntity) {
        editId = unit.id
        formBarcode = unit.barcode ?: ""
        formNama = unit.nama ?: ""
        formStok = unit.stok.toString()
        formHarga = unit.harga?.toString() ?: ""
        formKodeProduksi = unit.kodeProduksi ?: ""
        formLokasi = unit.lokasi ?: "TK"
        showForm = true
    }

    // init load
    LaunchedEffect(initialUnits, kodeBarang) {
        // When initialUnits is given, it is used without reading the database. It is narrowed to
        // this item's units that are not deleted. The effect runs again whenever either key
        // changes, so a new kodeBarang or list replaces unitList.
        if (initialUnits != null) {
            unitList = initialUnits.filter {
                it.kodeBarang == kodeBarang && it.isDeleted == 0
            }
            isLoading = false
        } else {
            loadData()
        }
    }

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onDismiss,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = 0.5f
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Unit Barang: $kodeBarang",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                // Pressing BATAL calls resetForm before hiding the form. This clears editId, so
                // the next TAMBAH opens an empty add form rather than the last edit.
                CustomButton(
                    text = if (showForm) "BATAL" else "TAMBAH",
                    onClick = {
                        if (showForm) resetForm()
                        showForm = !showForm
                    },
                    icon = if (showForm) Icons.Default.Close else Icons.Default.AddCircle,
                    containerColor = if (showForm)
                        MaterialTheme.colorScheme.error
                    else
                        MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    contentDescription = "Tambah unit baru atau batal"
                )
            }

            // form
            if (showForm) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "Data Unit",
                            style = MaterialTheme.typography.labelMedium
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            CustomInput(
                                value = formBarcode,
                                onValueChange = { formBarcode = it },
                                label = "Barcode",
                                modifier = Modifier.weight(1f),
                                placeholder = "Barcode unit barang (opsional)"
                            )
                            CustomInput(
                                value = formNama,
                                onValueChange = { formNama = it },
                                label = "Nama (Unit 1, Box A)",
                                modifier = Modifier.weight(1f),
                                placeholder = "Nama atau keterangan unit"
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            CustomInput(
                                value = formStok,
                                onValueChange = { formStok = it },
                                label = "Stok *",
                                modifier = Modifier.weight(1f),
                                placeholder = "Jumlah stok unit barang (wajib diisi)"
                            )

                            CustomInput(
                                value = formHarga,
                                onValueChange = { formHarga = it },
                                label = "Harga (opsional)",
                                modifier = Modifier.weight(1f),
                                placeholder = "Harga jual unit ini (opsional)"
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            CustomInput(
                                value = formKodeProduksi,
                                onValueChange = { formKodeProduksi = it },
                                label = "Kode Produksi",
                                modifier = Modifier.weight(1f),
                                placeholder = "Kode produksi atau batch barang"
                            )

                            CustomInput(
                                value = formLokasi,
                                onValueChange = { formLokasi = it },
                                label = "Lokasi",
                                modifier = Modifier.weight(1f),
                                placeholder = "Lokasi penyimpanan unit barang"
                            )
                        }

                        // The label follows editId: UPDATE while editing an existing unit, SIMPAN
                        // when adding a new one.
                        CustomButton(
                            text = if (editId != null) "UPDATE" else "SIMPAN",
                            onClick = { save() },
                            modifier = Modifier.fillMaxWidth(),
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                            contentDescription = "Simpan data unit barang"
                        )
                    }
                }
            }

            // daftar unit
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(16.dp)
                )
            } else if (unitList.isEmpty()) {
                Text(
                    text = "Belum ada unit",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // weight(1f) lets the list take the height left in the column under the header and
                // form, and scroll inside it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(unitList.filter { it.isDeleted == 0 }) { unit ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Units without a name show an empty label. The barcode, stok and
                            // other fields are not shown in the list.
                            Text(text = unit.nama ?: "")

                            Row {
                                CustomButton(
                                    text = "Edit",
                                    onClick = { startEdit(unit) },
                                    containerColor = MaterialTheme.colorScheme.primary
                                )
                                CustomButton(
                                    text = "Hapus",
                                    onClick = { showDeleteConfirmId = unit.id },
                                    containerColor = MaterialTheme.colorScheme.error
                                )
                            }
                        }
                    }
                }
            }
        }

        // dialog hapus
        if (showDeleteConfirmId != null) {
            // In onConfirm, delete() gets the id before the state is cleared. Clearing first would
            // make the !! throw. delete keeps its own copy of the id, so clearing it afterwards
            // does not affect the launched work.
            CustomDialog(
                title = "Hapus Unit?",
                message = "Yakin ingin menghapus item ini?",
                onConfirm = {
                    delete(showDeleteConfirmId!!)
                    showDeleteConfirmId = null
                },
                onDismiss = { showDeleteConfirmId = null },
                confirmText = "HAPUS",
                dismissText = "BATAL",
                buttonCount = 2,
                dialogType = DialogType.QUESTION
            )
        }
    }
}
