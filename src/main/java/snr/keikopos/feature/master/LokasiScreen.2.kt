package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel

/* --- Accessors for the screen's delegated Compose state values --- */

internal fun isWideScreenValue(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

/**
 * Reading a state's value during composition subscribes the caller, so each setter below
 * recomposes every place that read it.
 */
private fun toastLevelValue(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value
private fun setToastLevelValue(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }
private fun listLokasiValue(listLokasi: MutableState<List<LokasiModel>>): List<LokasiModel> = listLokasi.value
/**
 * Only assigning a new list notifies readers of this state, so callers must pass a fresh list;
 * changing the contents of the current one in place is not observed.
 */
private fun setListLokasiValue(listLokasi: MutableState<List<LokasiModel>>, list: List<LokasiModel>) { listLokasi.value = list }
private fun filteredLokasiValue(filteredLokasi: MutableState<List<LokasiModel>>): List<LokasiModel> = filteredLokasi.value
/**
 * The filtered list is stored separately from the full list, so each must be set on its own;
 * setting one leaves the other unchanged.
 */
private fun setFilteredLokasiValue(filteredLokasi: MutableState<List<LokasiModel>>, list: List<LokasiModel>) { filteredLokasi.value = list }
private fun searchTextValue(searchText: MutableState<String>): String = searchText.value
private fun setSearchTextValue(searchText: MutableState<String>, s: String) { searchText.value = s }
/**
 * Returns null when no item is selected.
 */
private fun lokasiItemValue(lokasiItem: MutableState<LokasiModel?>): LokasiModel? = lokasiItem.value
/**
 * Passing null clears the selected item.
 */
internal fun setLokasiItemValue(lokasiItem: MutableState<LokasiModel?>, model: LokasiModel?) { lokasiItem.value = model }
internal fun isEditValue(isEdit: MutableState<Boolean>): Boolean = isEdit.value
internal fun setIsEditValue(isEdit: MutableState<Boolean>, z: Boolean) { isEdit.value = z }
private fun showListDialogValue(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value
internal fun setShowListDialogValue(showListDialog: MutableState<Boolean>, z: Boolean) { showListDialog.value = z }
private fun showDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value
private fun setShowDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>, z: Boolean) { showDeleteConfirm.value = z }
private fun showUpgradeDialogValue(showUpgradeDialog: MutableState<Boolean>): Boolean = showUpgradeDialog.value
private fun setShowUpgradeDialogValue(showUpgradeDialog: MutableState<Boolean>, z: Boolean) { showUpgradeDialog.value = z }
private fun upgradeMessageValue(upgradeMessage: MutableState<String>): String = upgradeMessage.value
private fun setUpgradeMessageValue(upgradeMessage: MutableState<String>, s: String) { upgradeMessage.value = s }
