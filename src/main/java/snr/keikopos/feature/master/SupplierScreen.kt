@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.SupplierModel
import snr.keikopos.util.BackHandler
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Master-data screen for suppliers: the form, and the list beside it (wide) or in a sheet
 * (narrow). CariSupplier opens it as a picker with [onSelect]: then only the form shows, and a
 * saved supplier goes straight back to the caller.
 */
@Composable
fun SupplierScreen(
    onBack: () -> Unit,
    isEdit: Boolean = false,
    onSelect: ((SupplierModel) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val isWideScreen = AppState.isWideScreenState()
    val showList = onSelect == null

    BackHandler(onBack = { onBack() })

    val supplierRepo = repositorySwitcher.supplierRepository

    val listSupplier = remember { mutableStateOf(emptyList<SupplierModel>()) }
    val filteredSupplier = remember { mutableStateOf(emptyList<SupplierModel>()) }
    val searchText = remember { mutableStateOf("") }
    val supplierItem = remember { mutableStateOf(SupplierModel(kode = "")) }
    val isEditState = remember { mutableStateOf(isEdit) }
    val showListDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    val loadData: suspend () -> Unit = {
        try {
            listSupplier.value = supplierRepo.getSupplierList()
        } catch (e: Exception) {
            println("Error loading Supplier: ${e.message}")
        }
    }

    // Kode, nama and telepon are searched, ignoring case; the list is sorted by nama.
    LaunchedEffect(searchText.value, listSupplier.value) {
        val q = searchText.value.trim()
        filteredSupplier.value = listSupplier.value.filter {
            q.isEmpty() || it.kode.contains(q, ignoreCase = true) ||
                it.nama?.contains(q, ignoreCase = true) == true ||
                it.telepon?.contains(q, ignoreCase = true) == true
        }.sortedBy { it.nama ?: it.kode }
    }

    val resetForm: () -> Unit = {
        isEditState.value = false
        supplierItem.value = SupplierModel(kode = "")
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Next free code: "S" and one more than the highest number among the S codes (S0007 -> S0008).
    val autoKode: () -> Unit = {
        val maxNum = listSupplier.value.mapNotNull { s ->
            s.kode.takeIf { it.startsWith("S") }?.substring(1)?.toIntOrNull()
        }.maxOrNull() ?: 0
        supplierItem.value = supplierItem.value.copy(kode = "S" + (maxNum + 1).toString().padStart(4, '0'))
    }

    val saveSupplier: suspend () -> Unit = save@{
        val item = supplierItem.value
        if (sessionManager.userId.isNullOrEmpty()) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Sesi tidak valid")
            return@save
        }
        if (item.kode.isBlank()) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Kode tidak boleh kosong")
            return@save
        }
        if (item.nama.isNullOrBlank()) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Nama tidak boleh kosong")
            return@save
        }
        if (!isEditState.value && listSupplier.value.any { it.kode.equals(item.kode, ignoreCase = true) }) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Kode ${item.kode} sudah dipakai")
            return@save
        }
        try {
            val finalItem = item.copy(kode = item.kode.trim())
            supplierRepo.saveSupplier(finalItem)
            toastLevel.value = ToastLevel.Success
            val wasEdit = isEditState.value
            scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "Data supplier diperbarui" else "Data supplier tersimpan") }
            resetForm()
            loadData()
            onSelect?.invoke(finalItem)
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        }
    }

    val deleteSupplier: suspend () -> Unit = delete@{
        if (!isEditState.value) return@delete
        try {
            supplierRepo.deleteSupplier(supplierItem.value.kode)
            toastLevel.value = ToastLevel.Success
            scope.launch { snackbarHostState.showSnackbar("Data supplier dihapus") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
        }
    }

    // A typed kode that already exists loads that supplier for editing.
    val checkExisting: () -> Unit = {
        if (!isEditState.value && supplierItem.value.kode.isNotBlank()) {
            listSupplier.value.firstOrNull { it.kode == supplierItem.value.kode }?.let {
                supplierItem.value = it
                isEditState.value = true
            }
        }
    }

    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    if (showListDialog.value) {
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { showListDialog.value = false },
            sheetState = sheetState,
            isWideScreen = isWideScreen.value,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Daftar Supplier", style = MaterialTheme.typography.titleLarge)
                    CustomIconButton(
                        icon = Icons.Default.Cancel,
                        onClick = { showListDialog.value = false },
                        contentDescription = "Tutup dialog daftar supplier",
                        tooltip = "Tutup"
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                SupplierListSection(isWideScreen, searchText, filteredSupplier, supplierItem, isEditState, showListDialog, Modifier.fillMaxSize())
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Escape || event.key == Key.Back)) {
                    onBack()
                    true
                } else false
            }
    ) {
        if (showList) {
            CommonTopAppBar(
                title = "Data Supplier",
                subtitle = "Kelola data pemasok",
                onBack = onBack,
                actions = { HelpButton(keyword = "Supplier") }
            )
        }
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    Column(
                        modifier = Modifier
                            .weight(if (isWideScreen.value && showList) 0.4f else 1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        SupplierForm(
                            scope = scope,
                            supplierItem = supplierItem,
                            isEdit = isEditState,
                            showList = showList,
                            isWideScreen = isWideScreen,
                            showListDialog = showListDialog,
                            showDeleteConfirm = showDeleteConfirm,
                            focusKode = focusKode,
                            focusNama = focusNama,
                            autoKode = autoKode,
                            checkExisting = checkExisting,
                            saveSupplier = saveSupplier,
                            onCancel = { if (showList) resetForm() else onBack() }
                        )
                    }
                    if (isWideScreen.value && showList) {
                        Spacer(modifier = Modifier.width(32.dp))
                        SupplierListSection(
                            isWideScreen, searchText, filteredSupplier, supplierItem, isEditState, showListDialog,
                            Modifier.weight(0.6f).fillMaxHeight()
                        )
                    }
                }
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                ) { data -> CustomToastSnackbar(data, toastLevel.value) }
            }
        }
    }

    if (showDeleteConfirm.value) {
        CustomDialog(
            title = "Hapus Supplier?",
            message = "Yakin ingin menghapus supplier ${supplierItem.value.nama ?: supplierItem.value.kode}?",
            onConfirm = {
                scope.launch { deleteSupplier() }
                showDeleteConfirm.value = false
            },
            onDismiss = { showDeleteConfirm.value = false },
            confirmText = "HAPUS",
            dismissText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
    }
}

@Composable
private fun SupplierForm(
    scope: CoroutineScope,
    supplierItem: MutableState<SupplierModel>,
    isEdit: MutableState<Boolean>,
    showList: Boolean,
    isWideScreen: State<Boolean>,
    showListDialog: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    focusKode: FocusRequester,
    focusNama: FocusRequester,
    autoKode: () -> Unit,
    checkExisting: () -> Unit,
    saveSupplier: suspend () -> Unit,
    onCancel: () -> Unit
) {
    Text(
        text = if (isEdit.value) "Edit Supplier" else "Tambah Supplier Baru",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(bottom = 16.dp)
    )
    CustomInput(
        value = supplierItem.value.kode,
        onValueChange = { supplierItem.value = supplierItem.value.copy(kode = it.uppercase().trim()) },
        label = "Kode",
        modifier = Modifier.fillMaxWidth().focusRequester(focusKode),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = {
            // An empty kode gets the next automatic one.
            if (supplierItem.value.kode.isBlank()) autoKode() else checkExisting()
            focusNama.requestFocus()
        }),
        placeholder = "Kode unik supplier (Enter = otomatis)",
        readOnly = isEdit.value,
        trailingIcon = {
            Row {
                if (!isEdit.value) {
                    CustomIconButton(
                        icon = Icons.Default.FlashAuto,
                        onClick = { autoKode(); focusNama.requestFocus() },
                        contentDescription = "Kode otomatis",
                        tooltip = "Kode otomatis"
                    )
                }
                if (showList && !isWideScreen.value) {
                    CustomIconButton(
                        icon = Icons.Default.Search,
                        onClick = { showListDialog.value = true },
                        contentDescription = "Cari supplier",
                        tooltip = "Cari"
                    )
                }
            }
        }
    )
    Spacer(Modifier.height(8.dp))
    CustomInput(
        value = supplierItem.value.nama ?: "",
        onValueChange = { supplierItem.value = supplierItem.value.copy(nama = it.toProperCase()) },
        label = "Nama Supplier",
        modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        placeholder = "Nama pemasok"
    )
    Spacer(Modifier.height(8.dp))
    CustomInput(
        value = supplierItem.value.alamat ?: "",
        onValueChange = { supplierItem.value = supplierItem.value.copy(alamat = it.toProperCase()) },
        label = "Alamat",
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        placeholder = "Alamat pemasok"
    )
    Spacer(Modifier.height(8.dp))
    CustomInput(
        value = supplierItem.value.telepon ?: "",
        onValueChange = { supplierItem.value = supplierItem.value.copy(telepon = it) },
        label = "Telepon",
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { scope.launch { saveSupplier() } }),
        placeholder = "Nomor telepon"
    )
    Spacer(Modifier.height(24.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CustomButton(
            text = if (isEdit.value) "UPDATE" else "SIMPAN",
            onClick = { scope.launch { saveSupplier() } },
            modifier = Modifier.weight(1f),
            icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
            contentDescription = "Simpan data supplier ke database"
        )
        CustomButton(
            text = "BATAL",
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            icon = Icons.Default.Cancel,
            containerColor = MaterialTheme.colorScheme.error,
            contentDescription = "Batalkan dan reset form"
        )
    }
    if (isEdit.value && showList) {
        Spacer(Modifier.height(8.dp))
        CustomButton(
            text = "HAPUS",
            onClick = { showDeleteConfirm.value = true },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Default.Delete,
            containerColor = MaterialTheme.colorScheme.error,
            contentDescription = "Hapus data supplier dari database"
        )
    }
    if (showList && !isWideScreen.value) {
        Spacer(Modifier.height(16.dp))
        CustomButton(
            text = "DAFTAR SUPPLIER",
            onClick = { showListDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.AutoMirrored.Filled.List,
            containerColor = MaterialTheme.colorScheme.secondary,
            contentDescription = "Tampilkan daftar semua supplier"
        )
    }
}

// Search field, column header and the rows (SupplierItemContent).
@Composable
private fun SupplierListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredSupplier: MutableState<List<SupplierModel>>,
    supplierItem: MutableState<SupplierModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        CustomInput(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            label = "Cari Daftar Supplier",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Kode, nama atau telepon...",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        Spacer(Modifier.height(16.dp))
        // Same weights as SupplierItemContent: 1 : 2 : 1.5 : 1 and the 38dp edit button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Kode", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("Nama", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(2f))
            Text("Telepon", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1.5f))
            Text("Saldo", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
            Text("Aksi", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(38.dp), textAlign = TextAlign.Center)
        }
        HorizontalDivider()
        val data = filteredSupplier.value
        val rowContent = SupplierItemContent(data, isWideScreen, supplierItem, isEdit, showListDialog)
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(count = data.size, key = { data[it].kode }) { index -> rowContent(this, index) }
            if (data.isEmpty()) {
                item {
                    Text(
                        "Belum ada supplier",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(24.dp)
                    )
                }
            }
        }
    }
}

// Row click: loads the supplier into the form for editing; narrow screens close the list sheet.
class SupplierItemClick(
    private val item: SupplierModel,
    private val supplierItem: MutableState<SupplierModel>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        supplierItem.value = item
        isEdit.value = true
        if (!isWideScreen.value) showListDialog.value = false
    }
}

// Edit button of a row: the same as a row click.
class SupplierEditClick(
    private val item: SupplierModel,
    private val supplierItem: MutableState<SupplierModel>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = SupplierItemClick(item, supplierItem, isEdit, isWideScreen, showListDialog)()
}
