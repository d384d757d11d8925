/*
 * Lets an operator add, edit and delete user accounts, with the form on the left and a searchable
 * list beside it on wide screens, or in a bottom sheet on narrow ones. loadData fills listUser and
 * the level options from the two repositories. A LaunchedEffect derives filteredUser from listUser
 * and searchText, and UserListSection renders that result. The form, the list rows and the actions
 * share the same remembered MutableState objects (userItem, isEdit, showListDialog), so whatever a
 * row writes into them shows up in the form at once. saveUser and deleteUser check their input,
 * write through the repository, then call resetForm before loadData.
 */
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.UsersModel
import snr.keikopos.util.BackHandler
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Master-data screen for the user accounts: user id (login name), display name, password and
 * access level. The levels come from Hak Akses. On edit an empty password keeps the old one; the
 * signed-in user cannot delete their own account.
 */
@Composable
fun UserScreen(onBack: () -> Unit) {
    // Coroutines started here are cancelled when the screen leaves composition; buttons, IME
    // actions and the dialog launch the suspend save and delete lambdas in this scope because
    // their callbacks are not suspend.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The SnackbarHost reads this when it draws a message, so each path sets it just before its
    // showSnackbar call; one level is shared by all messages.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Kept as a State rather than a Boolean so UserListSection can be handed the same object;
    // reading .value below recomposes the layout when the width class changes.
    val isWideScreen = AppState.isWideScreenState()

    BackHandler(onBack = { onBack() })

    val userRepo = repositorySwitcher.userRepository
    val hakAksesRepo = repositorySwitcher.hakAksesRepository

    val listUser = remember { mutableStateOf(emptyList<UsersModel>()) }
    // Written only by the filter effect below, never by the form; the list pane reads it.
    val filteredUser = remember { mutableStateOf(emptyList<UsersModel>()) }
    val levels = remember { mutableStateOf(emptyList<String>()) }
    val searchText = remember { mutableStateOf("") }
    // Working copy edited by the form; together with isEdit its id decides in saveUser whether the
    // row keeps its id or gets a new one.
    val userItem = remember { mutableStateOf(UsersModel()) }
    // Kept apart from userItem so the stored password is never placed in the field; on edit
    // userItem still holds it and saveUser falls back to it when this stays blank.
    val password = remember { mutableStateOf("") }
    val isEdit = remember { mutableStateOf(false) }
    val showListDialog = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Chained by ImeAction.Next: User ID moves to Nama User, which moves to Password, whose Done
    // action saves.
    val focusUserId = remember { FocusRequester() }
    val focusUserName = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }

    // On failure it only prints the message, so the screen keeps whatever lists it already had and
    // shows no toast.
    val loadData: suspend () -> Unit = {
        try {
            listUser.value = userRepo.getAllUsers()
            // Blank levels are dropped, duplicates merged and the rest sorted; for example levels
            // kasir, admin, kasir and an empty one become admin, kasir.
            levels.value = hakAksesRepo.getAllHakAkses().map { it.level }.filter { it.isNotBlank() }.distinct().sorted()
        } catch (e: Exception) {
            println("Error loading User: ${e.message}")
        }
    }

    // Runs again whenever the query or the loaded list changes. A blank query keeps every user;
    // otherwise a user matches on User ID, name or level, ignoring case. For example, "kas" keeps
    // a user whose level is "Kasir" even if the id and name do not match. A null level never
    // matches. The result is sorted by the lower-cased User ID, so "admin" and "Admin2" sort
    // together.
    LaunchedEffect(searchText.value, listUser.value) {
        val q = searchText.value.trim()
        filteredUser.value = listUser.value.filter {
            q.isEmpty() || it.userId.contains(q, ignoreCase = true) ||
                it.userName.contains(q, ignoreCase = true) ||
                it.level?.contains(q, ignoreCase = true) == true
        }.sortedBy { it.userId.lowercase() }
    }

    // A loaded user starts with an empty password field: typing one replaces the old password.
    LaunchedEffect(userItem.value.id) { password.value = "" }

    // Returns the form to add mode with an empty user and password. Focus goes back to User ID
    // only when AppState reports a hardware keyboard.
    val resetForm: () -> Unit = {
        isEdit.value = false
        userItem.value = UsersModel()
        password.value = ""
        if (AppState.isHardwareKeyboardAvailable()) focusUserId.requestFocus()
    }

    // The checks run in order and stop at the first failure, waiting for its warning snackbar. The
    // duplicate check compares against the loaded list, ignores case and skips the row with the
    // same id, so editing a user without changing its User ID passes. For example, an existing
    // "kasir1" blocks a new "KASIR1".
    val saveUser: suspend () -> Unit = save@{
        val item = userItem.value
        val warn: suspend (String) -> Unit = {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar(it)
        }
        when {
            item.userId.isBlank() -> return@save warn("User ID tidak boleh kosong")
            item.userName.isBlank() -> return@save warn("Nama user tidak boleh kosong")
            item.level.isNullOrBlank() -> return@save warn("Level tidak boleh kosong")
            // A password is required only for new users; on edit a blank field means the stored
            // one is kept.
            !isEdit.value && password.value.isBlank() -> return@save warn("Password tidak boleh kosong")
            listUser.value.any { it.userId.equals(item.userId.trim(), ignoreCase = true) && it.id != item.id } ->
                return@save warn("User ID ${item.userId} sudah dipakai")
        }
        try {
            // A new user gets a fresh random UUID; an edited one keeps its id unless that id is
            // empty. A blank password field falls back to the password already on the item, so an
            // edit without a new password keeps the old one.
            val finalItem = item.copy(
                id = if (isEdit.value && item.id.isNotEmpty()) item.id else UUID.randomUUID().toString(),
                userId = item.userId.trim(),
                userName = item.userName.trim(),
                password = password.value.ifBlank { item.password }
            )
            userRepo.saveUser(finalItem)
            toastLevel.value = ToastLevel.Success
            // Captured before resetForm sets isEdit to false; reading isEdit inside the launched
            // coroutine would then always pick the "tersimpan" text.
            val wasEdit = isEdit.value
            // Launched separately because showSnackbar suspends until the message is dismissed;
            // awaiting it here would hold back the reset and the reload.
            scope.launch { snackbarHostState.showSnackbar(if (wasEdit) "Data user diperbarui" else "Data user tersimpan") }
            resetForm()
            // Reloading after the save puts the new row in the list and into the duplicate check
            // for the next save.
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        }
    }

    // Returns at once unless a user is loaded for editing. The loaded User ID is compared exactly,
    // case included, with the signed-in userId from the session, and a match is refused with a
    // warning.
    val deleteUser: suspend () -> Unit = delete@{
        if (!isEdit.value) return@delete
        if (userItem.value.userId == sessionManager.userId) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("User yang sedang login tidak bisa dihapus")
            return@delete
        }
        try {
            // Deletes by the internal id, not by the User ID shown in the form.
            userRepo.deleteUser(userItem.value.id)
            toastLevel.value = ToastLevel.Success
            scope.launch { snackbarHostState.showSnackbar("Data user dihapus") }
            resetForm()
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition: it loads the data,
    // then focuses User ID when a hardware keyboard is reported.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) focusUserId.requestFocus()
    }

    // Remembered outside the if, so the same sheet state is reused each time the list is opened
    // again.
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
                    Text("Daftar User", style = MaterialTheme.typography.titleLarge)
                    CustomIconButton(
                        icon = Icons.Default.Cancel,
                        onClick = { showListDialog.value = false },
                        contentDescription = "Tutup dialog daftar user",
                        tooltip = "Tutup"
                    )
                }
                Spacer(Modifier.height(16.dp))
                // The sheet's list shares searchText with the wide-screen pane, so a query typed
                // here is still there after the sheet closes or the layout changes.
                UserListSection(isWideScreen, searchText, filteredUser, userItem, isEdit, showListDialog, Modifier.fillMaxSize())
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Escape || event.key == Key.Back)) {
                    // Escape or Back on key-down leaves the screen and returns true to consume the
                    // event; onKeyEvent only sees events that come from a focused element inside
                    // this column.
                    onBack()
                    true
                } else false
            }
    ) {
        CommonTopAppBar(
            title = "Data User",
            subtitle = "Kelola akun pengguna",
            onBack = onBack,
            actions = { HelpButton(keyword = "User") }
        )
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // On wide screens the form takes 0.4 of the row and the list pane below takes
                    // 0.6; on narrow screens the form fills the row and the list is reached
                    // through the sheet.
                    Column(
                        modifier = Modifier
                            .weight(if (isWideScreen.value) 0.4f else 1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        Text(
                            text = if (isEdit.value) "Edit User" else "Tambah User Baru",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.padding(bottom = 16.dp)
                        )
                        // Trimmed on every change, so a space typed at either end is dropped at
                        // once; the name field keeps spaces until saveUser trims it.
                        CustomInput(
                            value = userItem.value.userId,
                            onValueChange = { userItem.value = userItem.value.copy(userId = it.trim()) },
                            label = "User ID",
                            modifier = Modifier.fillMaxWidth().focusRequester(focusUserId),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { focusUserName.requestFocus() }),
                            placeholder = "Nama login",
                            trailingIcon = if (!isWideScreen.value) {
                                {
                                    // Shown only on narrow screens, where the list is not on
                                    // screen; it opens the same sheet as the DAFTAR USER button.
                                    CustomIconButton(
                                        icon = Icons.Default.Search,
                                        onClick = { showListDialog.value = true },
                                        contentDescription = "Cari user",
                                        tooltip = "Cari"
                                    )
                                }
                            } else null
                        )
                        Spacer(Modifier.height(8.dp))
                        CustomInput(
                            value = userItem.value.userName,
                            onValueChange = { userItem.value = userItem.value.copy(userName = it) },
                            label = "Nama User",
                            modifier = Modifier.fillMaxWidth().focusRequester(focusUserName),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            keyboardActions = KeyboardActions(onNext = { focusPassword.requestFocus() }),
                            placeholder = "Nama lengkap"
                        )
                        Spacer(Modifier.height(8.dp))
                        CustomInput(
                            value = password.value,
                            onValueChange = { password.value = it },
                            label = if (isEdit.value) "Password (kosongkan jika tidak diubah)" else "Password / PIN",
                            modifier = Modifier.fillMaxWidth().focusRequester(focusPassword),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { scope.launch { saveUser() } }),
                            visualTransformation = PasswordVisualTransformation(),
                            placeholder = "Password untuk login"
                        )
                        Spacer(Modifier.height(8.dp))
                        // A null level shows as an empty selection; saveUser rejects it until one
                        // is picked.
                        CustomExposedDropdown(
                            value = userItem.value.level ?: "",
                            label = "Level",
                            options = levels.value,
                            onValueChange = { userItem.value = userItem.value.copy(level = it) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(24.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomButton(
                                text = if (isEdit.value) "UPDATE" else "SIMPAN",
                                onClick = { scope.launch { saveUser() } },
                                modifier = Modifier.weight(1f),
                                icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                                contentDescription = "Simpan data user ke database"
                            )
                            CustomButton(
                                text = "BATAL",
                                onClick = resetForm,
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Cancel,
                                containerColor = MaterialTheme.colorScheme.error,
                                contentDescription = "Batalkan dan reset form"
                            )
                        }
                        // Shown only in edit mode; it opens the confirmation dialog instead of
                        // deleting.
                        if (isEdit.value) {
                            Spacer(Modifier.height(8.dp))
                            CustomButton(
                                text = "HAPUS",
                                onClick = { showDeleteConfirm.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Default.Delete,
                                containerColor = MaterialTheme.colorScheme.error,
                                contentDescription = "Hapus user dari database"
                            )
                        }
                        if (!isWideScreen.value) {
                            Spacer(Modifier.height(16.dp))
                            CustomButton(
                                text = "DAFTAR USER",
                                onClick = { showListDialog.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.AutoMirrored.Filled.List,
                                containerColor = MaterialTheme.colorScheme.secondary,
                                contentDescription = "Tampilkan daftar semua user"
                            )
                        }
                    }
                    // The wide layout shows the list beside the form, filling the remaining 0.6 of
                    // the row.
                    if (isWideScreen.value) {
                        Spacer(Modifier.width(32.dp))
                        UserListSection(
                            isWideScreen, searchText, filteredUser, userItem, isEdit, showListDialog,
                            Modifier.weight(0.6f).fillMaxHeight()
                        )
                    }
                }
                // Placed inside the Box and aligned to the bottom so toasts float over the form
                // and list.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                ) { data -> CustomToastSnackbar(data, toastLevel.value) }
            }
        }
    }

    // The dialog closes as soon as deleteUser is launched; it does not wait for the delete to
    // finish.
    if (showDeleteConfirm.value) {
        CustomDialog(
            title = "Hapus User?",
            message = "Yakin ingin menghapus user ${userItem.value.userId}?",
            onConfirm = {
                scope.launch { deleteUser() }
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

// Search field, column header and the rows (UserListItemContent).
@Composable
private fun UserListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredUser: MutableState<List<UsersModel>>,
    userItem: MutableState<UsersModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        // Writes go straight to the screen's searchText, which triggers the filter effect in
        // UserScreen.
        CustomInput(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            label = "Cari Daftar User",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "User ID, nama atau level...",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        Spacer(Modifier.height(16.dp))
        // Same weights as UserListItemContent: 1 : 1.5 : 1 and the 38dp edit button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("User ID", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("Nama", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1.5f))
            Text("Level", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("Aksi", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(38.dp), textAlign = TextAlign.Center)
        }
        HorizontalDivider()
        val data = filteredUser.value
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys fall back to userId for rows with an empty id; LazyColumn requires each key to
            // be unique within the list.
            items(count = data.size, key = { data[it].id.ifEmpty { data[it].userId } }) { index ->
                UserListItemContent(data, index, isWideScreen, userItem, isEdit, showListDialog)
            }
            // Added after the (then zero) items, so the placeholder is the only row when the
            // filter matches nothing or no users exist.
            if (data.isEmpty()) {
                item {
                    Text(
                        "Belum ada user",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(24.dp)
                    )
                }
            }
        }
    }
}
