/*
 * Shows the list of links between a function code and a chart-of-accounts code, and opens a bottom
 * sheet to add or edit one link. ConnectedAccountScreen reads everything it draws from the view
 * model's state and sends user actions back through onEdit, onSave, onDismissDialog and
 * consumeToast. The three form fields are held in the screen rather than in the sheet so that the
 * F12 key handler and the Save button both build the entity from the same values. Opening the
 * sheet seeds those fields from the item being edited, or clears them for a new one.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.akuntansi.connected_account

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.material3.ExperimentalMaterial3Api

@Composable
fun ConnectedAccountScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Keyed on the repository switcher, so a different switcher builds a fresh view model, and the
    // loaded list and any open dialog are dropped with the old one.
    val viewModel = remember(repositorySwitcher) { ConnectedAccountViewModel(repositorySwitcher) }
    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }

    // These hold the form's current text and outlive the sheet, so values typed in one session
    // stay until the next opening overwrites them.
    val editFunctionCode = remember { mutableStateOf("") }
    val editKeterangan = remember { mutableStateOf("") }
    val editKodeAkun = remember { mutableStateOf("") }

    val mainFocus = remember { FocusRequester() }
    // F12 saves the open form, Esc closes the form or leaves the screen
    val handleKey: (KeyEvent) -> Boolean = remember(state, viewModel, onBack) {
        { event ->
            if (event.type != KeyEventType.KeyDown) {
                // Only KeyDown is acted on, so one press does not fire twice; every other event
                // returns false and passes on.
                false
            } else when (event.key) {
                Key.Escape -> {
                    // Esc is layered: with the sheet open it only closes the sheet, otherwise it
                    // leaves the screen.
                    if (state.showEditDialog) viewModel.onDismissDialog() else onBack()
                    true
                }
                Key.F12 -> {
                    // Same conditions as the Save button's enabled flag, so F12 cannot save what
                    // the button would refuse; when they fail it returns false and the key is not
                    // consumed.
                    if (state.showEditDialog &&
                        editFunctionCode.value.isNotBlank() &&
                        editKodeAkun.value.isNotBlank() &&
                        !state.isSaving
                    ) {
                        // An existing item keeps its id, while a new one gets "CA-" plus the
                        // current time in milliseconds, e.g. 1700000000000 gives
                        // "CA-1700000000000".
                        viewModel.onSave(
                            ConnectedAccountEntity(
                                id = state.editingItem?.id ?: "CA-${System.currentTimeMillis()}",
                                functionCode = editFunctionCode.value,
                                kodeAkun = editKodeAkun.value,
                                keterangan = editKeterangan.value
                            )
                        )
                        true
                    } else false
                }
                else -> false
            }
        }
    }

    LaunchedEffect(Unit) {
        // Focus is only taken when a hardware keyboard is present, since the key shortcuts are the
        // only reason this Box needs focus.
        if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
    }
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            // showSnackbar suspends until the snackbar is gone, and only then is the toast
            // consumed; if toastMessage changes first, this effect is cancelled and restarted with
            // the new text.
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }
    // Runs when the sheet opens or the edited item changes: it copies the item's fields into the
    // form, or blanks all three for a new entry. When the sheet closes nothing is reset here.
    LaunchedEffect(state.showEditDialog, state.editingItem) {
        if (state.showEditDialog) {
            state.editingItem?.let {
                editFunctionCode.value = it.functionCode
                editKeterangan.value = it.keterangan
                editKodeAkun.value = it.kodeAkun
            } ?: run {
                editFunctionCode.value = ""
                editKeterangan.value = ""
                editKodeAkun.value = ""
            }
        }
    }

    // The preview key handler sees events on their way down, before a focused child inside this
    // Box gets them. focusRequester comes before focusable so that requestFocus lands on this Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(handleKey)
            .focusable()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Connected Accounts",
                subtitle = "Penghubung fungsi ke kode akun",
                onBack = onBack,
                actions = {}
            )

            if (state.isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                // Leaves only the Column's content; the snackbar host and the sheet below sit in
                // the outer Box and are still composed while loading.
                return@Column
            }

            // Reached only after loading has finished, so an empty list here means no data rather
            // than data still coming.
            if (state.allAccounts.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Tidak ada data connected account",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                return@Column
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Tapping a row hands that entity to onEdit, which is expected to open the sheet
                // in edit mode.
                items(state.allAccounts) { account ->
                    ConnectedAccountRow(account = account, onClick = {
                        viewModel.onEdit(account)
                    })
                }
            }
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
        ) { data: SnackbarData -> CustomToastSnackbar(data = data, level = state.toastLevel) }

        if (state.showEditDialog) {
            // Created inside the if, so each opening starts from a new sheet state;
            // skipPartiallyExpanded opens it at full height.
            val sheetState =
                rememberModalBottomSheetState(skipPartiallyExpanded = true)
            CommonResponsiveSheet(
                visible = true,
                onDismiss = { viewModel.onDismissDialog() },
                sheetState = sheetState,
                isWideScreen = isWideScreen,
                widthFraction = if (isWideScreen) 0.4f else 0.9f
            ) {
                ConnectedAccountEditContent(
                    isEditMode = state.isEditMode,
                    functionCode = editFunctionCode.value,
                    onFunctionCodeChange = { editFunctionCode.value = it },
                    keterangan = editKeterangan.value,
                    onKeteranganChange = { editKeterangan.value = it },
                    kodeAkun = editKodeAkun.value,
                    onKodeAkunChange = { editKodeAkun.value = it },
                    allAkun = state.allAkun,
                    isSaving = state.isSaving,
                    onSave = {
                        val item = ConnectedAccountEntity(
                            id = state.editingItem?.id ?: "CA-${System.currentTimeMillis()}",
                            functionCode = editFunctionCode.value,
                            kodeAkun = editKodeAkun.value,
                            keterangan = editKeterangan.value
                        )
                        viewModel.onSave(item)
                    },
                    onClose = { viewModel.onDismissDialog() }
                )
            }
        }
    }
}

/**
 * Draws one link as a tappable card: function code and a one-line, ellipsized description on the
 * left, with the account code and a chevron pinned to the right.
 */
@Composable
private fun ConnectedAccountRow(account: ConnectedAccountEntity, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
        tonalElevation = 1.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = CommonUiDimens.spacingMd, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the code and icon, so a
            // long description is cut rather than pushing them off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    account.functionCode,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    account.keterangan,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                account.kodeAkun,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.tertiary
            )
            Icon(
                Icons.Default.ChevronRight,
                "",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * Stateless form for the sheet: it shows the values passed in and reports each change through the
 * callbacks. It keeps only the dropdown's open flag itself.
 */
@Composable
private fun ConnectedAccountEditContent(
    isEditMode: Boolean,
    functionCode: String,
    onFunctionCodeChange: (String) -> Unit,
    keterangan: String,
    onKeteranganChange: (String) -> Unit,
    kodeAkun: String,
    onKodeAkunChange: (String) -> Unit,
    allAkun: List<AkunEntity>,
    isSaving: Boolean,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    var akunExpanded by remember { mutableStateOf(false) }
    // Looks up the account name for the chosen code; when no account matches, the placeholder is
    // used instead, e.g. code "X" not in allAkun shows "X - -- Pilih Kode Akun --".
    val selectedAkunNama =
        allAkun.find { it.kodeAkun == kodeAkun }?.nama ?: "-- Pilih Kode Akun --"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
    ) {
        Text(
            if (isEditMode) "Edit Connected Account" else "Tambah Connected Account",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        HorizontalDivider()

        // The function code is locked while editing, so an existing link can only change its
        // description and account.
        CustomInput(
            value = functionCode, onValueChange = onFunctionCodeChange,
            label = "Function Code", readOnly = isEditMode,
            modifier = Modifier.fillMaxWidth(), contentDescription = "Kode fungsi sistem"
        )
        CustomInput(
            value = keterangan, onValueChange = onKeteranganChange,
            label = "Keterangan", modifier = Modifier.fillMaxWidth(),
            contentDescription = "Keterangan kegunaan akun ini"
        )

        ExposedDropdownMenuBox(
            expanded = akunExpanded,
            onExpandedChange = { akunExpanded = !akunExpanded }) {
            // onValueChange does nothing and the field is read-only, so the account code can only
            // be set by choosing a menu item; an empty code shows an empty field.
            CustomInput(
                value = if (kodeAkun.isNotBlank()) "$kodeAkun - $selectedAkunNama" else "",
                onValueChange = {},
                label = "Kode Akun (CoA)",
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = akunExpanded) },
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Pilih kode akun dari daftar CoA"
            )
            ExposedDropdownMenu(
                expanded = akunExpanded,
                onDismissRequest = { akunExpanded = false }
            ) {
                allAkun.forEach { akun ->
                    DropdownMenuItem(
                        text = { Text("${akun.kodeAkun} - ${akun.nama}") },
                        onClick = { onKodeAkunChange(akun.kodeAkun); akunExpanded = false }
                    )
                }
            }
        }

        Spacer(Modifier.height(CommonUiDimens.spacingSm))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A hint for the same shortcuts that handleKey in ConnectedAccountScreen implements.
            Text(
                text = "F12 = Save | Esc = Close",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.width(16.dp))
            OutlinedButton(onClick = onClose) { Text("Tutup (Esc)") }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = onSave,
                enabled = functionCode.isNotBlank() && kodeAkun.isNotBlank() && !isSaving
            ) {
                // While saving, a small spinner is drawn in front of the label inside the button.
                if (isSaving) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text("Simpan")
            }
        }
    }
}
