package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JenisModel

// Small helpers that read and write the JenisScreen's Compose state holders (wide-screen flag,
// toast level, Jenis lists, search text, selected item, edit flag and dialog flags).

internal fun readIsWideScreen(isWideScreen: State<Boolean>) = isWideScreen.value

private fun readToastLevel(toastLevel: MutableState<ToastLevel>) = toastLevel.value

/**
 * Writing the state schedules recomposition for every composable that read it through
 * readToastLevel.
 */
private fun writeToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) {
    toastLevel.value = level
}

private fun readListJenis(listJenis: MutableState<List<JenisModel>>) = listJenis.value

/**
 * Readers are notified only when a new list is assigned here. Changing the contents of the list
 * already held does not trigger recomposition.
 */
private fun writeListJenis(listJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) {
    listJenis.value = list
}

private fun readFilteredJenis(filteredJenis: MutableState<List<JenisModel>>) = filteredJenis.value

/**
 * The filtered list is stored separately from the full list, so replacing it does not change the
 * list returned by readListJenis.
 */
private fun writeFilteredJenis(filteredJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) {
    filteredJenis.value = list
}

private fun readSearchText(searchText: MutableState<String>) = searchText.value

private fun writeSearchText(searchText: MutableState<String>, s: String) {
    searchText.value = s
}

private fun readJenisItem(jenisItem: MutableState<JenisModel?>) = jenisItem.value

/**
 * Null is accepted here and is stored as is.
 */
internal fun writeJenisItem(jenisItem: MutableState<JenisModel?>, model: JenisModel?) {
    jenisItem.value = model
}

internal fun readIsEdit(isEdit: MutableState<Boolean>) = isEdit.value

internal fun writeIsEdit(isEdit: MutableState<Boolean>, z: Boolean) {
    isEdit.value = z
}

private fun readShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>) = showDeleteConfirm.value

private fun writeShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>, z: Boolean) {
    showDeleteConfirm.value = z
}

private fun readShowListDialog(showListDialog: MutableState<Boolean>) = showListDialog.value

internal fun writeShowListDialog(showListDialog: MutableState<Boolean>, z: Boolean) {
    showListDialog.value = z
}
