package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.JenisModel

// Content of the responsive sheet that lists the Jenis entries.
@Composable
private fun ColumnScope.JenisListSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    jenisItem: MutableState<JenisModel>,
    isEdit: MutableState<Boolean>,
    ) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title row and close button appear only on wide screens; on narrow screens the sheet
        // has no close button of its own here.
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Daftar Jenis",
                    style = MaterialTheme.typography.titleLarge
                )

                CustomIconButton(
                    imageVector = Icons.Default.Cancel,
                    onClick = { showListDialog.value = false },
                    contentDescription = "Tutup dialog daftar jenis",
                    tooltip = "Tutup"
                )
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        JenisListSection(
            isWideScreen = isWideScreen,
            searchText = searchText,
            filteredJenis = filteredJenis,
            jenisItem = jenisItem,
            isEdit = isEdit,
            showListDialog = showListDialog,
            modifier = Modifier.Companion.fillMaxSize(),
        )
    }
}

@Composable
private fun SearchLeadingIcon(showListDialog: MutableState<Boolean>) {
    CustomIconButton(
        Icons.Default.Search,
        { showListDialog.value = true },
        contentDescription = "Cari jenis",
        tooltip = "Cari",
        tint = MaterialTheme.colorScheme.primary
    )
}

// Checks for an existing entry in the background, then moves focus to the name field.
private fun KeyboardActionScope.onKodeDone(scope: CoroutineScope, focusNama: FocusRequester, checkExisting: suspend () -> Unit) {
    // The check is launched, not awaited, so focus moves to the name field at once and the check
    // may finish after the user has started typing.
    scope.launch { checkExisting() }
    focusNama.requestFocus()
}

private fun onNamaChange(jenisItem: MutableState<JenisModel>, it: String) {
    // Every keystroke rewrites the name through toProperCase, so the field always shows the cased
    // form rather than the raw input.
    jenisItem.value = jenisItem.value.copy(nama = toProperCase(it))
}

private fun KeyboardActionScope.onSaveAction(scope: CoroutineScope, saveJenis: suspend () -> Unit) {
    // Saving runs in the given scope, so it outlives this keyboard action but is cancelled with
    // that scope.
    scope.launch {
        saveJenis()
    }
}

private fun onKeteranganChange(jenisItem: MutableState<JenisModel>, it: String) {
    jenisItem.value = jenisItem.value.copy(keterangan = toProperCase(it))
}

private fun onDoneItem(focusKode: FocusRequester, isEdit: MutableState<Boolean>, jenisItem: MutableState<JenisModel>) {
    isEdit.value = false
    // Clearing to an empty code and name resets the form for a new entry; isEdit is cleared first
    // so the blank item is never treated as an edit.
    jenisItem.value = JenisModel(kode = "", nama = "")
    // Focus returns to the code field only with a hardware keyboard, so a touch-only device does
    // not pop up the on-screen keyboard after each save.
    if (AppState.isHardwareKeyboardAvailable()) {
        focusKode.requestFocus()
    }
}

@Composable
private fun JenisSnackbar(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    // The level is read from state at each recomposition, so changing toastLevel restyles the
    // snackbar currently shown.
    CustomToastSnackbar(
        snackbarData = data,
        level = toastLevel.value
    )
}
