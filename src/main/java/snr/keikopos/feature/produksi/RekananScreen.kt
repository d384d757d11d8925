/*
 * Manages the production partners on one Compose screen: the partner list is loaded from the
 * database when the screen opens, then filtered and sorted in memory as the search text changes,
 * and one partner at a time is edited in a sheet. The list, the search text, the partner being
 * edited and the flags for the sheet and the delete dialog are all remembered state in this one
 * composable. The row click, the "+" button, save and delete all work by writing to that state.
 * Save and delete run in coroutines from the remembered scope, write through the DAO, reload the
 * whole list, then report through a snackbar whose level is set just before each message.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.util.BackHandler
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Production partners (rekanan): outside workshops that produce for the shop, e.g. a tailor or a
 * printer; item units sent to them are "at the partner" (WIP) until they come back. A searchable
 * list with a "+" button; a row opens the form for editing or deleting.
 */
@Composable
fun RekananScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val isWideScreen by AppState.isWideScreenState()
    // Only labels.rekanan is used here, in the top bar subtitle: "APOTEK" gives "Kelola rekanan
    // racik", while a null or unknown business type falls to "Kelola rekanan produksi".
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)

    BackHandler(onBack = { onBack() })

    val rekananDao = remember { DatabaseHelper.database.rekananDao() }

    var listRekanan by remember { mutableStateOf(emptyList<RekananEntity>()) }
    var searchText by remember { mutableStateOf("") }
    var showForm by remember { mutableStateOf(false) }
    // Holds a copy of the partner being edited; typing updates only this copy, and the list keeps
    // the stored values until a save reloads it. A new partner is marked by an empty id.
    var editItem by remember { mutableStateOf(RekananEntity()) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Replaces the whole list on each call, so save and delete show their result by calling this
    // again. On a failure the error is only printed and the previous list stays on screen.
    val loadData: suspend () -> Unit = {
        try {
            listRekanan = rekananDao.selectAll()
        } catch (e: Exception) {
            println("Error loading Rekanan: ${e.message}")
        }
    }

    // Recomputed only when the search text or the list changes. A blank query keeps every row.
    // Otherwise a row stays when its code, name, phone or note contains the query, ignoring case;
    // the address is not searched. The null checks with == true let partners without a phone or
    // note still match on the other fields. The result is sorted by name, ignoring case.
    val filtered = remember(searchText, listRekanan) {
        val q = searchText.trim()
        listRekanan.filter {
            q.isEmpty() || it.kode.contains(q, ignoreCase = true) || it.nama.contains(q, ignoreCase = true) ||
                it.telepon?.contains(q, ignoreCase = true) == true || it.keterangan?.contains(q, ignoreCase = true) == true
        }.sortedBy { it.nama.lowercase() }
    }

    // The level is written before the snackbar is shown, because the one snackbar host reads
    // toastLevel when it draws the message. showSnackbar suspends until the snackbar is dismissed,
    // so the calling save or delete coroutine waits here.
    val notify: suspend (String, ToastLevel) -> Unit = { message, level ->
        toastLevel = level
        snackbarHostState.showSnackbar(message)
    }

    // Next free code: "R" and one more than the highest number among the R codes (R003 -> R004).
    val nextKode: () -> String = {
        val maxNum = listRekanan.mapNotNull { r -> r.kode.takeIf { it.startsWith("R") }?.substring(1)?.toIntOrNull() }.maxOrNull() ?: 0
        "R" + (maxNum + 1).toString().padStart(3, '0')
    }

    // The checks run in this order: blank code, blank name, then a code used by another partner.
    // Each failure shows a warning and returns with the form still open. The duplicate check
    // ignores case and skips the partner's own id, so saving an edit without changing its code is
    // accepted.
    val saveRekanan: suspend () -> Unit = save@{
        // Saved values are trimmed, and the code is also upper-cased. Because of that, a code
        // typed as " r5 " is stored as "R5".
        val item = editItem.copy(kode = editItem.kode.trim().uppercase(), nama = editItem.nama.trim())
        if (item.kode.isBlank()) return@save notify("Kode tidak boleh kosong", ToastLevel.Warning)
        if (item.nama.isBlank()) return@save notify("Nama tidak boleh kosong", ToastLevel.Warning)
        if (listRekanan.any { it.kode.equals(item.kode, ignoreCase = true) && it.id != item.id }) {
            return@save notify("Kode ${item.kode} sudah dipakai", ToastLevel.Warning)
        }
        try {
            val isNew = item.id.isEmpty()
            // A partner with an empty id is new and gets a random UUID here. Any other partner
            // keeps its id, and upsert writes over the stored row.
            rekananDao.upsert(if (isNew) item.copy(id = UUID.randomUUID().toString()) else item)
            loadData()
            // The sheet closes before the success message, because notify suspends until the
            // snackbar goes away. On an exception the sheet stays open with the user's input, and
            // an error toast is shown.
            showForm = false
            notify(if (isNew) "Rekanan ${item.nama} tersimpan" else "Rekanan ${item.nama} diperbarui", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Error Save: ${e.message}", ToastLevel.Danger)
        }
    }

    val deleteRekanan: suspend () -> Unit = {
        try {
            // Uses the id and name of the partner open in the form, so the form must stay open
            // until this finishes. The confirm dialog launches this coroutine and closes itself
            // right away, while the sheet closes only after a successful reload.
            rekananDao.softDelete(editItem.id)
            loadData()
            showForm = false
            notify("Rekanan ${editItem.nama} dihapus", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Error Delete: ${e.message}", ToastLevel.Danger)
        }
    }

    // Keyed on Unit, so the list loads once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { loadData() }

    if (showForm) {
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { showForm = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isWideScreen = isWideScreen,
            widthFraction = if (isWideScreen) 0.4f else 0.9f
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    if (editItem.id.isEmpty()) "Tambah Rekanan" else "Edit Rekanan",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                CustomInput(
                    value = editItem.kode,
                    onValueChange = { editItem = editItem.copy(kode = it.uppercase()) },
                    label = "Kode",
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Kode unik rekanan"
                )
                CustomInput(
                    value = editItem.nama,
                    onValueChange = { editItem = editItem.copy(nama = it.toProperCase()) },
                    label = "Nama Rekanan",
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Nama bengkel/penjahit/partner"
                )
                CustomInput(
                    value = editItem.alamat ?: "",
                    onValueChange = { editItem = editItem.copy(alamat = it) },
                    label = "Alamat",
                    modifier = Modifier.fillMaxWidth()
                )
                CustomInput(
                    value = editItem.telepon ?: "",
                    onValueChange = { editItem = editItem.copy(telepon = it) },
                    label = "Telepon",
                    modifier = Modifier.fillMaxWidth()
                )
                CustomInput(
                    value = editItem.keterangan ?: "",
                    onValueChange = { editItem = editItem.copy(keterangan = it) },
                    label = "Keterangan",
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Jenis pekerjaan, contoh: jahit, sablon"
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomButton(
                        text = "SIMPAN",
                        onClick = { scope.launch { saveRekanan() } },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Outlined.CheckCircle
                    )
                    CustomOutlinedButton(text = "BATAL", onClick = { showForm = false }, modifier = Modifier.weight(1f))
                }
                // Delete is offered only for a partner that already has an id. A new partner has
                // nothing stored yet to remove.
                if (editItem.id.isNotEmpty()) {
                    CustomButton(
                        text = "HAPUS",
                        onClick = { showDeleteConfirm = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        containerColor = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }

    if (showDeleteConfirm) {
        CustomDialog(
            title = "Hapus Rekanan?",
            message = "Yakin ingin menghapus rekanan ${editItem.nama}?",
            onConfirm = {
                scope.launch { deleteRekanan() }
                showDeleteConfirm = false
            },
            onDismiss = { showDeleteConfirm = false },
            confirmText = "HAPUS",
            dismissText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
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
        CommonTopAppBar(
            title = "Rekanan",
            subtitle = "Kelola ${labels.rekanan}",
            onBack = onBack,
            actions = ComposableSingletonsRekananScreen.topBarActions
        )
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CustomInput(
                            value = searchText,
                            onValueChange = { searchText = it },
                            label = "Cari Rekanan",
                            modifier = Modifier.weight(1f),
                            placeholder = "Kode, nama, telepon...",
                            leadingIcon = ComposableSingletonsRekananScreen.searchLeadingIcon
                        )
                        CustomIconButton(
                            icon = Icons.Default.Add,
                            onClick = {
                                editItem = RekananEntity(kode = nextKode())
                                showForm = true
                            },
                            contentDescription = "Tambah rekanan",
                            tooltip = "Tambah"
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    HorizontalDivider()
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by partner id so that Compose can keep each row's state
                        // across list changes. These ids have to be unique within the list.
                        items(filtered, key = { it.id }) { item ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Passes the row's own partner to the form. Edits then go
                                        // to copies in editItem, so the row itself is not changed.
                                        editItem = item
                                        showForm = true
                                    }
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                BadgeBox(item.kode, MaterialTheme.colorScheme.secondary)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(item.nama, fontWeight = FontWeight.Bold)
                                    // Shows the note, phone and address in that order, leaving out
                                    // null and blank values. The detail line is not drawn when
                                    // none of them remain.
                                    val detail = listOfNotNull(item.keterangan, item.telepon, item.alamat).filter { it.isNotBlank() }
                                    if (detail.isNotEmpty()) {
                                        Text(
                                            detail.joinToString(" \u2022 "),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                        }
                        // Shown whenever the filtered list is empty, which covers both an empty
                        // table and a search that matches no partner.
                        if (filtered.isEmpty()) {
                            item {
                                Text(
                                    "Belum ada rekanan",
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth().padding(24.dp)
                                )
                            }
                        }
                    }
                }
                // Placed in the same Box as the list and aligned to the bottom, so messages appear
                // over the list. Each message is drawn with the level last set by notify.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                ) { data -> CustomToastSnackbar(data, toastLevel) }
            }
        }
    }
}
