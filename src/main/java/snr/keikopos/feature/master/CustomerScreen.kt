package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel

// Accessors for the delegated Compose state of the customer screen.
// Each pair reads or writes one piece of state.
private fun readTipeOptions(tipeOptionsDelegate: MutableState<List<String>>): List<String> {
    // Reading value inside a composable subscribes it, so a later write recomposes every reader.
    val tipeOptions = tipeOptionsDelegate.value
    return tipeOptions
}

fun writeTipeOptions(tipeOptionsDelegate: MutableState<List<String>>, list: List<String>) {
    val tipeOptions = list
    tipeOptionsDelegate.value = tipeOptions
}

/**
 * This takes a read-only State, so this screen can only observe the value and has no matching
 * writer.
 */
fun readIsWideScreen(isWideScreenDelegate: State<Boolean>): Boolean {
    val isWideScreen = isWideScreenDelegate.value
    return isWideScreen
}

private fun readToastLevel(toastLevelDelegate: MutableState<ToastLevel>): ToastLevel {
    val toastLevel = toastLevelDelegate.value
    return toastLevel
}

private fun writeToastLevel(toastLevelDelegate: MutableState<ToastLevel>, level: ToastLevel) {
    val toastLevel = level
    toastLevelDelegate.value = toastLevel
}

private fun readListCustomer(listCustomerDelegate: MutableState<List<CustomerModel>>): List<CustomerModel> {
    val listCustomer = listCustomerDelegate.value
    return listCustomer
}

/**
 * Compose only notices a new assignment to value. A changed customer list must be passed in as a
 * new list, because edits made inside the old list would not redraw the screen.
 */
private fun writeListCustomer(
    listCustomerDelegate: MutableState<List<CustomerModel>>,
    list: List<CustomerModel>
) {
    val listCustomer = list
    listCustomerDelegate.value = listCustomer
}

private fun readFilteredCustomer(filteredCustomerDelegate: MutableState<List<CustomerModel>>): List<CustomerModel> {
    val filteredCustomer = filteredCustomerDelegate.value
    return filteredCustomer
}

/**
 * The filtered list has its own state apart from the full list. Writing one never updates the
 * other, so after the full list changes the filter must be written again.
 */
private fun writeFilteredCustomer(
    filteredCustomerDelegate: MutableState<List<CustomerModel>>,
    list: List<CustomerModel>
) {
    val filteredCustomer = list
    filteredCustomerDelegate.value = filteredCustomer
}

private fun readSearchText(searchTextDelegate: MutableState<String>): String {
    val searchText = searchTextDelegate.value
    return searchText
}

private fun writeSearchText(searchTextDelegate: MutableState<String>, s: String) {
    val searchText = s
    searchTextDelegate.value = searchText
}

fun readCustomerItem(customerItemDelegate: MutableState<CustomerModel>): CustomerModel {
    val customerItem = customerItemDelegate.value
    return customerItem
}

/**
 * The whole model is replaced. To change one field, pass in a new model, since only the assignment
 * triggers recomposition.
 */
fun writeCustomerItem(customerItemDelegate: MutableState<CustomerModel>, model: CustomerModel) {
    val customerItem = model
    customerItemDelegate.value = customerItem
}

fun readIsEdit(isEditDelegate: MutableState<Boolean>): Boolean {
    val isEdit = isEditDelegate.value
    return isEdit
}

fun writeIsEdit(isEditDelegate: MutableState<Boolean>, value: Boolean) {
    val isEdit = value
    isEditDelegate.value = isEdit
}

private fun readShowListDialog(showListDialogDelegate: MutableState<Boolean>): Boolean {
    val showListDialog = showListDialogDelegate.value
    return showListDialog
}

fun writeShowListDialog(showListDialogDelegate: MutableState<Boolean>, value: Boolean) {
    val showListDialog = value
    showListDialogDelegate.value = showListDialog
}

private fun readShowScanner(showScannerDelegate: MutableState<Boolean>): Boolean {
    val showScannerDialog = showScannerDelegate.value
    return showScannerDialog
}

private fun writeShowScanner(showScannerDelegate: MutableState<Boolean>, value: Boolean) {
    val showScannerDialog = value
    showScannerDelegate.value = showScannerDialog
}

private fun readShowDeleteConfirm(showDeleteConfirmDelegate: MutableState<Boolean>): Boolean {
    val showDeleteConfirmDialog = showDeleteConfirmDelegate.value
    return showDeleteConfirmDialog
}

private fun writeShowDeleteConfirm(showDeleteConfirmDelegate: MutableState<Boolean>, value: Boolean) {
    val showDeleteConfirmDialog = value
    showDeleteConfirmDelegate.value = showDeleteConfirmDialog
}

private fun readShowCustomerTypeSheet(showCustomerTypeSheetDelegate: MutableState<Boolean>): Boolean {
    val showCustomerTypeSheet = showCustomerTypeSheetDelegate.value
    return showCustomerTypeSheet
}

private fun writeShowCustomerTypeSheet(showCustomerTypeSheetDelegate: MutableState<Boolean>, value: Boolean) {
    val showCustomerTypeSheet = value
    showCustomerTypeSheetDelegate.value = showCustomerTypeSheet
}

private fun readIsProcessing(isProcessingDelegate: MutableState<Boolean>): Boolean {
    val isProcessing = isProcessingDelegate.value
    return isProcessing
}

/**
 * Each flag here is a separate state, so setting one flag never clears another.
 */
private fun writeIsProcessing(isProcessingDelegate: MutableState<Boolean>, value: Boolean) {
    val isProcessing = value
    isProcessingDelegate.value = isProcessing
}
