/*
 * Keeps the sales screen's state in one Compose-observable PenjualanState that is replaced by copy
 * on each change, and resolves every repository through the RepositorySwitcher on each access. At
 * construction it runs the initial load, then starts temp autosave, then checks for a temp
 * snapshot. A one-shot navigation request can be stored in the state and later read and cleared.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.EDCRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.MopulPostpaidRepository
import snr.keikopos.shared.repository.MopulPrepaidRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.TempTransaksiRepository
import snr.keikopos.shared.repository.UserRepository

class PenjualanViewModel(
    internal val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
    internal val receiptService: ReceiptService
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others that run in this
     * scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val mopulStatusJobs = mutableMapOf<String, Job>()
    internal var pendingAuthAction: (() -> Unit)? = null
    /**
     * When true, TempAutoSaveCollector skips saving, and it resets this flag to false once the
     * cart is empty.
     */
    internal var tempAutoSaveSuppressed = false
    internal var initialLoadJob: Job? = null

    // Mobile number prefixes per operator
    internal val indosat = listOf("0814", "0815", "0816", "0855", "0856", "0857", "0858")
    internal val xl = listOf("0817", "0818", "0819", "0859", "0877", "0878")
    internal val axis = listOf("0838", "0837", "0831", "0832")
    internal val telkomsel = listOf("0812", "0813", "0852", "0853", "0821", "0823", "0822", "0851")
    internal val smartfren = listOf("0881", "0882", "0883", "0884", "0885", "0886", "0887", "0888")
    internal val three = listOf("0896", "0897", "0898", "0899", "0895")


    /**
     * Backed by mutableStateOf, so Compose readers recompose on each reassignment, and the session
     * values are read only once, when the class is constructed.
     */
    var state: PenjualanState by mutableStateOf(
        PenjualanState(
            selectedLokasi = sessionManager.lokasi,
            autoQty = sessionManager.autoQty,
            autoDisc = sessionManager.autoDisc,
            manualPrice = sessionManager.manualPrice,
            isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded,
            isPpobExpanded = sessionManager.isPpobExpanded
        )
    )
        /**
         * Callers must replace the whole state with copy(...), because changing the contents of
         * the object in place would not notify Compose.
         */
        internal set

    /**
     * Each getter asks the switcher again on every access, so a repository swap takes effect
     * without rebuilding this class.
     */
    internal val localJualRepository: JualRepository get() = repositorySwitcher.localJualRepository
    internal val jualRepository: JualRepository get() = repositorySwitcher.jualRepository
    internal val barangRepository: BarangRepository get() = repositorySwitcher.barangRepository
    internal val customerRepository: CustomerRepository get() = repositorySwitcher.customerRepository
    internal val edcRepository: EDCRepository get() = repositorySwitcher.EDCRepository
    internal val lokasiRepository: LokasiRepository get() = repositorySwitcher.lokasiRepository
    internal val mopulPrepaidRepository: MopulPrepaidRepository get() = repositorySwitcher.mopulPrepaidRepository
    internal val mopulPostpaidRepository: MopulPostpaidRepository get() = repositorySwitcher.mopulPostpaidRepository
    internal val userRepository: UserRepository get() = repositorySwitcher.userRepository
    internal val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.hakAksesRepository
    internal val tempTransaksiRepository: TempTransaksiRepository get() = repositorySwitcher.tempTransaksiRepository

    /**
     * This block must stay below the state property, because Kotlin runs initializers in textual
     * order and the calls here need state to be set.
     */
    init {
        loadInitialData()
        startTempAutoSave()
        checkTempSnapshot()
    }

    fun requestKasNavigation(route: String) {
        state = state.copy(
            pendingKasNavigation = route
        )
    }

    /**
     * Reads the route and then clears it, so a request is handled only once. After
     * requestKasNavigation("x"), the first call returns "x" and a second call returns null.
     */
    fun consumePendingKasNavigation(): String? {
        val value = state.pendingKasNavigation
        state = state.copy(pendingKasNavigation = null)
        return value
    }
}
