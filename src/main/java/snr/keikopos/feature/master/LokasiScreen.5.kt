package snr.keikopos.feature.master

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

// Main content of the location screen: the form with its action buttons, the list
// section on wide screens, the snackbar host and the delete and upgrade dialogs.
@Composable
private fun LokasiContent(
    snackbarHostState: SnackbarHostState,
    navigator: Navigator?,
    isWideScreen: State<Boolean>,
    focusKode: FocusRequester,
    scope: CoroutineScope,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    saveLokasi: suspend () -> Unit,
    deleteLokasi: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    lokasiItem: MutableState<LokasiItem>,
    showListDialog: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiItem>>,
    toastLevel: MutableState<DialogType>,
    showUpgradeDialog: MutableState<Boolean>,
    upgradeMessage: MutableState<String?>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
        ) {
            val scrollState = rememberScrollState()
            // Weights split the row 0.4 to 0.6 with the list section on wide screens. On narrow
            // screens the form takes the whole width.
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen.value) 0.4f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState),
            ) {
                Text(
                    text = if (isEdit.value) "Edit Lokasi" else "Tambah Lokasi Baru",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp),
                )

                CustomInput(
                    value = lokasiItem.value.kode,
                    onValueChange = { onKodeChanged(lokasiItem, it) },
                    label = "Kode",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusKode)
                        .onKeyEvent(remember { lokasiKeyHandler(showListDialog) }),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onNext = { onKodeNext(scope, focusNama, checkExisting, this) },
                    ),
                    placeholder = "Kode unik lokasi",
                )

                Spacer(modifier = Modifier.height(8.dp))

                CustomInput(
                    value = lokasiItem.value.nama ?: "",
                    onValueChange = { onNamaChanged(lokasiItem, it) },
                    label = "Nama Lokasi",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { onNamaDone(scope, saveLokasi, this) },
                    ),
                    placeholder = "Nama lokasi atau cabang",
                )

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The label and icon follow isEdit. The same saveLokasi call handles both a
                    // new insert and an update.
                    CustomButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveLokasi() } },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        tooltip = "Simpan data lokasi ke database",
                    )
                    CustomButton(
                        text = "BATAL",
                        onClick = { onCancel(focusKode, isEdit, lokasiItem) },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        containerColor = MaterialTheme.colorScheme.error,
                        tooltip = "Batalkan dan reset form",
                    )
                }

                // Delete is only offered while editing an existing entry. A new, unsaved form has
                // nothing to delete.
                if (isEdit.value) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CustomButton(
                        text = "HAPUS",
                        onClick = { showDeleteConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        containerColor = MaterialTheme.colorScheme.error,
                        tooltip = "Hapus data lokasi dari database",
                    )
                }

                // The confirm handler launches the delete and then hides the dialog immediately.
                // It does not wait for deleteLokasi to finish.
                if (showDeleteConfirm.value) {
                    CustomDialog(
                        title = "Hapus Lokasi?",
                        message = "Yakin ingin menghapus lokasi ini?",
                        onConfirm = {
                            scope.launch { deleteLokasi() }
                            showDeleteConfirm.value = false
                        },
                        onDismiss = { showDeleteConfirm.value = false },
                        confirmText = "HAPUS",
                        dismissText = "BATAL",
                        buttonCount = 2,
                        type = DialogType.QUESTION,
                    )
                }

                // On narrow screens the list lives in a dialog, so this button is the way to open
                // it. On wide screens the list is rendered beside the form instead.
                if (!isWideScreen.value) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CustomButton(
                        text = "DAFTAR LOKASI",
                        onClick = { showListDialog.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.AutoMirrored.Filled.List,
                        containerColor = MaterialTheme.colorScheme.secondary,
                        tooltip = "Tampilkan daftar semua lokasi",
                    )
                }
            }

            if (isWideScreen.value) {
                Spacer(modifier = Modifier.width(32.dp))
                LokasiListSection(
                    isWideScreen,
                    searchText,
                    filteredLokasi,
                    lokasiItem,
                    isEdit,
                    showListDialog,
                    Modifier
                        .weight(0.6f)
                        .fillMaxHeight(),
                )
            }
        }

        // The host is aligned inside the outer Box, so snackbars overlay the bottom of both the
        // form and the list. toastHost styles each snackbar using toastLevel.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
        ) { data ->
            toastHost(toastLevel, data)
        }

        if (showUpgradeDialog.value) {
            CustomDialog(
                title = "Batas Paket Tercapai",
                message = upgradeMessage.value ?: "Batas paket tercapai untuk paket Anda.",
                onConfirm = {
                    try {
                        // With no navigator the dialog still closes without navigating. Any
                        // exception from push is swallowed, so the state below is always reset
                        // either way.
                        if (navigator != null) {
                            navigator.push(SettingScreen())
                        }
                    } catch (e: Exception) {
                    }
                    showUpgradeDialog.value = false
                    upgradeMessage.value = null
                },
                onDismiss = {
                    showUpgradeDialog.value = false
                    upgradeMessage.value = null
                },
                onCancel = {
                    showUpgradeDialog.value = false
                    upgradeMessage.value = null
                },
                confirmText = "Upgrade",
                dismissText = "Tutup",
                cancelText = "Batal",
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LokasiListRow(
    item: LokasiItem,
    state: LokasiRowState,
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
) = ListItem(
    modifier = Modifier
        .fillMaxWidth()
        .combinedClickable(
            onClick = { onTap() },
            onDoubleClick = { onDoubleTap() },
        ),
    headlineContent = {
        Text(
            text = item.nama ?: "-",
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = state.contentColor,
        )
    },
    supportingContent = {
        Column {
            Text(
                text = "Kode: ${item.kode}",
                color = state.secondaryTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    },
    colors = ListItemDefaults.colors(
        containerColor = state.background,
        headlineColor = state.contentColor,
        supportingColor = state.secondaryTextColor,
    ),
)

/**
 * Precomputed colours for one list row, so LokasiListRow stays free of selection logic.
 */
private data class LokasiRowState(
    val isSelected: Boolean,
    val background: Color,
    val contentColor: Color,
    val secondaryTextColor: Color,
)

@Composable
private fun EmptyLokasiMessage() =
    Text(
        text = "Belum ada lokasi",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
    )

/**
 * Handles Q on key-down only, opening the location list. It returns true to consume that press, so
 * the Q does not also reach the Kode field as text. Every other key and every key-up returns false
 * and passes through, so typing in the field is unaffected apart from Q presses.
 */
private fun lokasiKeyHandler(showListDialog: MutableState<Boolean>): (KeyEvent) -> Boolean =
    { event ->
        if (event.type != KeyEventType.KeyDown || event.key != Key.Q) {
            false
        } else {
            showListDialog.value = true
            true
        }
    }

// Rows of the location list, followed by a placeholder entry when the list is empty.
private fun LazyListScope.lokasiItems(
    filteredLokasi: MutableState<List<LokasiItem>>,
    isWideScreen: State<Boolean>,
    lokasiItem: MutableState<LokasiItem>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
) {
    // Selection is matched by id, not by equality of the whole item. A row stays highlighted while
    // the form copy in lokasiItem is being edited, as long as its id still matches.
    items(filteredLokasi.value) { item ->
        val isSelected = lokasiItem.value.id == item.id
        val state = LokasiRowState(
            isSelected = isSelected,
            background = if (isSelected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
            contentColor = if (isSelected) {
                MaterialTheme.colorScheme.onPrimaryContainer
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            secondaryTextColor = if (isSelected) {
                // On a selected row the secondary text uses the primary container's content colour
                // at 80% alpha. This keeps it readable on primaryContainer.
                MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f)
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        // Each row is preceded by a divider, so the first row also has one above it.
        HorizontalDivider()
        LokasiListRow(
            item = item,
            state = state,
            onTap = { if (!isWideScreen.value) showListDialog.value = false },
            onDoubleTap = {
                lokasiItem.value = item
                isEdit.value = true
                if (!isWideScreen.value) showListDialog.value = false
            },
        )
    }
    // The placeholder is added after the (empty) items call rather than instead of it. When the
    // filter matches nothing, the list shows exactly one "Belum ada lokasi" entry.
    if (filteredLokasi.value.isEmpty()) {
        item {
            EmptyLokasiMessage()
        }
    }
}

private fun setSearchText(
    searchText: MutableState<String>,
    value: String,
) {
    searchText.value = value
}
