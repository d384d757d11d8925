package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

// Loading of the locations and the handlers for the return-purchase screen:
// list/form toggle, new transaction, search term, history date filters and code input.
class ReturBeliViewModel(
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope
) {

    private suspend fun loadLokasi() {
        try {
            val lokasiList = lokasiRepository.getLokasiList()
            if (lokasiList.isNotEmpty()) {
                val firstLokasi = lokasiList.firstOrNull()
                // The list is checked as non-empty, so the first entry always exists. "TK" is used
                // only if its kode is null.
                val selectedKode = firstLokasi?.kode ?: "TK"
                setState(
                    state.copy(
                        lokasiList = lokasiList,
                        selectedLokasi = selectedKode
                    )
                )
            }
        } catch (e: Exception) {
            // A failure is printed and swallowed, so the previous location state is left as it
            // was.
            println("Error load lokasi: ${e.message}")
        }
    }

    // --- ACTIONS ---

    fun toggleView() {
        // The toggle is applied first and state.showList is read again after it. That post-toggle
        // value picks the branch: loadHistory when the list is now shown, newTransaction when the
        // form is shown.
        setState(state.copy(showList = !state.showList))
        if (state.showList) scope.launch { loadHistory() } else newTransaction()
    }

    fun newTransaction() {
        scope.launch {
            val id = java.util.UUID.randomUUID().toString()
            val docNo = IdGenerator.generateTrxNo(TransactionType.RETUR_PEMBELIAN)
            setState(
                state.copy(
                    head = ReturBeliHeadModel(
                        id = id,
                        docno = docNo,
                        kode_supplier = "000",
                        status = "RESERVED",
                        total = 0.0,
                        ppn = 0.0,
                        dpp = 0.0,
                        idfk_user = sessionManager.getUserId()
                    ),
                    rows = emptyList(),
                    inputKode = "",
                    inputQty = 1.0,
                    inputHarga = 0.0,
                    selectedBarang = null,
                    showSupplierDialog = false,
                    supplierResults = emptyList(),
                    selectedSupplier = null,
                    customHeadText = "",
                    ppnType = "EXCLUDED"
                )
            )
            // Focus moves to the barcode input only after the fresh head and the cleared rows are
            // set.
            updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
        }
    }

    fun onSearchTermChange(value: String) {
        setState(state.copy(searchTerm = value))
    }

    fun onDateFilterChange(filter: String) {
        // Any change to the date filter resets paging to page 1, so the reload doesn't ask for a
        // page past the end of the new result set.
        setState(state.copy(historyPage = 1, historyDateFilter = filter))
        scope.launch { loadHistory() }
    }
    fun onStartDateChange(date: String) {
        setState(state.copy(historyPage = 1, startDate = date))
        // The start date alone triggers a reload only under the "Custom" filter. Under other
        // filters it is just stored until "Custom" is chosen.
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }
    fun onEndDateChange(date: String) {
        setState(state.copy(historyPage = 1, endDate = date))
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /** Satu emit untuk tanggal awal + akhir — hindari dua loadHistory beruntun (reload hanya jika filter "Custom") */
    fun applyCustomDateRange(start: String, end: String) {
        // Start and end change in a single state update, so one reload covers both. Calling
        // onStartDateChange then onEndDateChange would load history twice.
        setState(
            state.copy(
                historyPage = 1,
                startDate = start,
                endDate = end,
            ),
        )
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onKodeInputChange(value: String) { setState(state.copy(inputKode = value)) }

}
