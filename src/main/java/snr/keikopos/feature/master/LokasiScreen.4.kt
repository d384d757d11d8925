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
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.LokasiModel

/**
 * Shows the location list with a close button; closing only hides the dialog and keeps the search
 * text and the selected item.
 */
@Composable
private fun ColumnScope.LokasiDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    lokasiItem: MutableState<LokasiModel>,
    isEdit: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Header with close button
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Daftar Lokasi",
                style = MaterialTheme.typography.titleLarge
            )
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = {
                    writeShowListDialog(showListDialog, false)
                },
                tooltip = "Tutup",
                contentDescription = "Tutup dialog daftar lokasi"
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Content
        LokasiListSection(
            isWideScreen = isWideScreen,
            searchText = searchText,
            filteredLokasi = filteredLokasi,
            lokasiItem = lokasiItem,
            isEdit = isEdit,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}

private fun handleNamaDone(
    scope: CoroutineScope,
    focusNama: FocusRequester,
    checkExisting: suspend () -> Unit,
    keyboardScope: KeyboardActionScope
) {
    // The check runs in the background, so focus moves to the name field before it finishes; the
    // keyboard scope is not used here.
    scope.launch { checkExisting() }
    focusNama.requestFocus()
}

private fun updateNamaFromText(lokasiItem: MutableState<LokasiModel>, text: String) {
    // Every keystroke is stored in proper case, so the field shows the converted text as the user
    // types.
    writeLokasiItem(lokasiItem, readLokasiItem(lokasiItem).copy(nama = text.toProperCase()))
}

private fun handleSaveDone(
    scope: CoroutineScope,
    saveLokasi: suspend () -> Unit,
    keyboardScope: KeyboardActionScope
) {
    // Saving is launched on the given scope so the keyboard action returns at once; failures are
    // left to the save routine.
    scope.launch { saveLokasi() }
}

private fun updateAlamatFromText(lokasiItem: MutableState<LokasiModel>, text: String) {
    // The address is stored in proper case on each change, the same as the name.
    writeLokasiItem(lokasiItem, readLokasiItem(lokasiItem).copy(alamat = text.toProperCase()))
}

private fun resetLokasiForm(
    focusKode: FocusRequester,
    isEdit: MutableState<Boolean>,
    lokasiItem: MutableState<LokasiModel>
) {
    // Edit mode is cleared first, so a save after the reset is treated as a new record rather than
    // an update.
    writeIsEdit(isEdit, false)
    // An empty code and name clear the form so the next entry starts a new record.
    writeLokasiItem(lokasiItem, LokasiModel("", ""))
    // Focus is only moved when a hardware keyboard is present, so no soft keyboard pops up on
    // touch-only devices after a reset.
    if (AppState.isHardwareKeyboardAvailable()) {
        focusKode.requestFocus()
    }
}

@Composable
private fun LokasiToastSnackbarContent(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    // The level is read when the snackbar is drawn, so a toast uses the level set just before it
    // was shown.
    CustomToastSnackbar(snackbarData = data, toastLevel = readToastLevel(toastLevel))
}
