/*
 * Compose screen for managing restaurant tables (meja). It loads every row from the meja DAO once,
 * filters the rows by search text, and shows them as a grid of cards tinted by status. A
 * bottom-sheet form adds or edits a table, and a second sheet confirms a delete. All screen state
 * lives in remembered MutableState holders. The add button, a card click and the form share the
 * form-field holders. The save, delete and edit action objects receive the holders themselves
 * rather than their values, so what they write recomposes this screen. After saving or deleting,
 * the screen calls loadData to refresh the list.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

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
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api

@Composable
fun MejaScreen(onBack: () -> Unit) {
    // Coroutines launched here are tied to this composition, so pending DAO work and snackbars are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val isWideScreen by AppState.isWideScreenState()
    // The level is set before each showSnackbar call, so that the host at the bottom of the screen
    // renders the message with the matching style.
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }
    val toastLevel by toastLevelState
    BackHandler(onBack = { onBack() })
    val mejaDao = remember { DatabaseHelper.database.mejaDao() }

    // This is the unfiltered source list. The duplicate-number check on save uses it, so
    // duplicates are caught even when the search hides the clashing row.
    var listMeja by remember { mutableStateOf<List<MejaEntity>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }
    // Each pair keeps the State object for the action classes and a delegated var for inline reads
    // and writes; both refer to the same holder.
    val showFormState = remember { mutableStateOf(false) }
    var showForm by showFormState
    val editItemState = remember { mutableStateOf<MejaEntity?>(null) }
    var editItem by editItemState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    val deleteTargetState = remember { mutableStateOf<MejaEntity?>(null) }
    var deleteTarget by deleteTargetState

    val formNomorState = remember { mutableStateOf("") }
    var formNomor by formNomorState
    val formNamaState = remember { mutableStateOf("") }
    var formNama by formNamaState
    // These defaults ("4", "INDOOR") are repeated in the Batal and Tambah resets, so all three
    // must change together.
    val formKapasitasState = remember { mutableStateOf("4") }
    var formKapasitas by formKapasitasState
    val formLokasiState = remember { mutableStateOf("INDOOR") }
    var formLokasi by formLokasiState
    val focusNomor = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Replaces the whole list with a fresh DAO read. The save and delete actions are handed this
    // lambda so they can refresh after writing.
    val loadData: suspend () -> Unit = {
        listMeja = mejaDao.getAll()
    }

    // The Unit key runs this only when the screen enters composition; every later refresh depends
    // on an action calling loadData.
    LaunchedEffect(Unit) { loadData() }

    // Recomputed only when the search text or the list changes. A null nama counts as no match
    // because of the == true check. For example, "a1" matches nomor "A1" or nama "Meja A1".
    val filtered = remember(searchText, listMeja) {
        if (searchText.isBlank()) listMeja
        else listMeja.filter { it.nomor.contains(searchText, ignoreCase = true) || it.nama?.contains(searchText, ignoreCase = true) == true }
    }

    // Both conditions are required, so the sheet stays hidden if the flag is set without a target.
    if (showDeleteConfirm && deleteTarget != null) {
            // visible is fixed at true because the enclosing if controls whether the sheet exists
            // at all.
            CommonResponsiveSheet(
                visible = true, 
                onDismiss = { showDeleteConfirm = false; deleteTarget = null }, 
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                isWideScreen = isWideScreen,
                widthFraction = if (isWideScreen) 0.35f else 0.85f
            ) {
            Column(modifier = Modifier.padding(CommonUiDimens.spacingLg)) {
                Text("Hapus Meja?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // The ?. only satisfies the nullable type; the guard above ensures a target is
                // present here.
                Text("Meja nomor ${deleteTarget?.nomor} akan dihapus.")
                Spacer(Modifier.height(CommonUiDimens.spacingMd))
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomButton(text = "Hapus", onClick = {
                        scope.launch {
                            // Soft delete: the row stays (resto history refers to it) but leaves
                            // the list.
                            MejaDeleteAction(deleteTargetState, mejaDao, loadData, showDeleteConfirmState)()
                        }
                    }, containerColor = MaterialTheme.colorScheme.error)
                    // Clears both the flag and the target, matching onDismiss, so the next delete
                    // starts with no leftover target.
                    CustomOutlinedButton(text = "Batal", onClick = { showDeleteConfirm = false; deleteTarget = null })
                }
            }
        }
    }

    if (showForm) {
            CommonResponsiveSheet(
                visible = true, 
                onDismiss = { showForm = false; editItem = null }, 
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                isWideScreen = isWideScreen,
                widthFraction = if (isWideScreen) 0.4f else 0.9f
            ) {
            Column(modifier = Modifier.padding(CommonUiDimens.spacingLg)) {
                // The title follows editItem: non-null means the form was opened from a card, null
                // means it was opened from the add button.
                Text(if (editItem != null) "Edit Meja" else "Tambah Meja", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(CommonUiDimens.spacingMd))
                // The number is kept as typed; only the save checks trim it.
                CustomInput(value = formNomor, onValueChange = { formNomor = it }, label = "Nomor Meja", placeholder = "Nomor/ID meja", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                CustomInput(value = formNama, onValueChange = { formNama = it }, label = "Nama (opsional)", placeholder = "Nama meja", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // Non-digits are dropped, so "12a" becomes "12", and clearing the field leaves an
                // empty string.
                CustomInput(value = formKapasitas, onValueChange = { formKapasitas = it.filter { c -> c.isDigit() } }, label = "Kapasitas", placeholder = "Jumlah kursi", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                val lokasiOptions = listOf("INDOOR", "OUTDOOR", "TERAS", "VIP", "PRIVATE")
                // Because this is remembered inside the sheet content, the menu state resets each
                // time the sheet leaves composition.
                var lokasiExpanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = lokasiExpanded, onExpandedChange = { lokasiExpanded = it }) {
                    // The no-op onValueChange plus readOnly means the location can only change
                    // through the menu items below.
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
                    // Checks run in order: a blank number first, then a duplicate number, and only
                    // then the save.
                    CustomButton(text = "Simpan", onClick = {
                        if (formNomor.isBlank()) {
                            scope.launch { MejaNomorRequiredAction(snackbarHostState, toastLevelState)() }
                        } else if (listMeja.any { it.nomor.equals(formNomor.trim(), ignoreCase = true) && it.id != editItem?.id }) {
                            scope.launch {
                                toastLevelState.value = ToastLevel.Warning
                                snackbarHostState.showSnackbar("Nomor meja ${formNomor.trim()} sudah ada")
                            }
                        } else {
                            scope.launch {
                                // New tables get an "MJ-" id and status KOSONG (the status the
                                // resto order screen sets back after payment); an edit keeps the
                                // row's id and status.
                                MejaSaveAction(mejaDao, loadData, editItemState, formNomorState, formNamaState, formKapasitasState, formLokasiState, showFormState)()
                                // Runs only after the save action returns inside the same
                                // coroutine; an exception thrown there would skip this success
                                // message.
                                toastLevelState.value = ToastLevel.Success
                                snackbarHostState.showSnackbar("Meja tersimpan")
                            }
                        }
                    })
                    // Unlike dismissing the sheet, this also restores the field defaults.
                    CustomOutlinedButton(text = "Batal", onClick = {
                        showForm = false; editItem = null
                        formNomor = ""; formNama = ""; formKapasitas = "4"; formLokasi = "INDOOR"
                    })
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // On wide screens the content takes 60% of the width, centered; otherwise it takes the
        // full width.
        Column(Modifier.then(if (isWideScreen) Modifier.fillMaxWidth(0.6f) else Modifier.fillMaxWidth()).align(Alignment.TopCenter)) {
            CommonTopAppBar("Meja", "Manajemen meja restoran", onBack = onBack, actions = {})
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Clearing editItem and the fields before opening makes the form a fresh "Tambah"
                // and makes the duplicate check compare against every row.
                CustomButton(text = "+ Tambah Meja", onClick = {
                    editItem = null
                    formNomor = ""; formNama = ""; formKapasitas = "4"; formLokasi = "INDOOR"
                    showForm = true
                }, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            CustomInput(
                value = searchText,
                onValueChange = { searchText = it },
                label = "Cari Meja",
                placeholder = "Nomor atau nama meja...",
                modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
            )
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            
            // Adaptive cells fit as many columns of at least this width as the space allows, so
            // wider screens get more, larger cards.
            val minCol = if (isWideScreen) 120.dp else 100.dp
            LazyVerticalGrid(columns = GridCells.Adaptive(minCol), contentPadding = PaddingValues(horizontal = CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                items(filtered) { item ->
                    val statusColor = when (item.status) {
                        "KOSONG" -> MaterialTheme.colorScheme.primary
                        "TERISI" -> MaterialTheme.colorScheme.error
                        "RESERVASI" -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.outline
                    }
                    // Tapping a card hands the row to the edit action together with the form
                    // holders, which fills and opens the same form used for adding.
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { MejaEditRowAction(item, editItemState, formNomorState, formNamaState, formKapasitasState, formLokasiState, showFormState)() },
                        border = BorderStroke(CommonUiDimens.borderRegular, statusColor.copy(alpha = 0.5f)),
                        colors = CardDefaults.cardColors(containerColor = statusColor.copy(alpha = 0.06f))
                    ) {
                        Column(modifier = Modifier.padding(CommonUiDimens.spacingXs)) {
                            Text(item.nomor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                            // Only a non-blank name is shown; the ?: "" just satisfies the
                            // nullable type after the check.
                            if (!item.nama.isNullOrBlank()) Text(item.nama ?: "", style = MaterialTheme.typography.bodySmall)
                            Text("${item.kapasitas} kursi", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // A null location renders as an empty line tinted with the status
                            // color.
                            Text(item.lokasi ?: "", style = MaterialTheme.typography.labelSmall, color = statusColor)
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // The label object is built for this row and invoked in place to
                                // emit its content.
                                MejaStatusLabel(item, statusColor)()
                                // The delete icon only records the target and raises the confirm
                                // flag through the action; the actual delete waits for "Hapus" in
                                // the sheet.
                                IconButton(onClick = { MejaDeleteRequestAction(item, deleteTargetState, showDeleteConfirmState)() }) {
                                    Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every snackbar is drawn through CustomToastSnackbar with whatever toastLevel is current
        // when it shows.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd)) { data -> CustomToastSnackbar(data, toastLevel) }
    }
}
