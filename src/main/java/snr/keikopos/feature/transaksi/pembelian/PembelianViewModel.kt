/*
 * Holds the observable state of a purchase-entry screen and changes it only by assigning a
 * modified copy of PembelianState. Action methods write state on the caller's thread. The lookups
 * in onBarangSelected and the dialog openers also run there, while loads and saves are launched on
 * a private scope limited to one thread. A cart line keeps quantity and HPP per base unit and
 * records the bought unit in satuan2 and konversi, so the dialogs convert by konversi on the way
 * in and out. After cart, discount or tax-type changes, cash and non-cash amounts are re-synced
 * with the state's totalBayar, and selling-price edits are only queued in pending lists.
 */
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
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SupplierRepository
import snr.keikopos.shared.repository.TempTransaksiRepository
import snr.keikopos.shared.repository.UserRepository

/**
 * Takes its repositories from repositorySwitcher and its user, location and OCR settings from
 * sessionManager. The init block starts all loading, so constructing the object already launches
 * work on scope.
 */
class PembelianViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager
) {
    // One coroutine at a time: every state update is a read-copy-write of [state].
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    // --- REPOSITORIES ---
    internal val localBeliRepository: BeliRepository get() = repositorySwitcher.localBeliRepository
    /**
     * Each repository is a getter, so every access asks repositorySwitcher again and a switched
     * source is used from the next call on.
     */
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
        /**
         * Writers read state, copy it and assign it back. Launched work shares one single-thread
         * dispatcher, while direct calls write on the caller's thread.
         */
        internal set

    /**
     * Entries have the form "kodeAkun - nama", built by loadBankList; onBankChange keeps only the
     * part before " - ".
     */
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        internal set

    /**
     * Action held until an authorization succeeds. confirmAuth runs it once and closeAuth drops
     * it.
     */
    internal var pendingAuthAction: (() -> Unit)? = null

    /**
     * Each step launches its own coroutine in this order, and these may interleave wherever one
     * suspends. newTransaction also calls refreshSources, so suppliers and locations are loaded
     * both there and by loadInitialData.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
        // Auto-save temp
        startTempAutoSave()
        // Cek apakah ada data temp sebelumnya
        checkTempSnapshot()
    }

    /**
     * The four loads run one after another in a single coroutine. Each catches its own errors, so
     * one failure does not stop the rest.
     */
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
            // Providers are stored as comma-separated text: "A, ,B" becomes [A, B]. Text with no
            // names falls back to the two default providers, and a null API key becomes an empty
            // string.
            val providers = settings.first.split(",").map { it.trim() }.filter { it.isNotBlank() }
            state = state.copy(
                ocrApiKey = settings.second ?: "",
                ocrModel = settings.third,
                ocrProviders = if (providers.isNotEmpty()) providers else listOf("Opencode ZEN", "Opencode GO"),
                ocrBaseUrl = sessionManager.ocrBaseUrl
            )
        } catch (e: Exception) {
            println("Error load OCR settings: ${e.message}")
        }
    }

    internal suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            // PPN applies only when the company has pkp == 1. A missing company, any other flag or
            // a null ppnVal gives a rate of 0.
            val ppnRate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            state = state.copy(ppnRate = ppnRate)
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
        }
    }

    internal suspend fun loadSuppliers() {
        try {
            // Only the first value emitted by the supplier flow is taken, so later supplier
            // changes arrive only through another load.
            val list = supplierRepository.getSupplierFlow().first()
            state = state.copy(listSupplier = list)
        } catch (e: Exception) { println("Error load suppliers: ${e.message}") }
    }

    internal suspend fun loadLokasi() {
        try {
            val list = lokasiRepository.getLokasiList()
            // An empty location list leaves both listLokasi and selectedLokasi unchanged.
            // Otherwise the first location becomes selected, replacing any earlier choice, and
            // "TK" is used only when that entry's kode is null.
            if (list.isNotEmpty()) {
                state = state.copy(selectedLokasi = list.firstOrNull()?.kode ?: "TK", listLokasi = list)
            }
        } catch (e: Exception) { println("Error load lokasi: ${e.message}") }
    }

    // --- ACTIONS ---
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }
    /**
     * Changing the preset returns to page 1 and reloads history at once.
     */
    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        scope.launch { loadHistory() }
    }

    /**
     * The start date is always stored, but history reloads only while the filter is "Custom".
     */
    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /**
     * Both ends are set in one copy, so a Custom reload sees the whole range rather than one edge
     * at a time.
     */
    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(historyStartDate = start, historyEndDate = end, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /**
     * Only the page changes; the reload uses the filter and dates already in state.
     */
    fun onPageChange(page: Int) {
        state = state.copy(currentPage = page)
        scope.launch { loadHistory() }
    }

    /**
     * Switching to the list reloads history. Switching back to entry starts a fresh transaction
     * with a new code and header.
     */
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
                // The code is generated before anything is reset. A failure here leaves the
                // current entry as it was and only shows the error toast.
                val newKode = localBeliRepository.generateKodeTransaksi()
                resetInput()
                var (defaultGudang, defaultHarga) = Pair("", 0.0)
                // A failing session read keeps the gudang empty, and an empty gudang keeps the
                // current selectedLokasi.
                try { defaultGudang = sessionManager.lokasi } catch (e: Exception) {}

                val adminName = sessionManager.userName ?: "Admin"

                // The same generated code fills noTrx and id, and noTrxChanged keeps the two
                // equal. Down-payment choices and card payment are cleared together with the
                // header.
                state = state.copy(
                    beliHead = BeliHeadModel(noTrx = newKode, id = newKode, inisialKasir = adminName),
                    selectedLokasi = if (defaultGudang.isNotEmpty()) defaultGudang else state.selectedLokasi,
                    inputHPP = defaultHarga,
                    availableUangMuka = emptyList(),
                    selectedUangMukaIds = emptySet(),
                    isCardPayment = false
                )
                // Reloads suppliers, locations and expeditions in a separate coroutine after the
                // new header is in place.
                refreshSources()
            } catch (e: Exception) { state = state.copy(toastMessage = "Err: ${e.message}") }
        }
    }

    fun onSupplierChange(kode: String) {
        val supObj = state.listSupplier.find { it.kode == kode }
        // Selected down payments are cleared at once, before the new supplier's list is fetched. A
        // kode not found in listSupplier gets the name "RESERVED"; onSupplierSelected then
        // overwrites it with the chosen supplier's name.
        state = state.copy(
            beliHead = state.beliHead.copy(
                supplier = kode,
                namaSupplier = supObj?.nama ?: "RESERVED"
            ),
            selectedUangMukaIds = emptySet()
        )
        scope.launch {
            // Nothing is fetched for an empty kode.
            if (kode.isNotEmpty()) {
                val uangMukaList = localBeliRepository.getUangMukaList(kode)
                val totalUangMuka = uangMukaList.sumOf { it.nominal }
                state = state.copy(availableUangMuka = uangMukaList)
                // The requested amount is the sum of all nominal values. onUangMukaChange then
                // picks entries until that sum is used up against their sisa.
                if (totalUangMuka > 0) onUangMukaChange(totalUangMuka)
            }
        }
    }

    /**
     * The set is copied before toggling, so the value held by the old state is never changed. A
     * present id is removed and an absent one is added.
     */
    fun toggleUangMuka(id: String) {
        val newSelected = state.selectedUangMukaIds.toMutableSet()
        if (newSelected.contains(id)) newSelected.remove(id) else newSelected.add(id)
        state = state.copy(selectedUangMukaIds = newSelected)
    }

    fun onLokasiChange(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    fun onKodeInputChange(value: String) { state = state.copy(inputKodeBrg = value) }

    fun resetFocus() { state = state.copy(focusRequesterTarget = PembelianState.FocusTarget.None) }
    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun updateFocusTarget(target: PembelianState.FocusTarget?) {
        // Only real targets are remembered. Clearing focus with null or None therefore does not
        // change where focusNextField continues from.
        if (target != null && target != PembelianState.FocusTarget.None) lastFocusTarget = target
        state = state.copy(focusRequesterTarget = target)
    }

    /**
     * "1101 - BANK A" stores just "1101". Text without " - " is stored whole after trimming.
     */
    fun onBankChange(bank: String) { state = state.copy(beliHead = state.beliHead.copy(bank = bank.substringBefore(" - ").trim())) }

    /**
     * Moves the whole totalBayar to one side. Enabling puts it all in nonTunai; disabling puts it
     * all in tunai and clears the bank.
     */
    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isCardPayment = enabled)
        val total = state.totalBayar
        if (enabled) {
            state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, nonTunai = total))
        } else {
            state = state.copy(beliHead = state.beliHead.copy(tunai = total, nonTunai = 0.0, bank = null))
        }
    }

    fun onMetodeBayarChange(key: String) {
        state = state.copy(isCardPayment = key == "non_tunai", metodeBayar = key)
        // isCardPayment is true only for "non_tunai". "kredit" and "bg" clear both amounts and the
        // bank, "tunai" puts grandTotal in cash, and "non_tunai" puts it in nonTunai and keeps the
        // bank. Any other key only records metodeBayar.
        when (key) {
            "kredit" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, nonTunai = 0.0, bank = null)) }
            "bg" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, nonTunai = 0.0, bank = null)) }
            "tunai" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = state.grandTotal, nonTunai = 0.0, bank = null)) }
            "non_tunai" -> { state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, nonTunai = state.grandTotal)) }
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
                // Bank accounts are found in three steps: groups with categoryId 1, then headers
                // in those groups whose name contains "BANK" in any case, then accounts under
                // those headers. Each list is only the first value of its flow.
                val bankGroupIds = allGroups.filter { it.categoryId == 1 }.map { it.id }.toSet()
                val allHeaders = coARepo.getAllHeaders().first()
                val bankHeaderIds = allHeaders.filter {
                    bankGroupIds.contains(it.groupId) && it.nama.contains("BANK", ignoreCase = true)
                }.map { it.id }.toSet()
                val allAkun = coARepo.getAllAkun().first()
                // Formatted so that onBankChange can cut the account code off at " - ".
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
        state = state.copy(authState = state.authState.copy(isAuthVisible = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // Nothing happens while no user is selected.
        val selectedUser = state.authState.selectedAuthUser ?: return
        if (selectedUser.password == state.authState.authPasswordInput) {
            // The action is taken out and the dialog closed before invoking it. An action that
            // asks for authorization again can therefore set a new pendingAuthAction without it
            // being cleared afterwards.
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(isAuthVisible = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            // On a wrong password the dialog stays open and the pending action is kept for another
            // try.
            state = state.copy(authState = state.authState.copy(authErrorMessage = "Password salah"))
        }
    }

    fun closeEditItem() {
        // Hides the dialog and drops the edited index; the edit inputs stay until the next
        // openEditItem.
        state = state.copy(isEditItemVisible = false, editItemIndex = -1)
    }

    fun cancelCartItemEdit() {
        // Leaves the cart line unchanged and also clears the entry row through resetInput.
        state = state.copy(editItemIndex = -1)
        resetInput()
    }

    fun showCancelConfirm() {
        state = state.copy(showCancelModal = true)
    }

    fun confirmCancel() {
        // The temp snapshot is deleted in a launched coroutine, while the cart, OCR lines and
        // entry row are cleared right away. Header, supplier and payment fields are kept.
        scope.launch { deleteTempSnapshot() }
        state = state.copy(
            showCancelModal = false, cartItems = emptyList(),
            editItemIndex = -1, ocrItems = emptyList()
        )
        resetInput()
    }

    fun dismissCancelConfirm() {
        state = state.copy(showCancelModal = false)
    }

    fun onEditQtyChange(value: String) { state = state.copy(editQtyInput = value) }
    fun onEditHPPChange(value: String) { state = state.copy(editHPPInput = value) }
    fun onEditDiscountChange(value: String) { state = state.copy(editDiscountInput = value) }
    fun onEditSatuanChange(value: String) {
        val selectedMulti = state.listMultiPrice.find { it.satuan == value }
        // Tampilkan harga tanpa ".0" bila bilangan bulat
        val newHPP = selectedMulti?.let { mp ->
            val v = mp.hargaGab ?: 0.0
            // Whole numbers show without a fraction: 15000.0 becomes "15000", while 1500.5 stays
            // "1500.5". A unit not in listMultiPrice keeps the price typed so far.
            if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        } ?: state.editHPPInput
        state = state.copy(editSatuanInput = value, editHPPInput = newHPP)
    }
    fun onEditLokasiChange(value: String) { state = state.copy(editLokasiInput = value) }


    fun toggleSupplierInfo() { state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded) }
    fun toggleExtraInfo() { state = state.copy(isExtraInfoExpanded = !state.isExtraInfoExpanded) }

    internal fun resetInput() {
        // Clears only the entry row. The cart, header, payment, varianOptions and
        // showVarianSelector are left as they are.
        state = state.copy(
            inputQty = 1.0, inputDiscount = 0.0, inputKodeBrg = "",
            selectedBarang = null, satuan2 = null, konversi = 1.0,
            inputHPP = 0.0, listMultiPrice = emptyList(),
            selectedVarianId = null, selectedVarianLabel = ""
        )
    }

    // --- SOURCES ---
    /** Reloads suppliers, locations and expeditions (after a new transaction or a master edit). */
    internal fun refreshSources() {
        // Runs in its own coroutine. Expedisi is read straight from the DAO, and a failure there
        // keeps the old list while suppliers and locations still refresh.
        scope.launch {
            loadSuppliers()
            loadLokasi()
            try {
                state = state.copy(listExpedisi = DatabaseHelper.database.expedisiDao().selectAllList())
            } catch (e: Exception) { println("Error load expedisi: ${e.message}") }
        }
    }

    /** Selects the supplier's down payments, oldest first, until [amount] is covered. */
    internal fun onUangMukaChange(amount: Double) {
        // Entries are taken in list order until rest drops to zero or below. With amount 150 and
        // sisa 100, 80, 50, rest goes 150, 50, -30, so the first two are selected and the third is
        // not. An amount of 0 selects none.
        var rest = amount
        val ids = mutableSetOf<String>()
        for (um in state.availableUangMuka) {
            if (rest <= 0) break
            ids += um.id
            rest -= um.sisa
        }
        state = state.copy(selectedUangMukaIds = ids)
    }

    fun onSupplierSelected(supplier: SupplierModel) {
        state = state.copy(showFindSupplierModal = false)
        onSupplierChange(supplier.kode)
        // onSupplierChange's synchronous copy runs first, so this later copy sets the name even
        // for a supplier missing from listSupplier.
        state = state.copy(beliHead = state.beliHead.copy(namaSupplier = supplier.nama))
    }

    // --- ITEM ENTRY ---
    fun onKodeBrgChange(value: String) { state = state.copy(inputKodeBrg = value) }

    fun onQtyChange(value: Double) { state = state.copy(inputQty = value) }
    fun onQtyChange(value: String) = onQtyChange(value.toDoubleLocale())

    /** Price per selected unit (satuan2). */
    fun onHPPChange(value: Double) { state = state.copy(inputHPP = value) }
    fun onHppChange(value: String) = onHPPChange(value.toDoubleLocale())

    /** Picks a unit of the item: its conversion and its last price per that unit. */
    fun onSatuanChange(satuan: String) {
        val barang = state.selectedBarang
        val mp = state.listMultiPrice.find { it.satuan == satuan }
        val konversi = mp?.qty ?: 1.0
        // The base price comes from the item's hpp or, without a selected item, from the current
        // price divided by the current konversi. With hpp 2000 and a unit of 12 the price becomes
        // 24000, and going back to konversi 1 gives 2000. An unknown unit uses konversi 1.
        val baseHpp = barang?.hpp ?: (state.inputHPP / state.konversi)
        state = state.copy(satuan2 = satuan, konversi = konversi, inputHPP = baseHpp * konversi)
    }

    /** Unit chosen in the price calculator: conversion given by the calculator. */
    fun applyCalcSatuan(satuan: String, konversi: Double) {
        // Unlike onSatuanChange, this leaves inputHPP as it is. A konversi of zero or less is
        // stored as 1.
        state = state.copy(satuan2 = satuan, konversi = if (konversi > 0) konversi else 1.0)
    }

    /**
     * Looks up [PembelianState.inputKodeBrg] by kode, barcode, multi-price barcode or variant barcode.
     * Found: the item becomes the current one (price from its HPP). Unknown: the add-item dialog
     * opens with the code.
     */
    fun checkBarang() {
        // Blank input does nothing, and surrounding spaces are ignored.
        val kode = state.inputKodeBrg.trim()
        if (kode.isEmpty()) return
        scope.launch {
            try {
                var satuan: String? = null
                var varian: BarangVarianEntity? = null
                // Lookups run in order and stop at the first hit. First comes the direct code at
                // the selected location, then a multi-price barcode (remembering its unit), then a
                // variant barcode (remembering the variant).
                var found = barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
                if (found == null) {
                    val mp = barangRepository.getMultiPriceByBarcode(kode).firstOrNull()
                    if (mp != null) {
                        found = barangRepository.getVBarangByKodeAndLokasi(mp.kode, state.selectedLokasi)
                        satuan = mp.satuan
                    }
                }
                if (found == null) {
                    varian = DatabaseHelper.database.barangVarianDao().selectByBarcode(kode)
                    if (varian != null) found = barangRepository.getVBarangByKodeAndLokasi(varian.kodeBarang, state.selectedLokasi)
                }
                // The unknown code is kept in pendingAddBarangKode so the add-item dialog can
                // start from it.
                if (found == null) {
                    state = state.copy(
                        pendingAddBarangKode = kode, showAddBarangModal = true,
                        toastMessage = "Barang $kode belum terdaftar", toastLevel = ToastLevel.Warning
                    )
                    return@launch
                }
                // onBarangSelected resets the unit to the base one and clears the variant. The
                // remembered unit and variant must therefore be applied after it, not before.
                onBarangSelected(found)
                if (satuan != null) onSatuanChange(satuan)
                if (varian != null) selectVarian(varian)
            } catch (e: Exception) {
                state = state.copy(toastMessage = "Gagal mencari barang: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /** Makes [barang] the current item: its units, variants and last purchase price. */
    fun onBarangSelected(barang: v_BarangModel) {
        // Runs on the caller's thread. A failing lookup gives an empty unit or variant list
        // instead of an error, and variants with isDeleted != 0 are left out.
        val multi = try { barangRepository.getMultiPriceByBarang(barang.kode) } catch (_: Exception) { emptyList() }
        val varian = try {
            DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode).filter { it.isDeleted == 0 }
        } catch (_: Exception) { emptyList() }
        // The price starts at the item's hpp in the base unit (konversi 1), and initialHPP keeps
        // that starting value. The variant chooser opens only when variants exist, and focus moves
        // to Qty.
        state = state.copy(
            showFindBarangModal = false,
            inputKodeBrg = barang.kode,
            selectedBarang = barang.barang,
            listMultiPrice = multi,
            satuan2 = barang.satuan,
            konversi = 1.0,
            inputHPP = barang.hpp ?: 0.0,
            initialHPP = barang.hpp ?: 0.0,
            varianOptions = varian,
            showVarianSelector = varian.isNotEmpty(),
            selectedVarianId = null,
            selectedVarianLabel = "",
            focusRequesterTarget = PembelianState.FocusTarget.Qty
        )
    }

    fun selectVarian(varian: BarangVarianEntity) {
        // Null and blank parts are skipped: nilai1 "Merah", an empty nilai2 and nilai3 "XL" give
        // "Merah / XL". Choosing a variant also closes the chooser.
        val label = listOfNotNull(varian.nilai1, varian.nilai2, varian.nilai3).filter { it.isNotBlank() }.joinToString(" / ")
        state = state.copy(selectedVarianId = varian.id, selectedVarianLabel = label, showVarianSelector = false)
    }

    /**
     * Puts the current item in the cart: qty and HPP are stored per base unit, the bought unit in
     * satuan2/konversi. The same item, unit, variant and price adds to its existing line.
     */
    fun addItem() {
        // Without a current item nothing happens. A qty of zero or less only warns and keeps the
        // entry row.
        val barang = state.selectedBarang ?: return
        if (state.inputQty <= 0.0) {
            state = state.copy(toastMessage = "Qty harus lebih dari 0", toastLevel = ToastLevel.Warning)
            return
        }
        // A konversi of zero or less counts as 1, so the divisions below never divide by zero.
        val konversi = if (state.konversi > 0) state.konversi else 1.0
        // The price is stored per base unit: 24000 for a unit of 12 gives 2000.
        val hppBase = state.inputHPP / konversi
        val lokasi = state.selectedLokasi.ifBlank { null }
        // A line is reused only if code, unit, variant, base price and location all match. A
        // different price makes a separate line.
        val existing = state.cartItems.indexOfFirst {
            it.kodeBarang == barang.kode && it.satuan2 == state.satuan2 && it.varianId == state.selectedVarianId &&
                it.hpp == hppBase && it.lokasi == lokasi
        }
        val items = state.cartItems.toMutableList()
        if (existing >= 0) {
            val old = items[existing]
            // The old base qty is turned back into the bought unit before adding. 24 base with
            // konversi 12 is 2, plus input 1 gives 3, stored as 36 with subTotal 3 × 24000 =
            // 72000. Discounts add up.
            val qty2 = (old.qty ?: 0.0) / konversi + state.inputQty
            items[existing] = old.copy(
                qty = qty2 * konversi, subTotal = qty2 * state.inputHPP,
                subDiscount = (old.subDiscount ?: 0.0) + state.inputDiscount
            )
        } else {
            // idx is one above the highest idx in the cart (1 for an empty cart), so it stays
            // unique after removals. The variant label is appended to the name, and subTotal is
            // qty times the price per bought unit.
            items += BeliDetailModel(
                idx = (state.cartItems.maxOfOrNull { it.idx ?: 0 } ?: 0) + 1,
                noTrx = state.beliHead.noTrx,
                kodeBarang = barang.kode,
                namaBarang = listOfNotNull(barang.nama, state.selectedVarianLabel.ifBlank { null }).joinToString(" "),
                hpp = hppBase,
                qty = state.inputQty * konversi,
                satuan = barang.satuan,
                satuan2 = state.satuan2 ?: barang.satuan,
                konversi = konversi,
                subTotal = state.inputQty * state.inputHPP,
                subDiscount = state.inputDiscount,
                bkp = barang.bkp ?: 0,
                lokasi = lokasi,
                varianId = state.selectedVarianId,
            )
        }
        // The entry row is reset only after the cart is stored. Focus then returns to Barcode for
        // the next scan, and payment follows the new total.
        state = state.copy(cartItems = items)
        resetInput()
        state = state.copy(focusRequesterTarget = PembelianState.FocusTarget.Barcode)
        syncPaymentWithTotal()
    }

    /** Adds the items picked in the search list, each with its quantity, at its HPP. */
    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        // Each entry goes through onBarangSelected and addItem, so it is added in its base unit at
        // the item's hpp with no variant. An entry with a qty of zero or less only raises the
        // warning toast.
        items.values.forEach { (barang, qty) ->
            onBarangSelected(barang)
            state = state.copy(inputQty = qty)
            addItem()
        }
    }

    fun removeItem(index: Int) {
        if (index !in state.cartItems.indices) return
        // cartUnits is keyed by cart index, so the removed line's units are dropped and higher
        // keys move down by one. Removing 1 from keys 0, 1, 2 leaves 0 and 1 (formerly 2).
        val units = state.cartUnits.filterKeys { it != index }.mapKeys { (k, _) -> if (k > index) k - 1 else k }
        state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index }, cartUnits = units)
        syncPaymentWithTotal()
    }

    fun openEditItem(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val konversi = item.konversi ?: 1.0
        // The dialog shows values per bought unit: qty 36 and hpp 2000 with konversi 12 show as 3
        // and 24000, and whole numbers drop their fraction. The unit list is fetched again for the
        // line's item.
        fun num(v: Double) = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        val kode = item.kodeBarang ?: ""
        state = state.copy(
            isEditItemVisible = true,
            editItemIndex = index,
            editQtyInput = num((item.qty ?: 0.0) / konversi),
            editHPPInput = num((item.hpp ?: 0.0) * konversi),
            editDiscountInput = num(item.subDiscount ?: 0.0),
            editSatuanInput = item.satuan2 ?: item.satuan ?: "",
            editLokasiInput = item.lokasi ?: state.selectedLokasi,
            listMultiPrice = try { barangRepository.getMultiPriceByBarang(kode) } catch (_: Exception) { emptyList() }
        )
    }

    /** Writes the edit dialog's qty, price, discount, unit and location back to the cart line. */
    fun saveEditItem() {
        val index = state.editItemIndex
        val item = state.cartItems.getOrNull(index) ?: return
        val qty = state.editQtyInput.toDoubleLocale()
        if (qty <= 0.0) {
            state = state.copy(toastMessage = "Qty harus lebih dari 0", toastLevel = ToastLevel.Warning)
            return
        }
        val harga = state.editHPPInput.toDoubleLocale()
        val satuan = state.editSatuanInput.ifBlank { item.satuan2 ?: item.satuan ?: "" }
        // The base unit always has konversi 1. Any other unit takes its multi-price qty, then the
        // line's konversi, then 1.
        val konversi = if (satuan == item.satuan) 1.0
            else state.listMultiPrice.find { it.satuan == satuan }?.qty ?: item.konversi ?: 1.0
        val items = state.cartItems.toMutableList()
        // Inputs are per chosen unit and stored per base unit: 2 at 24000 with konversi 12 gives
        // qty 24, hpp 2000 and subTotal 48000. The discount replaces the old one, and a blank
        // location keeps the line's.
        items[index] = item.copy(
            qty = qty * konversi, hpp = harga / konversi, satuan2 = satuan, konversi = konversi,
            subTotal = qty * harga, subDiscount = state.editDiscountInput.toDoubleLocale(),
            lokasi = state.editLokasiInput.ifBlank { item.lokasi }
        )
        state = state.copy(cartItems = items, isEditItemVisible = false, editItemIndex = -1)
        syncPaymentWithTotal()
    }

    fun openFindBarang() { state = state.copy(showFindBarangModal = true) }
    fun openAddBarang() { state = state.copy(showAddBarangModal = true) }
    fun closeAddBarang() { state = state.copy(showAddBarangModal = false, pendingAddBarangKode = null) }

    // --- PAYMENT ---
    /** Cash payment follows the total while the method is cash (or not chosen yet). */
    private fun syncPaymentWithTotal() {
        // Only null, "tunai" and "non_tunai" are synced. For "kredit", "bg" and other keys the
        // amounts stay as they were set.
        if (state.metodeBayar == null || state.metodeBayar == "tunai") {
            state = state.copy(beliHead = state.beliHead.copy(tunai = state.totalBayar, nonTunai = 0.0))
        } else if (state.metodeBayar == "non_tunai") {
            state = state.copy(beliHead = state.beliHead.copy(tunai = 0.0, nonTunai = state.totalBayar))
        }
    }

    fun setDiscount(value: String) {
        state = state.copy(beliHead = state.beliHead.copy(discAkhir = value.toDoubleLocale()))
        syncPaymentWithTotal()
    }

    /** The amount paid now, in cash or (card payment) non-cash. */
    fun setPayment(value: String) {
        // The side is chosen by isCardPayment rather than metodeBayar, and the other side is set
        // to 0.
        val v = value.toDoubleLocale()
        state = state.copy(
            beliHead = if (state.isCardPayment) state.beliHead.copy(nonTunai = v, tunai = 0.0)
            else state.beliHead.copy(tunai = v, nonTunai = 0.0)
        )
    }

    fun setMetode(value: String) = onMetodeBayarChange(value)
    fun setBank(value: String) = onBankChange(value)
    /**
     * id follows noTrx so the two stay equal, as newTransaction first set them.
     */
    fun noTrxChanged(value: String) { state = state.copy(beliHead = state.beliHead.copy(noTrx = value, id = value)) }

    // --- DIALOGS ---
    fun openFindSupplier() { state = state.copy(showFindSupplierModal = true) }
    fun closeFindSupplier() { state = state.copy(showFindSupplierModal = false) }
    /**
     * Closing also drops the OCR line being searched and its search text.
     */
    fun closeFindBarang() { state = state.copy(showFindBarangModal = false, ocrFindIndex = -1, ocrSearchTerm = "") }
    fun closeEditBarang() { state = state.copy(showEditBarangModal = false) }
    fun closePriceUpdateModal() { state = state.copy(showPriceUpdateModal = false) }
    fun dismissVarian() { state = state.copy(showVarianSelector = false) }
    fun showUnitSheet() { state = state.copy(showUnitSheet = true) }
    /** Re-opens the variant choice of the current item. */
    fun showVarianForEdit() { if (state.varianOptions.isNotEmpty()) state = state.copy(showVarianSelector = true) }
    fun dismissUnitSheet() { state = state.copy(showUnitSheet = false) }
    fun setSupplierInfoExpanded(value: Boolean) { state = state.copy(isSupplierInfoExpanded = value) }
    fun setExtraInfoExpanded(value: Boolean) { state = state.copy(isExtraInfoExpanded = value) }

    /** Saves the item master changes made from the purchase screen. */
    fun saveEditBarang(nama: String, satuan: String, hpp: Double, harga: Double, jenis: String?) {
        // Nothing is saved without a current item. The edited copy replaces selectedBarang only
        // after saveBarang succeeds, and cart lines keep their stored names and prices.
        val barang = state.selectedBarang?.copy(nama = nama, satuan = satuan, hpp = hpp, harga = harga, jenis = jenis) ?: return
        scope.launch {
            try {
                barangRepository.saveBarang(barang)
                state = state.copy(
                    showEditBarangModal = false, selectedBarang = barang,
                    toastMessage = "Barang disimpan", toastLevel = ToastLevel.Success
                )
            } catch (e: Exception) {
                state = state.copy(toastMessage = "Gagal simpan barang: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /** A variant typed in the variant sheet: stored for the current item, then selected. */
    fun addVarianBaru(data: VarianBaruData) {
        val barang = state.selectedBarang ?: return
        scope.launch {
            try {
                // The id is "VR-" plus a random UUID. The variant starts with the item's hpp and
                // harga.
                val varian = BarangVarianEntity(
                    id = "VR-" + java.util.UUID.randomUUID().toString(), kodeBarang = barang.kode,
                    barcode = data.barcode, nilai1 = data.nilai1, nilai2 = data.nilai2, nilai3 = data.nilai3,
                    hpp = barang.hpp ?: 0.0, harga = barang.harga, updatedAt = System.currentTimeMillis()
                )
                // The variant is stored first, then appended to varianOptions and selected, so a
                // failed write leaves the options unchanged.
                DatabaseHelper.database.barangVarianDao().upsert(varian)
                state = state.copy(varianOptions = state.varianOptions + varian)
                selectVarian(varian)
            } catch (e: Exception) {
                state = state.copy(toastMessage = "Gagal simpan varian: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    // --- EXTRA INFO ---
    fun onTipePpnChange(value: String) { state = state.copy(inputTipePpn = value); syncPaymentWithTotal() }
    fun onNoDoChange(value: String) { state = state.copy(inputNoDo = value) }
    fun onKodeProduksiChange(value: String) { state = state.copy(inputKodeProduksi = value) }
    fun onBiayaPerolehanChange(value: Double) { state = state.copy(inputBiayaPerolehan = value) }
    fun onTipeBiayaPerolehanChange(value: String) { state = state.copy(inputTipeBiayaPerolehan = value) }
    fun onBiayaPerolehanHutangChange(value: Double) { state = state.copy(inputBiayaPerolehanHutang = value) }
    fun onExpedisiSelected(id: String) { state = state.copy(selectedExpedisiId = id) }
    /**
     * Only digits are kept: "30 hari" gives 30. Text without digits, or a number too big for Int,
     * gives 0.
     */
    fun updateJatuhTempoDays(value: String) { state = state.copy(inputJatuhTempoDays = value.filter { it.isDigit() }.toIntOrNull() ?: 0) }

    fun showInputExpedisiBaru() { state = state.copy(showInputExpedisiBaru = true) }
    fun hideInputExpedisiBaru() {
        state = state.copy(showInputExpedisiBaru = false, inputNamaExpedisiBaru = "", inputAlamatExpedisiBaru = "", inputTeleponExpedisiBaru = "")
    }
    fun onNamaExpedisiBaruChange(value: String) { state = state.copy(inputNamaExpedisiBaru = value) }
    fun onAlamatExpedisiBaruChange(value: String) { state = state.copy(inputAlamatExpedisiBaru = value) }
    fun onTeleponExpedisiBaruChange(value: String) { state = state.copy(inputTeleponExpedisiBaru = value) }

    /** Stores the new expedition and selects it. */
    fun saveExpedisiBaru() {
        // A blank name does nothing; a blank address or phone is stored as null.
        val nama = state.inputNamaExpedisiBaru.trim()
        if (nama.isEmpty()) return
        scope.launch {
            try {
                val exp = ExpedisiEntity(
                    nama = nama, alamat = state.inputAlamatExpedisiBaru.ifBlank { null },
                    telepon = state.inputTeleponExpedisiBaru.ifBlank { null }
                )
                val dao = DatabaseHelper.database.expedisiDao()
                dao.upsert(exp)
                // The list is read again after the upsert and the new entry's id is selected.
                // hideInputExpedisiBaru then closes the form and clears its fields.
                state = state.copy(listExpedisi = dao.selectAllList(), selectedExpedisiId = exp.id)
                hideInputExpedisiBaru()
            } catch (e: Exception) {
                state = state.copy(toastMessage = "Gagal simpan expedisi: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    // --- FOCUS ---
    private var lastFocusTarget: PembelianState.FocusTarget? = null

    /** Moves focus on from the field last focused by the program (entry row, then payment fields). */
    fun focusNextField() {
        // Follows a fixed chain: Barcode to Qty, Qty to Satuan when the item has units (else HPP),
        // Satuan to HPP, DiscAkhir to Tunai, and Tunai to JatuhTempo while sisa is above zero. Any
        // other or missing remembered target goes to Barcode.
        val next = when (lastFocusTarget) {
            PembelianState.FocusTarget.Barcode -> PembelianState.FocusTarget.Qty
            PembelianState.FocusTarget.Qty -> if (state.listMultiPrice.isNotEmpty()) PembelianState.FocusTarget.Satuan else PembelianState.FocusTarget.HPP
            PembelianState.FocusTarget.Satuan -> PembelianState.FocusTarget.HPP
            PembelianState.FocusTarget.DiscAkhir -> PembelianState.FocusTarget.Tunai
            PembelianState.FocusTarget.Tunai -> if (state.sisa > 0) PembelianState.FocusTarget.JatuhTempo else PembelianState.FocusTarget.Barcode
            else -> PembelianState.FocusTarget.Barcode
        }
        updateFocusTarget(next)
    }

    // --- CART LINE DIALOGS ---
    /** Opens the batch / expiry entry of cart line [index] with the batches in stock for it. */
    fun openBatchDialog(index: Int) {
        // Runs on the caller's thread, and a failing lookup shows the dialog with no stock
        // batches. The line's current batch and expiry are prefilled, empty when unset.
        val item = state.cartItems.getOrNull(index) ?: return
        val available = try {
            DatabaseHelper.database.batchStockDao().selectByBarang(item.kodeBarang ?: "")
        } catch (_: Exception) { emptyList() }
        state = state.copy(
            showBatchDialog = true, batchDialogIndex = index, batchDialogNoBatch = item.noBatch ?: "",
            batchDialogTglExpired = item.tglExpired ?: "", batchDialogAvailable = available
        )
    }

    fun closeBatchDialog() { state = state.copy(showBatchDialog = false, batchDialogIndex = -1) }

    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val index = state.batchDialogIndex
        val items = state.cartItems.toMutableList()
        // Blank values are stored as null. An index no longer in the cart only closes the dialog.
        if (index in items.indices) {
            items[index] = items[index].copy(noBatch = noBatch.ifBlank { null }, tglExpired = tglExpired.ifBlank { null })
        }
        state = state.copy(cartItems = items, showBatchDialog = false, batchDialogIndex = -1)
    }

    /** Opens the add-item form prefilled from an unmatched (red) OCR line of the cart. */
    fun showOcrAddBarangDialog(index: Int) {
        // Values are converted back to the bought unit: qty 36, hpp 2000 and konversi 12 prefill
        // qty 3 and price 24000. The unit falls back to satuan, then to "PCS".
        val item = state.cartItems.getOrNull(index) ?: return
        state = state.copy(
            showOcrAddBarang = true, ocrAddBarangIndex = index, ocrAddBarangNama = item.namaBarang ?: "",
            ocrAddBarangBarcode = item.kodeBarang ?: "", ocrAddBarangHpp = (item.hpp ?: 0.0) * (item.konversi ?: 1.0),
            ocrAddBarangSatuan = item.satuan2 ?: item.satuan ?: "PCS", ocrAddBarangQty = (item.qty ?: 0.0) / (item.konversi ?: 1.0)
        )
    }

    /** The item created for the unmatched OCR line replaces that line's code and name. */
    fun onOcrAddBarangFromScreen(barang: v_BarangModel) {
        val index = state.ocrAddBarangIndex
        val items = state.cartItems.toMutableList()
        val old = items.getOrNull(index)
        if (old != null) {
            // Only the item identity changes; the line's qty, price and unit conversion stay. The
            // old code leaves ocrUnmatchedKodes and is recorded against the line's index in
            // ocrKodeByCartIndex.
            items[index] = old.copy(kodeBarang = barang.kode, namaBarang = barang.nama, satuan = barang.satuan, bkp = barang.bkp ?: 0)
            state = state.copy(
                cartItems = items,
                ocrUnmatchedKodes = state.ocrUnmatchedKodes - (old.kodeBarang ?: ""),
                ocrKodeByCartIndex = state.ocrKodeByCartIndex + (index to (old.kodeBarang ?: ""))
            )
        }
        // The dialog closes whether or not the index still exists.
        onOcrAddBarangCancel()
    }

    fun onOcrAddBarangCancel() { state = state.copy(showOcrAddBarang = false, ocrAddBarangIndex = -1) }

    /** Opens the selling-price update of cart line [index]. */
    fun showCartUpdateHargaDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val kode = item.kodeBarang ?: return
        // Returns quietly if the line has no code, the lookup fails or the item is not found.
        val barang = try { barangRepository.getVBarangByKode(kode) } catch (_: Exception) { null } ?: return
        // selectedBarang becomes this line's item, so executeUpdateBarang applies to it rather
        // than to the item that was in the entry row.
        state = state.copy(
            selectedBarang = barang.barang,
            listMultiPrice = try { barangRepository.getMultiPriceByBarang(kode) } catch (_: Exception) { emptyList() },
            newHargaJual = barang.harga ?: 0.0,
            cartUpdateHargaIndex = index,
            showPriceUpdateModal = true
        )
    }

    /**
     * Keeps the new selling price and multi-prices of the current item; they are written with the
     * purchase (pendingBarangUpdates / pendingBarangMultiPriceUpdates).
     */
    fun executeUpdateBarang(harga: Double, multiPrice: List<BarangMultiPriceModel>, hargaCustomer: Map<String, Double> = emptyMap()) {
        val barang = state.selectedBarang ?: return
        val updated = barang.copy(harga = harga)
        val hargaCustomerRows = hargaCustomer.map { (tipe, h) ->
            BarangHargaCustomerEntity(id = "${barang.kode}-$tipe", kodeBarang = barang.kode, customerTypeId = tipe, harga = h, insertDate = System.currentTimeMillis())
        }
        // Earlier rows for this kode are removed from each pending list before the new ones are
        // added, so repeated updates of one item replace each other instead of piling up. A
        // customer price row's id is the kode and the type joined by "-".
        state = state.copy(
            selectedBarang = updated,
            pendingBarangUpdates = state.pendingBarangUpdates.filter { it.kode != barang.kode } + updated,
            pendingBarangMultiPriceUpdates = state.pendingBarangMultiPriceUpdates.filter { it.kode != barang.kode } + multiPrice,
            pendingBarangHargaCustomerUpdates = state.pendingBarangHargaCustomerUpdates.filter { it.kodeBarang != barang.kode } + hargaCustomerRows,
            newHargaJual = harga,
            newHargaCustomerMap = hargaCustomer,
            showPriceUpdateModal = false,
            cartUpdateHargaIndex = -1,
            toastMessage = "Harga jual ${barang.nama ?: barang.kode} akan diperbarui saat transaksi disimpan",
            toastLevel = ToastLevel.Info
        )
    }

    // --- UNITS (serial units per cart line) ---
    fun toggleUnitExpand(index: Int) {
        // Only one line is expanded at a time, and toggling the open line collapses all of them
        // (-1).
        state = state.copy(expandedCartIndex = if (state.expandedCartIndex == index) -1 else index)
    }
    fun onUnitInputBarcodeChange(value: String) { state = state.copy(unitInputBarcode = value) }
    fun onUnitInputNamaChange(value: String) { state = state.copy(unitInputNama = value) }
    fun onUnitInputHargaJualChange(value: String) { state = state.copy(unitInputHargaJual = value) }
    fun onUnitInputQtyChange(value: String) { state = state.copy(unitInputQty = value) }

    /** Adds the typed unit (barcode, name, price, qty) to cart line [index]. */
    fun addUnitToCart(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val barcode = state.unitInputBarcode.trim()
        // Needs an existing line and a non-blank barcode.
        if (barcode.isEmpty()) return
        val units = state.cartUnits[index].orEmpty()
        // Barcodes are checked for duplicates only within this line's units.
        if (units.any { it.barcode == barcode }) {
            state = state.copy(toastMessage = "Barcode $barcode sudah ada", toastLevel = ToastLevel.Warning)
            return
        }
        // The id joins the code, the barcode and the current time. Stock defaults to 1 when the
        // qty is not above zero, and a price not above zero is stored as null. The unit inherits
        // the line's base hpp and its location.
        val unit = BarangUnitEntity(
            id = "BU-${item.kodeBarang}-$barcode-${System.currentTimeMillis()}",
            kodeBarang = item.kodeBarang ?: "", barcode = barcode,
            nama = state.unitInputNama.ifBlank { item.namaBarang }, stok = state.unitInputQty.toDoubleLocale().takeIf { it > 0 } ?: 1.0,
            hpp = item.hpp, harga = state.unitInputHargaJual.toDoubleLocale().takeIf { it > 0 },
            lokasi = item.lokasi ?: state.selectedLokasi, status = "TERSEDIA", kodeProduksi = state.inputKodeProduksi.ifBlank { null }
        )
        // The inputs are cleared and unitFocusBarcodeTrigger is bumped, so a changed value can
        // move focus back to the barcode field.
        state = state.copy(
            cartUnits = state.cartUnits + (index to (units + unit)),
            unitInputBarcode = "", unitInputNama = "", unitInputHargaJual = "", unitInputQty = "",
            unitFocusBarcodeTrigger = state.unitFocusBarcodeTrigger + 1
        )
    }

    fun removeUnitFromCart(index: Int, unitIndex: Int) {
        val units = state.cartUnits[index].orEmpty()
        // An out-of-range unit index is ignored. Removing the last unit leaves an empty list under
        // the line's key.
        if (unitIndex !in units.indices) return
        state = state.copy(cartUnits = state.cartUnits + (index to units.filterIndexed { i, _ -> i != unitIndex }))
    }

    // --- HISTORY ---
    fun setSearchTerm(value: String) { state = state.copy(searchTerm = value) }
    fun setHistoryDateFilter(value: String) = onDateFilterChange(value)
    fun setHistoryStartDate(value: String) = onStartDateChange(value)
    fun setHistoryEndDate(value: String) = onEndDateChange(value)
    fun applyHistoryDateRange(start: String, end: String) = applyCustomDateRange(start, end)

    /** Searches the history from its first page. */
    fun search() {
        // Resets to page 1 before loading, so a new search starts from its first page.
        state = state.copy(currentPage = 1)
        loadHistory()
    }
}
