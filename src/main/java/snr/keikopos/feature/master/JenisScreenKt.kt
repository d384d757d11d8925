/*
 * Builds the Compose screen for maintaining jenis records: a form for kode and nama with save,
 * update and delete actions, and, on wide screens, a searchable table of existing entries beside
 * it. JenisScreen loads the list once with "-", collects jenisList from JenisViewModel and filters
 * it locally by the search text. Tapping a table row copies that entry into viewModel.jenisItem
 * and switches the form to edit mode. Save and delete calls go to the view model, and their
 * outcomes come back through viewModel.response, which shows a snackbar, resets the form and
 * reloads the list on success. JenisCardView and JenisListDialog form a dialog picker over the
 * same list that writes the chosen entry through updateJenisItem.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.SignalCellularAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.min
import kotlinx.coroutines.launch
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput

@Composable
fun JenisScreen(
    onBack: () -> Unit,
    onResult: (JenisEntity) -> Unit = {}
) {
    // The factory lambda builds a JenisViewModel with no arguments, and viewModel() keeps it for
    // the owning screen, so form state and the list survive recomposition.
    val viewModel: JenisViewModel = viewModel { JenisViewModel() }
    val isWideScreen by rememberIsWideScreen()
    // Delegating a var to the view model's state means every edit in the form and every row tap
    // writes straight into viewModel.jenisItem, which the validation and save helpers read back
    // through jenisItem.value.
    var jenisItem by viewModel.jenisItem

    val jenisList by viewModel.jenisList.collectAsState()
    val errorMessage by viewModel.errorMessage

    var searchText by remember { mutableStateOf("") }
    // Seeded from the list at first composition only; after that the filter effect below is the
    // only thing that replaces it.
    var filteredJenis by remember { mutableStateOf(jenisList) }
    var isEdit by remember { mutableStateOf(false) }
    var showListDialog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // The snackbar host state is shared by the view model error messages and by onMessage, so only
    // one snackbar shows at a time and later ones queue behind it.
    val snackbarHostState = androidx.compose.runtime.remember { androidx.compose.material3.SnackbarHostState() }
    // Stays null until onMessage sets it, and it is passed to toastLevelSnackbar when each
    // snackbar is drawn. Error-message snackbars do not change it, so they render with whatever
    // level was last set.
    var toastLevel by androidx.compose.runtime.remember { mutableStateOf<MessageType?>(null) }
    val scope = rememberCoroutineScope()

    // Shows a message in the snackbar with the given level
    fun onMessage(message: String, type: MessageType) {
        // The level is set before the launch so that the snackbar drawn for this message already
        // sees the new level.
        toastLevel = type
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // Keyed on the message, so a new error cancels a snackbar that is still showing and starts
    // over. clearError runs only after showSnackbar returns, which happens when the snackbar is
    // dismissed. Clearing changes the key to null, so the effect runs once more, shows nothing and
    // clears again.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
            snackbarHostState.showSnackbar(message = errorMessage!!, actionLabel = "OK")
        }
        viewModel.clearError()
    }

    /* ---------------- DATA BINDING ---------------- */
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. The list that arrives is what both the table and
        // the duplicate-kode check in checkExisting read.
        viewModel.getJenisList("-")
    }

    /* ---------------- FILTER LIST ---------------- */
    LaunchedEffect(jenisList, searchText) {
        // Case-insensitive substring match on kode or nama, with a null nama treated as empty. An
        // empty search text matches every entry because every string contains "". For example,
        // "ba" keeps an entry with kode "BAJ" and also one named "Bahan".
        filteredJenis = jenisList.filter {
            it.kode.lowercase().contains(searchText.lowercase()) ||
                    (it.nama ?: "").lowercase().contains(searchText.lowercase())
        }
    }

    /* ---------------- HANDLE RESPONSE ---------------- */
    LaunchedEffect(viewModel.response) {
        // Collects for as long as the screen stays composed. Each result of create, update or
        // delete lands here, whichever button started it.
        viewModel.response.collect { response ->
            when (response) {
                is NetworkResponse.Success<*> -> {
                    // A success must carry a String in data, because the cast fails otherwise.
                    // After the message, the form is emptied, edit mode is left and the list is
                    // fetched again so the table shows the change.
                    onMessage(response.data as String, MessageType.SUCCESS)
                    viewModel.updateJenisItem(JenisEntity())
                    isEdit = false
                    viewModel.getJenisList("-")
                }
                is NetworkResponse.Error -> {
                    // On error the form keeps its contents and edit mode, so the user can correct
                    // the input and try again.
                    onMessage(response.message, MessageType.ERROR)
                }
            }
        }
    }

    /* ---------------- FOCUS ---------------- */
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Puts the cursor in the kode field on first composition. focusKode must already be attached
    // to that field by then, which holds because effects run after the first layout.
    LaunchedEffect(Unit) { focusKode.requestFocus() }

    /* ---------------- VALIDATION ---------------- */
    // Returns true when the entered kode may be used
    suspend fun checkExisting(): Boolean {
        // In edit mode this returns false straight away, so pressing Next on the kode field does
        // not move focus to nama while an existing entry is loaded.
        if (isEdit) return false
        val kode = viewModel.jenisItem.value.kode
        viewModel.checkJenisExistence(kode)
        // The duplicate test runs against the locally collected jenisList and compares kode
        // exactly, so case matters. For example, "abc" does not clash with "ABC".
        val newKode = jenisList.find { it.kode == kode }
        if (newKode != null) {
            onMessage("Jenis sudah ada", MessageType.ERROR)
            // On a clash the kode is cleared and nama is set to "--", and focus goes back to the
            // kode field so another code can be typed.
            viewModel.updateJenisItem(viewModel.jenisItem.value.copy(kode = "", nama = "--"))
            focusKode.requestFocus()
            return false
        }
        return true
    }

    // Checks the fields in order and reports only the first problem found: an empty kode gives a
    // warning and focuses kode, then a null or empty nama gives a warning and focuses nama. Only
    // when both are filled does it return true.
    fun validateInput(): Boolean {
        val j = viewModel.jenisItem.value
        when {
            j.kode.isEmpty() -> {
                onMessage("Kode jenis harus diisi", MessageType.WARNING)
                focusKode.requestFocus()
            }
            j.nama?.isEmpty() ?: true -> {
                onMessage("Nama jenis harus diisi", MessageType.WARNING)
                focusNama.requestFocus()
            }
            else -> return true
        }
        return false
    }

    suspend fun saveJenis() {
        // Does nothing while the view model reports loading, which keeps a second tap from sending
        // a duplicate request.
        if (viewModel.isLoading.value) return
        if (validateInput()) {
            // The request runs in its own coroutine, so saveJenis returns before the server
            // answers. The result is handled only by the response collector above. Edit mode picks
            // updateJenis and otherwise createJenis, and both are given the current kode.
            scope.launch {
                if (isEdit) viewModel.updateJenis(viewModel.jenisItem.value.kode)
                else viewModel.createJenis(viewModel.jenisItem.value.kode)
            }
        }
    }

    suspend fun deleteJenis() {
        val j = viewModel.jenisItem.value
        // Deleting needs a loaded entry, meaning both kode and nama are non-empty. A freshly reset
        // form, or one left with just a typed kode, gets the warning instead.
        if (j.kode.isEmpty() || j.nama.isNullOrEmpty()) {
            onMessage("Data belum dimuat", MessageType.WARNING)
            return
        }
        // Success comes back through the response flow, which clears the form and reloads the list
        // just as a save does.
        scope.launch { viewModel.deleteJenis(j.kode) }
    }

    @Composable
    fun JenisListSection(
        modifier: Modifier = Modifier
    ) {
        // Width per table column. The action column defaults to 0.dp, and narrow screens use that
        // default because they draw an icon there instead of a text column.
        data class ColumnWidths(
            val kode: Dp,
            val nama: Dp,
            val action: Dp = 0.dp
        )

        // Proportions for different screen sizes
        val widths =
            if (isWideScreen)
                    // The fractions are passed to fw() and sum to 1 in both layouts: 0.15 + 0.75 +
                    // 0.10 on wide screens and 0.20 + 0.80 on narrow ones.
                    ColumnWidths(
                            kode = 0.15f.fw(), // 15%
                            nama = 0.75f.fw(), // 75%
                            action = 0.10f.fw() // 10%
                    )
                else
                    ColumnWidths(
                            kode = 0.20f.fw(), // 20%
                            nama = 0.80f.fw() // 80%
                    )

        fun setSearchText(changedText: String) {
            /**
             * Changing searchText re-keys the filter effect in JenisScreen, so the table updates
             * after the next recomposition.
             */
            searchText = changedText
        }

        Column(
            modifier =
                modifier
                    .fillMaxHeight()
                    .then(
                            if (!isWideScreen) Modifier.fillMaxWidth(0.95f) // Portrait: almost full mobile width
                        else Modifier.fillMaxWidth()
                    )
        ) {
            // Search Bar
            CustomInput(
                value = searchText,
                onValueChange = { setSearchText(it) },
                label = "Cari jenis...",
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
            )

            // weight(1f) lets the bordered table take all height left under the search bar inside
            // the column.
            Surface(
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth().weight(1f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Header
                    Row(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.primaryContainer)
                                    .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                                "Kode",
                                modifier = Modifier.width(widths.kode),
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.labelMedium
                        )
                        // The header uses 16.dp here while data rows use 8.dp between kode and
                        // nama, so header and row text do not start at exactly the same x
                        // position.
                        Spacer(Modifier.width(16.dp))
                        Text(
                                "Nama Jenis",
                                modifier = Modifier.width(widths.nama),
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                style = MaterialTheme.typography.labelMedium
                        )
                        Spacer(Modifier.width(12.dp))

                        // Narrow screens show only an icon where wide screens show the "Opsi Aksi"
                        // heading.
                        if (!isWideScreen) {
                            Icon(
                                    Icons.Outlined.SignalCellularAlt,
                                    contentDescription = "Opsi Aksi",
                                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                                    modifier = Modifier.size(20.dp)
                            )
                        } else {
                            Text(
                                    "Opsi Aksi",
                                    modifier = Modifier.width(widths.action),
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }

                    // Empty Row for dynamic height (ensures table looks full)
                    Row(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.surface)
                                    .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Blank cells with the same widths and text style as a data row give a
                        // fixed spacer row under the header.
                        Text("", modifier = Modifier.width(widths.kode), style = MaterialTheme.typography.bodyMedium)
                        Text("", modifier = Modifier.width(widths.nama), style = MaterialTheme.typography.bodyMedium)
                        if (!isWideScreen) {
                            Text("", modifier = Modifier.weight(1f))
                        } else {
                            Text("", modifier = Modifier.width(widths.action), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                    // weight(1f) inside the Surface column gives the list the remaining height, so
                    // long lists scroll inside the table instead of growing the page.
                    LazyColumn(
                            state = rememberLazyListState(),
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(bottom = 16.dp)
                    ) {
                        // A row is highlighted when its kode equals the form's kode, so typing a
                        // kode that already exists also highlights that row.
                        items(filteredJenis) { jenis ->
                            val selected = jenisItem.kode == jenis.kode

                            val backgroundColor =
                                if (selected) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surface

                            // A tap loads the entry into the form, switches to edit mode and sets
                            // showListDialog to false. Only onClick is given to combinedClickable,
                            // so long press does nothing extra.
                            Row(
                                    modifier =
                                        Modifier.fillMaxWidth()
                                            .background(backgroundColor)
                                            .combinedClickable(
                                                onClick = {
                                                    jenisItem = jenis
                                                    isEdit = true
                                                    showListDialog = false
                                                }
                                            )
                                            .padding(vertical = 8.dp, horizontal = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                        jenis.kode,
                                        modifier = Modifier.width(widths.kode),
                                        style = MaterialTheme.typography.bodyMedium
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                        jenis.nama ?: "",
                                        modifier = Modifier.width(widths.nama),
                                        style = MaterialTheme.typography.bodyMedium
                                )

                                // Narrow rows end with a weighted blank cell that fills the
                                // leftover width, while wide rows keep the fixed action width so
                                // they line up with the header.
                                if (!isWideScreen) {
                                    Text("", modifier = Modifier.weight(1f))
                                } else {
                                    Text("", modifier = Modifier.width(widths.action), style = MaterialTheme.typography.bodyMedium)
                                }

                            }

                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }

                        // The empty message depends on filteredJenis, so it appears both when no
                        // data has loaded and when the search matches nothing.
                        if (filteredJenis.isEmpty()) {
                            item {
                                Box(
                                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                                        contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                            "Tidak ada data jenis",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /* ---------------- UI ---------------- */
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The form takes weight 0.4 beside the table on wide screens and the full width (weight 1)
        // on narrow ones.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // Only the form column scrolls as a page, and the table scrolls on its own inside its
            // LazyColumn.
            val pageScroll = rememberScrollState()

            // LEFT: ENTRY FORM
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen) 0.4f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(pageScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (isEdit) "Edit Jenis" else "Tambah Jenis Baru",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // The kode field reads and writes viewModel.jenisItem through the delegated
                // jenisItem, so the saved value is always what is shown here.
                CustomInput(
                    value = jenisItem.kode,
                    onValueChange = { jenisItem = jenisItem.copy(kode = it) },
                    label = "Kode",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusKode)
                        .onKeyEvent {
                            // Only key-down events are checked. Left arrow sets showListDialog and
                            // returns true, which consumes the key. Every other key returns false
                            // so normal typing and cursor movement go on.
                            if (it.type == KeyEventType.KeyDown) {
                                when (it.key) {
                                    Key.DirectionLeft -> { showListDialog = true; true }
                                    else -> false
                                }
                            } else false
                        },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        scope.launch { if (checkExisting()) focusNama.requestFocus() }
                    }),
                    supportingText = if (!isWideScreen) {
                        { IconButton(onClick = { showListDialog = true }) { Icon(Icons.Default.List, "List") } }
                    } else null,
                    placeholder = "Kode unik jenis barang"
                )

                Spacer(Modifier.height(8.dp))

                CustomInput(
                    value = jenisItem.nama ?: "",
                    onValueChange = { jenisItem = jenisItem.copy(nama = it) },
                    label = "Nama Jenis",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveJenis() } }),
                    placeholder = "Nama jenis atau kelompok barang"
                )

                Spacer(Modifier.height(24.dp))

                // ACTIONS
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    CustomButton(
                        text = if (isEdit) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveJenis() } },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        description = "Simpan data jenis ke database"
                    )
                    // Resetting to a new JenisEntity and leaving edit mode also removes the
                    // highlight from the table row and hides the HAPUS button.
                    CustomButton(
                        text = "BATAL",
                        onClick = {
                            focusKode.requestFocus()
                            isEdit = false
                            jenisItem = JenisEntity()
                        },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        containerColor = MaterialTheme.colorScheme.error,
                        description = "Batalkan dan reset form"
                    )
                }

                // HAPUS appears only in edit mode, which is entered when a row is tapped.
                if (isEdit) {
                    Spacer(Modifier.height(8.dp))
                    CustomButton(
                        text = "HAPUS",
                        onClick = { showDeleteConfirm = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        containerColor = MaterialTheme.colorScheme.error,
                        description = "Hapus data jenis dari database"
                    )
                }
                if (showDeleteConfirm) {
                    // Confirming closes the dialog at once and the delete runs in the background.
                    // deleteJenis still refuses if the form no longer holds a loaded entry.
                    snr.keikopos.global.CustomDialog(
                        title = "Hapus Jenis?",
                        text = "Yakin ingin menghapus jenis ini?",
                        onConfirm = {
                            scope.launch { deleteJenis() }
                            showDeleteConfirm = false
                        },
                        onDismiss = { showDeleteConfirm = false },
                        confirmLabel = "HAPUS",
                        dismissLabel = "BATAL",
                        buttonCount = 2,
                        type = snr.keikopos.global.DialogType.QUESTION
                    )
                }
            }

            // RIGHT: JENIS LIST (Visible only on Tablet)
            if (isWideScreen) {
                Spacer(Modifier.width(32.dp))
                // The list section reads the screen's own state (searchText, filteredJenis,
                // jenisItem) directly, so it must stay nested inside JenisScreen.
                JenisListSection(
                    modifier = Modifier.weight(0.6f).fillMaxHeight()
                )
            }
        }

        // SNACKBAR HOST
        androidx.compose.material3.SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
            snackbar = { data -> snr.keikopos.global.toastLevelSnackbar(toastLevel, data) }
        )
    }
}

/**
 * Draws one entry as a card for the picker dialog. A tap hands the entry to
 * viewModel.updateJenisItem, and isSelected sets the 15% primary tint and a 4.dp elevation.
 */
@Composable
fun JenisCardView(
    jenis: JenisEntity,
    isEdit: Boolean,
    viewModel: JenisViewModel,
    isSelected: Boolean
) {
    val backgroundColor =
        if (isSelected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
        } else {
            MaterialTheme.colorScheme.surface
        }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                viewModel.updateJenisItem(jenis)
            },
        colors = CardDefaults.cardColors(containerColor = backgroundColor),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isSelected) 4.dp else 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kode Badge
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                modifier = Modifier.padding(end = 12.dp)
            ) {
                // The kode sits in a small tinted badge, and a null nama is shown as "-".
                Text(
                    text = jenis.kode,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = jenis.nama ?: "-",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            Icon(
                Icons.Outlined.SignalCellularAlt,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline
            )
        }
    }
}

/**
 * Shows the jenis list in a dialog with its own search box. Cards report taps to the view model
 * through JenisCardView, and the dialog closes only through onDismiss from an outside tap or the
 * TUTUP button.
 */
@Composable
fun JenisListDialog(
    onDismiss: () -> Unit,
    onSelect: (JenisEntity) -> Unit,
    viewModel: JenisViewModel,
    selectedItem: JenisEntity,
    initialSearch: String
) {
    // Taken from initialSearch when the dialog first composes. With no key on remember, later
    // changes to initialSearch are not picked up while the dialog stays open.
    var searchText by remember { mutableStateOf(initialSearch) }
    val focusKode = remember { FocusRequester() }

    // Gives the search field focus as soon as the dialog opens, so typing filters right away.
    LaunchedEffect(Unit) { focusKode.requestFocus() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text("Pilih Jenis Barang") },
        text = {
            Column {
                CustomInput(
                    value = searchText,
                    onValueChange = { searchText = it },
                    label = "Cari berdasarkan kode atau nama...",
                    leadingIcon = { Icon(Icons.Default.Search, "Search") },
                    modifier = Modifier.focusRequester(focusKode)
                )
                Spacer(Modifier.height(8.dp))

                // Matches kode or nama ignoring case. A null nama never matches, but an empty
                // search still keeps every entry because contains("") is true.
                val filtered = viewModel.jenisList.collectAsState().value.filter {
                    it.kode.contains(searchText, ignoreCase = true) ||
                            (it.nama?.contains(searchText, ignoreCase = true) ?: false)
                }
                LazyColumn(
                    state = rememberLazyListState(),
                    modifier = Modifier.height(
                        min(viewModel.jenisList.collectAsState().value.size * 72, 300).dp
                    ),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Items are keyed by kode, so each kode must be unique in the list because
                    // LazyColumn does not accept duplicate keys. Selection compares kode with
                    // selectedItem.
                    items(filtered, key = { it.kode }) { jenis ->
                        JenisCardView(
                            jenis = jenis,
                            isEdit = false,
                            viewModel = viewModel,
                            isSelected = jenis.kode == selectedItem.kode
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // This item is always added, but it draws the empty message only when the
                    // filter leaves nothing to show.
                    item {
                        if (filtered.isEmpty()) {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "Tidak ada data jenis",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
        },
        dismissButton = {
            CustomButton("TUTUP", onClick = onDismiss, icon = Icons.Default.Cancel)
        }
    )
}
