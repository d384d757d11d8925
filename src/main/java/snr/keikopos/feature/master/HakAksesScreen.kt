/*
 * Manages access levels and the permission keys ticked for each one. Levels show as a list beside
 * a checkbox grid on wide screens, or as a dropdown above it on narrow ones. checkedKeys is a
 * working copy changed by the checkboxes and bulk buttons; only saveHakAkses writes it back,
 * comma-joined. Adding, saving and deleting each reload the list, and loadData selects the same
 * level by name, which replaces any unsaved ticks. The own-level rules compare names with the
 * session's level.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.parsePermissions
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.AppState
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.BackHandler

/**
 * Access levels and the features each may open. A level is a name (Owner, Kasir…) with a set of
 * permission keys (HakAksesKeys), saved comma-separated. A level still given to a user, or the
 * signed-in user's own level, cannot be deleted, and the own level keeps the "Akses" key so the
 * user cannot lock themselves out of this screen.
 */
@Composable
fun HakAksesScreen(onBack: () -> Unit) {
    // Click callbacks are not suspend functions, so every repository action is launched in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val isWideScreen = AppState.isWideScreenState()

    BackHandler(onBack = { onBack() })

    val hakAksesRepo = repositorySwitcher.hakAksesRepository
    val userRepo = repositorySwitcher.userRepository
    // The full key list is built once for the screen; it sets the grid's contents, the saved order
    // and the total in the heading.
    val allKeys = remember { HakAksesKeys.getAllKeys().toList() }

    val listHakAkses = remember { mutableStateOf(emptyList<HakAksesEntity>()) }
    // Changed together with checkedKeys through select, so the ticks start as the row's stored
    // permissions; ticking never changes the row until it is saved.
    val selected = remember { mutableStateOf<HakAksesEntity?>(null) }
    val checkedKeys = remember { mutableStateOf(emptySet<String>()) }
    val newLevel = remember { mutableStateOf("") }
    val keyFilter = remember { mutableStateOf("") }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Sets the toast level, then suspends until the snackbar is dismissed. Callers that notify
    // last finish only after the toast goes.
    val notify: suspend (String, ToastLevel) -> Unit = { message, level ->
        toastLevel.value = level
        snackbarHostState.showSnackbar(message)
    }

    // Replaces any unsaved ticks with the permissions stored on the given row.
    val select: (HakAksesEntity?) -> Unit = {
        selected.value = it
        checkedKeys.value = parsePermissions(it?.permissions)
    }

    val loadData: suspend () -> Unit = {
        try {
            // Soft-deleted rows are hidden, and levels are sorted without regard to case.
            val rows = hakAksesRepo.getAllHakAkses().filter { !it.isDeleted }.sortedBy { it.level.lowercase() }
            listHakAkses.value = rows
            // Keep the selection on the same level after a reload.
            select(rows.firstOrNull { it.level == selected.value?.level } ?: rows.firstOrNull())
        } catch (e: Exception) {
            println("Error loading Hak Akses: ${e.message}")
        }
    }

    // Example: with "Kasir" loaded, a new "kasir" is refused, since the name test ignores case.
    // Only loaded rows are checked, and soft-deleted ones are not among them.
    val addLevel: suspend () -> Unit = add@{
        val level = newLevel.value.trim()
        if (level.isBlank()) return@add notify("Nama level tidak boleh kosong", ToastLevel.Warning)
        if (listHakAkses.value.any { it.level.equals(level, ignoreCase = true) }) {
            return@add notify("Level $level sudah ada", ToastLevel.Warning)
        }
        try {
            // A fresh random id and an empty permission string, so the new level starts with no
            // keys.
            val row = HakAksesEntity(id = UUID.randomUUID().toString(), level = level, permissions = "")
            hakAksesRepo.saveHakAkses(row)
            newLevel.value = ""
            // Set before the reload so loadData finds this level by name and selects it.
            selected.value = row
            loadData()
            notify("Level $level ditambahkan, pilih aksesnya lalu simpan", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Error Save: ${e.message}", ToastLevel.Danger)
        }
    }

    val saveHakAkses: suspend () -> Unit = save@{
        // Nothing is saved without a selection; the warning returns early.
        val current = selected.value ?: return@save notify("Pilih level dulu", ToastLevel.Warning)
        val isOwnLevel = current.level == sessionManager.level
        // Tested against the unsaved ticks, so unticking "Akses" on the own level blocks the whole
        // save.
        if (isOwnLevel && "Akses" !in checkedKeys.value) {
            return@save notify("Level Anda sendiri harus tetap punya akses \"Akses\"", ToastLevel.Warning)
        }
        try {
            // Keys are kept in the order of HakAksesKeys; unknown old keys are kept too.
            val ordered = allKeys.filter { it in checkedKeys.value } + checkedKeys.value.filter { it !in allKeys }
            // rowVersion goes up by one on every save of a level.
            val row = current.copy(permissions = ordered.joinToString(","), rowVersion = current.rowVersion + 1)
            hakAksesRepo.saveHakAkses(row)
            // When the signed-in level is saved, the session's cached row is replaced with the
            // saved one.
            if (isOwnLevel) sessionManager.currentHakAkses = row
            loadData()
            notify("Hak akses ${current.level} tersimpan", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Error Save: ${e.message}", ToastLevel.Danger)
        }
    }

    val deleteHakAkses: suspend () -> Unit = delete@{
        // With nothing selected the delete returns silently.
        val current = selected.value ?: return@delete
        if (current.level == sessionManager.level) {
            return@delete notify("Level yang sedang dipakai login tidak bisa dihapus", ToastLevel.Warning)
        }
        try {
            // The user lookup sits inside the try, so a failed lookup shows as a delete error;
            // levels are matched by exact name.
            if (userRepo.getAllUsers().any { it.level == current.level }) {
                return@delete notify("Level ${current.level} masih dipakai user", ToastLevel.Warning)
            }
            hakAksesRepo.deleteHakAkses(current.id)
            // Clearing the selection makes the reload fall back to the first level, or to none
            // when the list is empty.
            selected.value = null
            loadData()
            notify("Level ${current.level} dihapus", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Error Delete: ${e.message}", ToastLevel.Danger)
        }
    }

    LaunchedEffect(Unit) { loadData() }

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
            title = "Hak Akses",
            subtitle = "Atur akses fitur per level pengguna",
            onBack = onBack,
            actions = { HelpButton(keyword = "Hak Akses") }
        )
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // Levels: a list beside the keys on wide screens, a dropdown above them otherwise.
                    if (isWideScreen.value) {
                        Column(modifier = Modifier.weight(0.3f).fillMaxHeight()) {
                            Text("Level", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            // The wide and narrow layouts both use NewLevelRow, sharing the same
                            // newLevel text.
                            NewLevelRow(newLevel.value, { newLevel.value = it }) { scope.launch { addLevel() } }
                            Spacer(Modifier.height(8.dp))
                            LazyColumn(modifier = Modifier.weight(1f)) {
                                // Rows are keyed by id; a click calls select, so unsaved ticks on
                                // the previous level are dropped.
                                items(listHakAkses.value, key = { it.id }) { row ->
                                    val isSelected = row.level == selected.value?.level
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { select(row) }
                                            .padding(vertical = 10.dp, horizontal = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        Text(
                                            row.level,
                                            modifier = Modifier.weight(1f),
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                                        )
                                        // The badge counts stored permissions, not the unsaved
                                        // ticks on screen.
                                        BadgeBox("${parsePermissions(row.permissions).size}", MaterialTheme.colorScheme.secondary)
                                    }
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                                }
                            }
                        }
                        Spacer(Modifier.width(24.dp))
                    }
                    Column(modifier = Modifier.weight(0.7f).fillMaxHeight()) {
                        if (!isWideScreen.value) {
                            // The chosen name is mapped back to the first row with that level
                            // name.
                            CustomExposedDropdown(
                                value = selected.value?.level ?: "",
                                label = "Level",
                                options = listHakAkses.value.map { it.level },
                                onValueChange = { level -> select(listHakAkses.value.firstOrNull { it.level == level }) },
                                modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(Modifier.height(8.dp))
                            NewLevelRow(newLevel.value, { newLevel.value = it }) { scope.launch { addLevel() } }
                            Spacer(Modifier.height(8.dp))
                        }
                        // The ticked count includes unknown keys kept from the stored string,
                        // while the total counts known keys only.
                        Text(
                            text = selected.value?.let { "Akses level ${it.level} (${checkedKeys.value.size}/${allKeys.size})" } ?: "Belum ada level",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomButton(
                                text = "SIMPAN",
                                onClick = { scope.launch { saveHakAkses() } },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Outlined.CheckCircle,
                                contentDescription = "Simpan hak akses level ini"
                            )
                            // Opens the confirm dialog only when a level is selected; the rules
                            // are checked later in deleteHakAkses.
                            CustomButton(
                                text = "HAPUS LEVEL",
                                onClick = { if (selected.value != null) showDeleteConfirm.value = true },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Delete,
                                containerColor = MaterialTheme.colorScheme.error,
                                contentDescription = "Hapus level ini"
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        CustomInput(
                            value = keyFilter.value,
                            onValueChange = { keyFilter.value = it },
                            label = "Cari Fitur",
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = "Nama fitur...",
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomOutlinedButton(
                                text = "Pilih Semua",
                                onClick = { checkedKeys.value = checkedKeys.value + allKeys },
                                enabled = selected.value != null
                            )
                            CustomOutlinedButton(
                                text = "Kosongkan",
                                onClick = { checkedKeys.value = emptySet() },
                                enabled = selected.value != null
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The blank test reads the raw query and the match uses the trimmed one.
                        // Only known keys are shown, so unknown keys never get a checkbox.
                        val shownKeys = allKeys.filter { keyFilter.value.isBlank() || it.contains(keyFilter.value.trim(), ignoreCase = true) }
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(if (isWideScreen.value) 180.dp else 150.dp),
                            modifier = Modifier.weight(1f)
                        ) {
                            items(shownKeys, key = { it }) { key ->
                                val checked = key in checkedKeys.value
                                // Uses the checked value read at this composition, and does
                                // nothing while no level is selected.
                                val toggle = {
                                    if (selected.value != null) {
                                        checkedKeys.value = if (checked) checkedKeys.value - key else checkedKeys.value + key
                                    }
                                }
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable(onClick = toggle),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The checkbox and its row both call the same toggle, so a
                                    // click on either flips the key once.
                                    Checkbox(checked = checked, onCheckedChange = { toggle() }, enabled = selected.value != null)
                                    Text(key, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                }
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                ) { data -> CustomToastSnackbar(data, toastLevel.value) }
            }
        }
    }

    // The dialog closes at once; deleteHakAkses checks its rules again when it runs.
    if (showDeleteConfirm.value) {
        CustomDialog(
            title = "Hapus Level?",
            message = "Yakin ingin menghapus level ${selected.value?.level ?: ""}?",
            onConfirm = {
                scope.launch { deleteHakAkses() }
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

// Field and button to add a new level.
@Composable
private fun NewLevelRow(value: String, onValueChange: (String) -> Unit, onAdd: () -> Unit) {
    // The Done action and the button both call onAdd, so Enter adds a level as the button does.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CustomInput(
            value = value,
            onValueChange = onValueChange,
            label = "Level Baru",
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onAdd() }),
            placeholder = "Contoh: Kasir"
        )
        CustomButton(text = "TAMBAH", onClick = onAdd, icon = Icons.Default.Add, contentDescription = "Tambah level")
    }
}
