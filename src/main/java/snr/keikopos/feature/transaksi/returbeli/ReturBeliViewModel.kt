package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateRange
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    // Inject SessionManager untuk akses Lokasi/User
    private val sessionManager: SessionManager
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other loads launched on
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var state by mutableStateOf(ReturBeliState())
        private set

    var availableBanks by mutableStateOf(listOf<String>())
        private set

    private val returBeliRepository get() = repositorySwitcher.returBeliRepository
    private val localReturBeliRepository get() = repositorySwitcher.localReturBeliRepository
    private val barangRepository get() = repositorySwitcher.barangRepository
    private val lokasiRepository get() = repositorySwitcher.lokasiRepository
    private val supplierRepository get() = repositorySwitcher.supplierRepository
    private val userRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * These start concurrently, so newTransaction and loadBankList may run before suppliers,
     * locations or the PPN rate have arrived in state.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    /**
     * The loads run one after another in this coroutine; each catches its own errors, so one
     * failure does not stop the next.
     */
    private fun loadInitialData() {
        scope.launch {
            loadSuppliers()
            loadLokasi()
            // Load PPN Rate
            loadPpnRate()
        }
    }

    private suspend fun loadPpnRate() {
        try {
            // Gunakan PerusahaanRepository via RepositorySwitcher untuk mengambil data perusahaan
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()

            // PPN applies only when pkp equals 1; a missing company, another pkp value or a null
            // ppnVal all give a rate of 0.0.
            state = state.copy(
                ppnRate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            )
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
        }
    }

    suspend fun loadHistory() {
        // Set loading true
        state = state.copy(isHistoryLoading = true)
        try {
            // --- HITUNG DATE RANGE DENGAN UTILITY ---
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

            // Default fallback (Hari ini)
            var from = today.toString()
            var to = today.toString() + " 23:59:59"

            // Konversi String Label -> Enum DateFilter
            val filterEnum = mapLabelToDateFilter(state.historyDateFilter)

            // Hitung rentang tanggal dari filter
            val range: DateRange = resolveDateRange(
                filter = filterEnum,
                today = today,
                customStartStr = state.historyStartDate,
                customEndStr = state.historyEndDate
            )

            // The filter's resolved range always replaces the today-only defaults above, so those
            // defaults are overwritten whenever resolveDateRange returns normally.
            from = range.from
            to = range.to
            // ----------------------------------------

            val result = localReturBeliRepository.getPagedHistory(
                search = state.searchTerm,
                page = state.currentPage,
                itemsPerPage = 15,
                from = from,
                to = to
            )

            // Loading is cleared before the total is computed, so the list can show while
            // historyTotalNominal still holds the previous page's value for one state update.
            state = state.copy(isHistoryLoading = false, historyData = result)

            // Hitung total
            val totalNominal = result
                ?.items
                ?.filter { it.isDeleted != true }
                ?.sumOf { it.nominal ?: 0.0 } ?: 0.0

            state = state.copy(
                historyTotalNominal = totalNominal
            )

        } catch (e: Exception) {
            state = state.copy(
                isHistoryLoading = false,
                errorMessage = "Gagal memuat riwayat: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
    
   private suspend fun loadSuppliers() {
        try {
            // Only the first emission is taken, so later supplier changes do not reach state.
            val allSuppliers = supplierRepository.supplierFlow.first()

            state = state.copy(suppliers = allSuppliers)

        } catch (e: Exception) {
            println("Error load suppliers: ${e.message}")
        }
    }
}
