package snr.keikopos.feature.master

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.BackHandler

@Composable
fun MejaScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    BackHandler(onBack = { onBack() })
    val mejaDao = remember { DatabaseHelper.getDatabase().mejaDao() }

    var listMeja by remember { mutableStateOf<List<MejaEntity>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }
    var showForm by remember { mutableStateOf(false) }
    var editItem by remember { mutableStateOf<MejaEntity?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<MejaEntity?>(null) }

    var formNomor by remember { mutableStateOf("") }
    var formNama by remember { mutableStateOf("") }
    var formKapasitas by remember { mutableStateOf("4") }
    var formLokasi by remember { mutableStateOf("INDOOR") }
    val focusNomor = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    val loadData: suspend () -> Unit = {
        listMeja = mejaDao.getAll()
    }

    // Runs once per entry to the screen; after that the list only changes through the explicit
    // loadData calls after insert, update and delete, so a write made elsewhere is not shown until
    // the screen is re-entered.
    LaunchedEffect(Unit) { loadData() }

    // Recomputed only when the query or the loaded list changes. A blank query, including one of
    // only spaces, shows every table; otherwise the match is a case-insensitive substring on nomor
    // or nama, so "a1" matches "A12".
    val filtered = remember(searchText, listMeja) {
        if (searchText.isBlank()) listMeja
        else listMeja.filter { it.nomor.contains(searchText, ignoreCase = true) || it.nama.contains(searchText, ignoreCase = true) }
    }

    // Both conditions are needed: the sheet text reads deleteTarget, and dismissing clears either
    // one to hide it.
    if (showDeleteConfirm && deleteTarget != null) {
            CommonResponsiveSheet(
                visible = true, 
                onDismissRequest = { showDeleteConfirm = false; deleteTarget = null }, 
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                isWideScreen = isWideScreen,
                maxWidthPercent = if (isWideScreen) 0.35f else 0.85f
            ) {
            Column(modifier = Modifier.padding(CommonUiDimens.spacingLg)) {
                Text("Hapus Meja?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                Text("Meja nomor ${deleteTarget?.nomor} akan dihapus.")
                Spacer(Modifier.height(CommonUiDimens.spacingMd))
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomButton(text = "Hapus", onClick = {
                        scope.launch {
                            // deleteTarget is read again inside the coroutine; if it was cleared
                            // first, nothing is deleted but the list is still reloaded.
                            deleteTarget?.let { mejaDao.delete(it) }
                            loadData()
                            // deleteTarget is not cleared after a delete, only the flag; the next
                            // delete icon tap overwrites it before the sheet shows again.
                            showDeleteConfirm = false
                        }
                    }, containerColor = MaterialTheme.colorScheme.error)
                    CustomOutlinedButton(text = "Batal", onClick = { showDeleteConfirm = false; deleteTarget = null })
                }
            }
        }
    }

    if (showForm) {
            CommonResponsiveSheet(
                visible = true, 
                onDismissRequest = { showForm = false; editItem = null }, 
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                isWideScreen = isWideScreen,
                maxWidthPercent = if (isWideScreen) 0.4f else 0.9f
            ) {
            Column(modifier = Modifier.padding(CommonUiDimens.spacingLg)) {
                Text(if (editItem != null) "Edit Meja" else "Tambah Meja", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(CommonUiDimens.spacingMd))
                CustomInput(value = formNomor, onValueChange = { formNomor = it }, label = "Nomor Meja", placeholder = "Nomor/ID meja", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                CustomInput(value = formNama, onValueChange = { formNama = it }, label = "Nama (opsional)", placeholder = "Nama meja", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // Non-digit characters are dropped as they are typed, so the field can hold only
                // digits or be empty, never a sign or a decimal point.
                CustomInput(value = formKapasitas, onValueChange = { formKapasitas = it.filter { c -> c.isDigit() } }, label = "Kapasitas", placeholder = "Jumlah kursi", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // The dropdown is the only way to set lokasi because the field is read-only, so a
                // new row always gets one of these values; an edited row keeps whatever value it
                // loaded until another option is picked.
                val lokasiOptions = listOf("INDOOR", "OUTDOOR", "TERAS", "VIP", "PRIVATE")
                var lokasiExpanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = lokasiExpanded, onExpandedChange = { lokasiExpanded = it }) {
                    CustomInput(value = formLokasi, onValueChange = {}, label = "Lokasi",
                        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(lokasiExpanded) })
                    ExposedDropdownMenu(expanded = lokasiExpanded, onDismissRequest = { lokasiExpanded = false }) {
                        lokasiOptions.forEach { opt ->
                            DropdownMenuItem(text = { Text(opt) }, onClick = { formLokasi = opt; lokasiExpanded = false })
                        }
                    }
                }
                Spacer(Modifier.height(CommonUiDimens.spacingMd))
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomButton(text = "Simpan", onClick = {
                        if (formNomor.isBlank()) {
                            scope.launch {
                                toastLevel = ToastLevel.Error
                                snackbarHostState.showSnackbar("Nomor meja wajib diisi")
                            }
                        } else {
                            scope.launch {
                                // The input filter keeps only digits, but an empty field or a
                                // digit run too long for an Int still makes toIntOrNull return
                                // null, and the capacity then falls back to 4, the same default
                                // the form starts with.
                                val kapasitas = formKapasitas.toIntOrNull() ?: 4
                                // Captured before the suspending DAO call so that the branch and
                                // the copied row refer to the item that was open when Simpan was
                                // pressed, even if the state changes while the write runs.
                                val current = editItem
                                if (current != null) {
                                    // copy keeps every field not set here, such as the row's key
                                    // and its status, so an edit changes only nomor, nama,
                                    // kapasitas and lokasi.
                                    mejaDao.update(current.copy(nomor = formNomor, nama = formNama, kapasitas = kapasitas, lokasi = formLokasi))
                                } else {
                                    // A new row is built with the entity's own defaults for every
                                    // other field, including status.
                                    mejaDao.insert(MejaEntity(nomor = formNomor, nama = formNama, kapasitas = kapasitas, lokasi = formLokasi))
                                }
                                // Reload happens before the sheet closes, so the grid already
                                // holds the saved row when the form disappears.
                                loadData()
                                // Only the visibility flag is cleared here; editItem and the form
                                // fields keep their values until the add button or a card click
                                // sets them again.
                                showForm = false
                            }
                        }
                    })
                    CustomOutlinedButton(text = "Batal", onClick = {
                        showForm = false; editItem = null
                        formNomor = ""; formNama = ""; formKapasitas = "4"; formLokasi = "INDOOR"
                    })
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.then(if (isWideScreen) Modifier.fillMaxWidth(0.6f) else Modifier.fillMaxWidth()).align(Alignment.TopCenter)) {
            CommonTopAppBar("Meja", "Manajemen meja restoran", onBack = onBack, actions = {})
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Every form field is reset to the defaults and editItem is cleared before the
                // sheet opens, so the form never shows values left over from an earlier edit.
                CustomButton(text = "+ Tambah Meja", onClick = {
                    editItem = null
                    formNomor = ""; formNama = ""; formKapasitas = "4"; formLokasi = "INDOOR"
                    showForm = true
                }, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            
            val minCol = if (isWideScreen) 120.dp else 100.dp
            LazyVerticalGrid(columns = GridCells.Adaptive(minCol), contentPadding = PaddingValues(horizontal = CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // The grid is built from the filtered list, so a delete or edit made while a query
                // is active may leave the item hidden if it no longer matches.
                items(filtered) { item ->
                    val statusColor = when (item.status) {
                        "TERSEDIA" -> MaterialTheme.colorScheme.primary
                        "TERISI" -> MaterialTheme.colorScheme.error
                        "RESERVASI" -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.outline
                    }
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { formNomor = item.nomor; formNama = item.nama; formKapasitas = item.kapasitas.toString(); formLokasi = item.lokasi; editItem = item; showForm = true },
                        border = BorderStroke(CommonUiDimens.borderRegular, statusColor.copy(alpha = 0.5f)),
                        colors = CardDefaults.cardColors(containerColor = statusColor.copy(alpha = 0.06f))
                    ) {
                        Column(modifier = Modifier.padding(CommonUiDimens.spacingXs)) {
                            Text(item.nomor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                            if (item.nama.isNotBlank()) Text(item.nama, style = MaterialTheme.typography.bodySmall)
                            Text("${item.kapasitas} kursi", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(item.lokasi, style = MaterialTheme.typography.labelSmall, color = statusColor)
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(item.status, style = MaterialTheme.typography.labelSmall, color = statusColor)
                                // This IconButton takes the tap itself, so pressing delete asks
                                // for confirmation without also opening the edit form from the
                                // card's click handler.
                                IconButton(onClick = { deleteTarget = item; showDeleteConfirm = true }) {
                                    Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
        // Placed after the content in the same Box so the snackbar is drawn on top of the grid; it
        // is colored by toastLevel, which is set just before showSnackbar.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd)) { data -> CustomToastSnackbar(data, toastLevel) }
    }
}
