package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SupplierRepository
import snr.keikopos.shared.repository.TempTransaksiRepository
import snr.keikopos.shared.repository.UserRepository

class PembelianViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // --- REPOSITORIES ---
    internal val localBeliRepository: BeliRepository get() = repositorySwitcher.localBeliRepository
    internal val beliRepository: BeliRepository get() = repositorySwitcher.beliRepository
    internal val supplierRepository: SupplierRepository get() = repositorySwitcher.supplierRepository
    internal val lokasiRepository: LokasiRepository get() = repositorySwitcher.lokasiRepository
    internal val barangRepository: BarangRepository get() = repositorySwitcher.barangRepository
    internal val userRepository: UserRepository get() = repositorySwitcher.userRepository
    internal val hakAksesRepository: HakAksesRepository get() = repositorySwitcher.hakAksesRepository
    internal val tempTransaksiRepository: TempTransaksiRepository get() = repositorySwitcher.tempTransaksiRepository

    internal var tempAutoSaveSuppressed = false

    // --- STATE ---
    var state by mutableStateOf(PembelianState())
        internal set

    var availableBanks by mutableStateOf<List<String>>(emptyList())
        internal set

    internal var pendingAuthAction: (() -> Unit)? = null

    init {
        loadInitialData()
        newTransaction()
        loadBankList()
        // Auto-save temp
        startTempAutoSave()
        // Cek apakah ada data temp sebelumnya
        checkTempSnapshot()
    }

    internal fun loadInitialData() {
        scope.launch {
            loadSuppliers()
            loadLokasi()
            loadPpnRate()
            loadOcrSettings()
        }
    }

    internal fun loadOcrSettings() {
        try {
            val settings = Triple(
                sessionManager.ocrProviders,
                sessionManager.ocrApiKey,
                sessionManager.ocrModel
            )
            val providers = settings.first.split(",").map { it.trim() }.filter { it.isNotBlank() }
            state = state.copy(
                ocrApiKey = settings.second ?: "",
                ocrModel = settings.third,
                ocrProviderList = if (providers.isNotEmpty()) providers else listOf("Opencode ZEN", "Opencode GO"),
                ocrBaseUrl = sessionManager.ocrBaseUrl
            )
        } catch (e: Exception) {
            println("Error load OCR settings: ${e.message}")
        }
    }

    internal suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            val ppnRate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            state = state.copy(ppnRate = ppnRate)
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
        }
    }

    internal suspend fun loadSuppliers() {
        try {
            val list = supplierRepository.getSupplierFlow().first()
            state = state.copy(listSupplier = list)
        } catch (e: Exception) { println("Error load suppliers: ${e.message}") }
    }

    internal suspend fun loadLokasi() {
        try {
            val list = lokasiRepository.getLokasiList()
            if (list.isNotEmpty()) {
                state = state.copy(lokasiPembelian = list.firstOrNull()?.kode ?: "TK", listLokasi = list)
            }
        } catch (e: Exception) { println("Error load lokasi: ${e.message}") }
    }

    // --- ACTIONS ---
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }
    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, historyCurrentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(startDate = date, historyCurrentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(endDate = date, historyCurrentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(startDate = start, endDate = end, historyCurrentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onPageChange(page: Int) {
        state = state.copy(historyCurrentPage = page)
        scope.launch { loadHistory() }
    }

    fun toggleView() {
        val newValue = !state.showList
        state = state.copy(showList = newValue)
        if (newValue) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    internal fun newTransaction() {
        scope.launch {
            try {
                val newKode = localBeliRepository.generateKodeTransaksi()
                resetInput()
                var (defaultGudang, defaultHarga) = Pair("", 0.0)
                try { defaultGudang = sessionManager.defaultGudang } catch (e: Exception) {}
                try { defaultHarga = sessionManager.defaultHargaBeli } catch (e: Exception) {}

                val adminName = sessionManager.currentUser?.nama ?: "Admin"
                val adminId = sessionManager.currentUser?.id ?: 0

                state = state.copy(
                    kodeTransaksiInput = newKode,
                    beliHead = BeliHeadModel(kodeTransaksi = newKode, idKasir = adminId, namaKasir = adminName),
                    lokasiPembelian = if (defaultGudang.isNotEmpty()) defaultGudang else state.lokasiPembelian,
                    hargaBeli = defaultHarga,
                    listUangMuka = emptyList(),
                    selectedUangMukaIds = emptySet(),
                    isInterStore = false,
                    isCardPayment = false
                )
                refreshSources()
            } catch (e: Exception) { state = state.copy(toastMessage = "Err: ${e.message}") }
        }
    }

    fun onSupplierChange(kode: String) {
        val supObj = state.listSupplier.find { it.kode == kode }
        state = state.copy(
            beliHead = state.beliHead.copy(
                kodeSupplier = kode,
                namaSupplier = supObj?.nama ?: "RESERVED"
            ),
            selectedUangMukaIds = emptySet()
        )
        scope.launch {
            if (kode.isNotEmpty()) {
                val uangMukaList = localBeliRepository.getUangMukaList(kode)
                val totalUangMuka = uangMukaList.sumOf { it.nominal }
                state = state.copy(listUangMuka = uangMukaList)
                if (totalUangMuka > 0) onUangMukaChange(totalUangMuka)
            }
        }
    }

    fun toggleUangMuka(id: String) {
        val newSelected = state.selectedUangMukaIds.toMutableSet()
        if (newSelected.contains(id)) newSelected.remove(id) else newSelected.add(id)
        state = state.copy(selectedUangMukaIds = newSelected)
    }

    fun onLokasiChange(kode: String) {
        state = state.copy(lokasiPembelian = kode)
    }

    fun onKodeInputChange(value: String) { state = state.copy(kodeInput = value) }

    fun resetFocus() { state = state.copy(focusTarget = PembelianState.FocusTarget.None) }
    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun updateFocusTarget(target: PembelianState.FocusTarget?) { state = state.copy(focusTarget = target) }

    fun onBankChange(bank: String) { state = state.copy(beliHead = state.beliHead.copy(bank = bank.substringBefore(" - ").trim())) }

    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isCardPayment = enabled)
        val total = state.totalBayar
        if (enabled) {
            state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, kredit = total))
        } else {
            state = state.copy(beliHead = state.beliHead.copy(tunai = total, kredit = 0.0, bank = null))
        }
    }

    fun onMetodeBayarChange(key: String) {
        state = state.copy(isCardPayment = key == "non_tunai", metodeBayar = key)
        when (key) {
            "kredit" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, kredit = 0.0, bank = null)) }
            "bg" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, kredit = 0.0, bank = null)) }
            "tunai" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = state.grandTotal, kredit = 0.0, bank = null)) }
            "non_tunai" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, kredit = state.grandTotal)) }
        }
    }

    fun onNoBGChange(value: String) { state = state.copy(noBG = value) }
    fun onTglBGChange(value: String) { state = state.copy(tglBG = value) }
    fun onJatuhTempoBGChange(value: String) { state = state.copy(jatuhTempoBG = value) }
    fun onBankBGChange(value: String) { state = state.copy(bankBG = value) }

    private fun loadBankList() {
        scope.launch {
            try {
                val coARepo = repositorySwitcher.coARepository
                val allGroups = coARepo.getAllGroups().first()
                val bankGroupIds = allGroups.filter { it.categoryId == 1 }.map { it.id }.toSet()
                val allHeaders = coARepo.getAllHeaders().first()
                val bankHeaderIds = allHeaders.filter {
                    bankGroupIds.contains(it.groupId) && it.nama.contains("BANK", ignoreCase = true)
                }.map { it.id }.toSet()
                val allAkun = coARepo.getAllAkun().first()
                availableBanks = allAkun.filter { it.headerId in bankHeaderIds }.map { "${it.kodeAkun} - ${it.nama}" }
            } catch (e: Exception) { println("Error loading banks: ${e.message}") }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(showAuthDialog = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        val selectedUser = state.authState.selectedAuthUser ?: return
        if (selectedUser.password == state.authState.authPasswordInput) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(showAuthDialog = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(errorMessage = "Password salah"))
        }
    }

    fun closeEditItem() {
        state = state.copy(showEditItemDialog = false, editingItemIndex = -1)
    }

    fun cancelCartItemEdit() {
        state = state.copy(editingItemIndex = -1)
        resetInput()
    }

    fun showCancelConfirm() {
        state = state.copy(showCancelConfirm = true)
    }

    fun confirmCancel() {
        scope.launch { deleteTempSnapshot() }
        state = state.copy(
            showCancelConfirm = false, cartItems = emptyList(), discHeadPct = "", discHeadRp = "",
            editingItemIndex = -1, ocrItems = emptyList(), selectedOcrItemIds = emptySet()
        )
        resetInput()
    }

    fun dismissCancelConfirm() {
        state = state.copy(showCancelConfirm = false)
    }

    fun onEditQtyChange(value: String) { state = state.copy(editQtyInput = value) }
    fun onEditHPPChange(value: String) { state = state.copy(editHPPInput = value) }
    fun onEditDiscountChange(value: String) { state = state.copy(editDiscountInput = value) }
    fun onEditSatuanChange(value: String) {
        val selectedMulti = state.listMultiPrice.find { it.satuan == value }
        // Tampilkan harga tanpa ".0" bila bilangan bulat
        val newHPP = selectedMulti?.let { mp ->
            val v = mp.hargaGab ?: 0.0
            if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        } ?: state.editHPPInput
        state = state.copy(editSatuanInput = value, editHPPInput = newHPP)
    }
    fun onEditLokasiChange(value: String) { state = state.copy(editLokasiInput = value) }


    fun toggleSupplierInfo() { state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded) }
    fun toggleExtraInfo() { state = state.copy(isExtraInfoExpanded = !state.isExtraInfoExpanded) }

    internal fun resetInput() {
        state = state.copy(
            jumlahInput = 1.0, diskonInput = 0.0, kodeInput = "",
            namaBarangResult = null, satuanInput = "", satuanList = emptyList(),
            hargaBeli = 0.0, isBatangInput = false, isMultiSatuan = false,
            isBarangFound = false, listMultiPrice = emptyList(),
            selectedMultiPrice = null
        )
    }
}
