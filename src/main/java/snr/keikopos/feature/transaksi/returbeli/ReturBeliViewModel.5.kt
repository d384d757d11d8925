package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.util.DateTimeUtils

class ReturBeliViewModel {
    private val scope: CoroutineScope

    private fun resetInput() {
        state = state.copy(
            inputSatuan = "",
            inputLevel = 1.0,
            inputQty = 0.0,
            satuanMisc = null,
            currentBarangSatuans = emptyList(),
            hasPendingChanges = false,
            searchResults = emptyList(),
            barangReturBeli = null,
            searchQuery = "",
        )
    }

    fun onNonTunaiChange(value: Double) {
        // NaN is caught first because it fails every comparison and would otherwise pass through
        // unchanged. Example: grandTotal 100.0, value 150.0 gives nonTunai 100.0 and cash 0.0.
        val clamped = when {
            value.isNaN() -> 0.0
            value < 0.0 -> 0.0
            value > state.grandTotal -> state.grandTotal
            else -> value
        }
        state = state.copy(
            returHead = state.returHead.copy(
                nominal = state.grandTotal,
                nonTunai = clamped,
                cash = state.grandTotal - clamped,
            )
        )
    }

    /**
     * Sync nominal, nonTunai (clamped) & cash with the current grand total.
     */
    private fun refreshPaymentFields() {
        val nominal = state.grandTotal
        // A missing nonTunai counts as 0.0, so the whole grand total goes to cash. A stored value
        // above a reduced total is cut down to it, keeping cash at zero or above.
        val nonTunai = (state.returHead.nonTunai ?: 0.0).let {
            when {
                it < 0.0 -> 0.0
                it > nominal -> nominal
                else -> it
            }
        }
        val cash = nominal - nonTunai
        state = state.copy(
            returHead = state.returHead.copy(
                nominal = nominal,
                nonTunai = nonTunai,
                cash = cash,
            )
        )
    }

    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val kodeBarang = item.kodeBarang ?: return
        // Batches are loaded synchronously before the dialog is shown
        val batches = try { runBlocking { loadBatches(kodeBarang) } } catch (_: Exception) { emptyList() }
        state = state.copy(
            showBatchDialog = true,
            batchDialogIndex = index,
            batchDialogBatches = batches,
            inputBatch = item.noBatch ?: "",
            inputTglExpired = item.tglExpired ?: "",
        )
    }

    fun closeBatchDialog() {
        state = state.copy(
            showBatchDialog = false,
        )
    }

    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val idx = state.batchDialogIndex
        // The dialog index may be stale if the cart changed while the dialog was open, so an
        // out-of-range index is ignored.
        if (idx < 0 || idx >= state.cartItems.size) return
        val updated = state.cartItems[idx]
        val newCartItems = state.cartItems.toMutableList()
        // Blank batch or expiry values are stored as null rather than empty strings.
        newCartItems[idx] = updated.copy(
            noBatch = noBatch.ifBlank { null },
            tglExpired = tglExpired.ifBlank { null },
        )
        state = state.copy(
            showBatchDialog = false,
            cartItems = newCartItems,
        )
    }

    fun removeItem(index: Int) {
        val newList = state.cartItems.toMutableList()
        // removeAt throws IndexOutOfBoundsException for an index outside the cart; there is no
        // bounds check here.
        newList.removeAt(index)
        state = state.copy(cartItems = newList)
        // Removing an item changes the grand total, so nominal, nonTunai and cash are recomputed
        // to keep cash equal to nominal minus nonTunai.
        refreshPaymentFields()
    }

    fun saveTransaction() {
        if (state.cartItems.isEmpty()) return
        state = state.copy(isLoading = true)
        val nowStr = DateTimeUtils.currentDateTimeString
        val trxId = state.returHead.noTrx
        val nonTunai = state.returHead.nonTunai ?: 0.0
        // cashAmount is computed from grandTotal, while the saved head takes cash from totalBayar
        // minus nonTunai.
        val cashAmount = state.grandTotal - nonTunai
        val head = state.returHead.copy(
            dateTrx = nowStr,
            nominal = state.totalBayar,
            dpp = state.dpp,
            ppnRate = state.ppnRate,
            ppn = state.ppnAmount,
            grandTotal = state.totalBayar,
            cash = state.totalBayar - nonTunai,
            nonTunai = nonTunai,
            metodeBayar = state.metodeBayar,
            noBg = state.noBG,
            tglBg = state.tglBG,
            jatuhTempoBg = state.jatuhTempoBG,
            bankBg = state.bankBG,
            tipePpn = state.inputTipePpn,
        )
        // Every detail row takes the head's noTrx so the rows are saved under the same
        // transaction.
        val details = state.cartItems.map {
            it.copy(noTrx = trxId)
        }
        scope.launch {
            try {
                localReturBeliRepository.saveTransaction(head, details)
                state = state.copy(
                    isLoading = false,
                    toastMessage = "Retur Beli berhasil ($trxId)",
                    currentMode = MODE_LIHAT,
                )
                // resetInput runs only after a successful save; on failure the cart and inputs
                // stay in place for another attempt.
                resetInput()
            } catch (e: Exception) {
                state = state.copy(isLoading = false, toastMessage = "Gagal: ${e.message}")
            }
        }
    }

    fun deleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isLoading = true)
            scope.launch {
                try {
                    // The flag true marks the head as deleted; undeleteHistory passes false to the
                    // same call to restore it.
                    localReturBeliRepository.deleteHead(item.noTrx, true)
                    state = state.copy(isLoading = false, toastMessage = "Berhasil hapus.")
                } catch (e: Exception) {
                    state = state.copy(isLoading = false, toastMessage = "Error: ${e.message}")
                }
            }
        }
    }

    fun undeleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isLoading = true)
            scope.launch {
                try {
                    localReturBeliRepository.deleteHead(item.noTrx, false)
                    state = state.copy(isLoading = false, toastMessage = "Berhasil undelete.")
                } catch (e: Exception) {
                    state = state.copy(isLoading = false, toastMessage = "Error: ${e.message}")
                }
            }
        }
    }

    fun onHistoryExpand(noTrx: String) {
        // Tapping the expanded row again collapses it without reloading.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }
        state = state.copy(expandedNoTrx = noTrx)
        // Details already cached for this noTrx are reused. A failed load adds nothing to the
        // cache, so the next expand tries again.
        if (state.expandedDetails.containsKey(noTrx)) return
        scope.launch {
            try {
                val details = localReturBeliRepository.getDetails(noTrx)
                state = state.copy(
                    expandedDetails = state.expandedDetails + (noTrx to (details ?: emptyList()))
                )
            } catch (e: Exception) {
                println("Error loading details: ${e.message}")
            }
        }
    }

    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun resetFocus() { state = state.copy(focusTarget = ReturBeliState.FocusTarget.None) }
    fun updateFocusTarget(target: ReturBeliState.FocusTarget?) { state = state.copy(focusTarget = target) }
    fun toggleSupplierInfo() { state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded) }
    fun openFindBarang() { state = state.copy(isFindBarangOpen = true) }
    fun closeFindBarang() { state = state.copy(isFindBarangOpen = false) }
}
