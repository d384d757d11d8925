/*
 * Extension functions on PenjualanViewModel that drive the sales history panel, the
 * pending-transaction dialogs and restoring or voiding past transactions. Most handlers replace
 * the immutable state with a copy carrying the new filter, flag or selection, then call
 * loadTransactions to refresh the lists. Row actions take an index into historyList or pendingList
 * and do nothing when it is out of range. Edit, void and restore are wrapped in
 * checkAuthorization, and deleteHistory only opens the void dialog rather than voiding anything
 * itself.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualHeadModel
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.models.VoidPreviewData

/**
 * Restores a transaction by its noTrx, shows a toast and reloads the lists on success. On failure
 * it shows the exception message instead.
 */
fun PenjualanViewModel.undeleteHistory(item: JualHeadModel) {
    scope.launch {
        try {
            jualRepository.undeleteTransaction(item.noTrx)
            notify("Transaksi berhasil dipulihkan", ToastLevel.Success)
            loadTransactions()
        } catch (e: Exception) {
            notify("Gagal memulihkan: ${e.message}", ToastLevel.Danger)
        } finally {
            // Always clear the busy flag, whatever the outcome
            state = state.copy(isHistoryLoading = false)
        }
    }
}

/**
 * Opening the panel moves focus to History and triggers a reload, while closing it only returns
 * focus to Kode.
 */
internal fun PenjualanViewModel.toggleHistory() {
    val newValue = !state.showHistory
    state = state.copy(
        showHistory = newValue,
        focusRequesterTarget = if (newValue) PenjualanState.FocusTarget.History else PenjualanState.FocusTarget.Kode
    )
    if (newValue) loadTransactions()
}

internal fun PenjualanViewModel.onHistoryDateFilterChange(filter: String) {
    // Today is taken in the system time zone, and LocalDate.toString gives it as an ISO yyyy-MM-dd
    // string.
    val today = kotlin.time.Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    // Empty range bounds fall back to today
    val activeStart = state.historyStartDate.ifEmpty { today }
    val activeEnd = state.historyEndDate.ifEmpty { today }
    
    // Writing the resolved bounds back into state lets the range filter start from concrete dates
    // instead of empty strings.
    state = state.copy(
        historyDateFilter = filter,
        historyStartDate = activeStart,
        historyEndDate = activeEnd
    )
    loadTransactions()
}

internal fun PenjualanViewModel.onHistoryStartDateChange(date: String) {
    state = state.copy(historyStartDate = date)
    loadTransactions()
}

internal fun PenjualanViewModel.onHistoryEndDateChange(date: String) {
    state = state.copy(historyEndDate = date)
    loadTransactions()
}

internal fun PenjualanViewModel.applyHistoryDateRange(start: String, end: String) {
    state = state.copy(
        historyStartDate = start, 
        historyEndDate = end
    )
    loadTransactions()
}

internal fun PenjualanViewModel.onHistorySearchQueryChange(query: String) {
    state = state.copy(historySearchQuery = query)
    loadTransactions()
}

internal fun PenjualanViewModel.onHistorySearchCategoryChange(category: String) {
    state = state.copy(historySearchCategory = category)
    loadTransactions()
}

internal fun PenjualanViewModel.openPendingList() {
    // The reload is started before the dialog is marked visible.
    loadTransactions()
    state = state.copy(isPendingVisible = true)
}

internal fun PenjualanViewModel.closePendingList() {
    state = state.copy(isPendingVisible = false)
}

internal fun PenjualanViewModel.openPendingSave() {
    // An empty cart cannot be saved as pending, so the user gets a warning and the save dialog
    // stays closed.
    if (state.cartItems.isEmpty()) {
        notify("Keranjang masih kosong", ToastLevel.Warning)
        return
    }
    state = state.copy(isPendingSaveVisible = true)
}

internal fun PenjualanViewModel.closePendingSave() {
    state = state.copy(isPendingSaveVisible = false)
}

internal fun PenjualanViewModel.applyPending(index: Int) {
    val tx = state.pendingList.getOrNull(index) ?: return
    loadPendingFromServer(tx)
}

internal fun PenjualanViewModel.applyHistory(index: Int) {
    val rawTx = state.historyList.getOrNull(index) ?: return
    loadHistoryDetails(rawTx)
}

internal fun PenjualanViewModel.onHistoryExpand(id: String) {
    // Details already cached for this id are reused, so each row is fetched at most once after a
    // successful load.
    if (state.historyDetails.containsKey(id)) return // Already loaded

    scope.launch {
        val tx = state.historyList.find { it.id == id } ?: return@launch
        try {
            // If this throws, the error is only printed and nothing is cached, so expanding the
            // row again retries the fetch.
            val details = localJualRepository.getJualDetails(tx.noTrx)
            // A new map is built and swapped into state instead of mutating the existing
            // historyDetails map.
            val currentDetails = state.historyDetails.toMutableMap()
            currentDetails[id] = details
            state = state.copy(historyDetails = currentDetails)
        } catch (e: Exception) {
            println("Error expanding history: ${e.message}")
        }
    }
}

internal fun PenjualanViewModel.editHistory(index: Int) {
    checkAuthorization {
        applyHistory(index)
    }
}

internal fun PenjualanViewModel.deleteHistory(index: Int) {
    val tx = state.historyList.getOrNull(index) ?: return
    checkAuthorization {
        // Voiding happens later through the reason dialog. The PIN input is cleared, the preview's
        // item count is fixed at 0, and a null total is shown as 0.0.
        state = state.copy(
            showVoidReasonDialog = true,
            supervisorPinInput = "",
            voidTargetType = "VOID",
            voidTargetNoTrx = tx.noTrx,
            voidPreview = VoidPreviewData(
                noTrx = tx.noTrx,
                total = tx.total ?: 0.0,
                totalItem = 0,
                namaCustomer = tx.namaCustomer,
                voidType = "VOID"
            )
        )
    }
}

internal fun PenjualanViewModel.undeleteHistory(index: Int) {
    val tx = state.historyList.getOrNull(index) ?: return
    checkAuthorization {
        // The loading flag set here is cleared in the finally block of undeleteHistory(item).
        state = state.copy(
            isHistoryLoading = true
        )

        scope.launch {
            // tx is a JualHeadModel, so this call resolves to the JualHeadModel overload and not
            // back to this Int overload.
            undeleteHistory(tx)
        }
    }
}
