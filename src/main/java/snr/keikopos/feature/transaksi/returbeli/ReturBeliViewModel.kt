/*
 * Drives the purchase-return screen: it builds a cart of items being returned to a supplier, works
 * out prices and payment split, saves the transaction and browses, expands and soft-deletes past
 * returns. All UI-facing data lives in one immutable ReturBeliState that every method replaces
 * with a copy, while repositories are fetched through RepositorySwitcher and some barang, varian,
 * unit and batch lookups go straight to the DAOs on DatabaseHelper.database. A typical entry flows
 * from barcode input through checkBarang, then optional varian, unit or satuan choices, into
 * addItem, which merges or appends a cart line and re-syncs the payment fields. Saving hands the
 * header and lines to the local repository and then starts a fresh transaction number. Delete and
 * undelete are wrapped in checkAuthorization, which either runs at once or parks the action until
 * another user's password is confirmed.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.UserRepository
import snr.keikopos.util.DateRange
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Holds no data of its own beyond the screen state, the bank list and one pending authorization
 * action; every async job runs on the scope below.
 */
class ReturBeliViewModel(
    internal val repositorySwitcher: RepositorySwitcher,
    // Inject SessionManager untuk akses Lokasi/User
    internal val sessionManager: SessionManager
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other loads launched on
     * this scope.
     */
    // Main (UI thread): work launched while the screen composes runs after that composition is
    // applied, so its state writes are not lost.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Every change goes through state.copy, so readers always see a complete snapshot; because all
     * writers run on the Main dispatcher, each copy starts from the latest snapshot.
     */
    var state by mutableStateOf(ReturBeliState())
        private set

    /**
     * Entries are formatted as "kodeAkun - nama" by loadBankList, the same shape onBankChange
     * splits on.
     */
    var availableBanks by mutableStateOf(listOf<String>())
        private set

    /**
     * These are getters, not stored fields, so each access asks repositorySwitcher again and picks
     * up whichever repository it currently returns.
     */
    private val returBeliRepository get() = repositorySwitcher.returBeliRepository
    private val localReturBeliRepository get() = repositorySwitcher.localReturBeliRepository
    private val barangRepository get() = repositorySwitcher.barangRepository
    private val lokasiRepository get() = repositorySwitcher.lokasiRepository
    private val supplierRepository get() = repositorySwitcher.supplierRepository
    private val userRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    /**
     * Only one action can wait for authorization at a time; a second checkAuthorization call
     * before confirmation replaces the first.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * All three calls launch coroutines on the Main scope, so they start in this order but
     * interleave at each suspension point; newTransaction does not wait for suppliers or locations
     * to load.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    private fun loadInitialData() {
        // Runs sequentially inside one coroutine, so the PPN rate is read only after suppliers and
        // locations have been attempted; each loader catches its own errors so one failure does
        // not block the next.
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

            // The rate applies only when pkp equals 1; a missing company row, pkp of anything
            // else, or a null ppnVal all give 0.0, which later makes hitungHppByTipePpn leave
            // prices unchanged.
            state = state.copy(
                ppnRate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            )
        } catch (e: Exception) {
            println("Error loading PPN rate: ${e.message}")
        }
    }

    /**
     * Reads the current search term, page and date filter from state, resolves the filter label
     * into a from/to range, fetches one page of 15 headers and then derives the page total; it
     * suspends, so callers launch it on the scope.
     */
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
                customFrom = state.historyStartDate,
                customTo = state.historyEndDate
            )

            // The resolved range always replaces the today-based defaults set above.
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

            // Loading is cleared and the page shown before the total is computed, so the list can
            // appear one state update before totalSum.
            state = state.copy(isHistoryLoading = false, historyResult = result)

            // Hitung total
            val totalNominal = result
                ?.items
                ?.filter { it.isDeleted != true }
                ?.sumOf { it.nominal ?: 0.0 } ?: 0.0

            // totalSum covers only the headers on the current page, skipping those marked deleted;
            // a null result or null nominal counts as 0.0. For example, items of 50000, 20000
            // (deleted) and 30000 give 80000.
            state = state.copy(
                totalSum = totalNominal
            )

        } catch (e: Exception) {
            // On failure the previous historyResult stays in place and a danger toast reports the
            // message.
            state = state.copy(
                isHistoryLoading = false,
                toastMessage = "Gagal memuat riwayat: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
    
   private suspend fun loadSuppliers() {
        try {
            // first() takes only the first emission of the flow, so suppliers added later are not
            // seen until this runs again.
            val allSuppliers = supplierRepository.getSupplierFlow().first()

            state = state.copy(listSupplier = allSuppliers)

        } catch (e: Exception) {
            println("Error load suppliers: ${e.message}")
        }
    }


    private suspend fun loadLokasi() {
        try {
            val lokasiList = lokasiRepository.getLokasiList()
            // An empty list leaves both listLokasi and selectedLokasi untouched; "TK" is used only
            // when the first entry exists but its kode is null.
            if (lokasiList.isNotEmpty()) {
                val firstLokasi = lokasiList.firstOrNull()
                val selectedKode = firstLokasi?.kode ?: "TK"
                state = state.copy(
                    listLokasi = lokasiList,
                    selectedLokasi = selectedKode
                )
            }
        } catch (e: Exception) {
            println("Error load lokasi: ${e.message}")
        }
    }

    // --- ACTIONS ---

    fun toggleView() {
        state = state.copy(showList = !state.showList)
        // Switching to the list reloads history; switching back to the form starts a new
        // transaction, which discards the current cart.
        if (state.showList) scope.launch { loadHistory() } else newTransaction()
    }

    fun newTransaction() {
        scope.launch {
            // A fresh UUID and a generated document number make each transaction distinct;
            // supplier "000" with name "RESERVED" stands in until onSupplierChange sets a real
            // one.
            val id = java.util.UUID.randomUUID().toString()
            val docNo = IdGenerator.generateTrxNo(TransactionType.RETUR_PEMBELIAN)
            state = state.copy(
                returHead = ReturBeliHeadModel(
                    id = id,
                    noTrx = docNo,
                    supplier = "000",
                    namaSupplier = "RESERVED",
                    nominal = 0.0,
                    ppn = 0.0,
                    dpp = 0.0,
                    userId = sessionManager.userId
                ),
                cartItems = emptyList(),
                inputKodeBrg = "",
                inputQty = 1.0,
                inputHarga = 0.0,
                selectedBarang = null,
                showFindBarangModal = false,
                listMultiPrice = emptyList(),
                selectedSupplier = null,
                satuan2 = "",
                inputTipePpn = "EXCLUDED"
            )
            // Runs inside the coroutine after the reset so focus returns to the barcode field only
            // once the cleared form is in state.
            updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
        }
    }

    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value)
    }

    fun onDateFilterChange(filter: String) {
        // Any filter change jumps back to page 1 so the page number never points past the end of
        // the new range.
        state = state.copy(currentPage = 1, historyDateFilter = filter)
        scope.launch { loadHistory() }
    }
    fun onStartDateChange(date: String) {
        state = state.copy(currentPage = 1, historyStartDate = date)
        // Dates are stored for every filter, but reload only while the filter is "Custom", since
        // other filters ignore them.
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }
    fun onEndDateChange(date: String) {
        state = state.copy(currentPage = 1, historyEndDate = date)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /** Satu emit untuk tanggal awal + akhir — hindari dua loadHistory beruntun (reload hanya jika filter "Custom") */
    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(
            currentPage = 1,
            historyStartDate = start,
            historyEndDate = end,
        )
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onKodeInputChange(value: String) { state = state.copy(inputKodeBrg = value) }



    // Looks a barang up by kode, multi-price barcode, varian barcode, batch number or unit barcode,
    // then fills the input fields of the state.
    fun checkBarang(kode: String? = null) {
        // An explicit kode wins over the typed input; blank input opens the search dialog instead
        // of querying.
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) { openFindBarang(); return }
        scope.launch {
            try {
                // Exact kode barang
                var barang: v_BarangModel? = barangRepository.getVBarangByKodeAndLokasi(searchKode, state.selectedLokasi)
                var multiPriceSatuan: String = ""
                // Each fallback runs only while barang is still null, in the order multi-price
                // barcode, varian barcode, batch number, unit barcode; the first hit stops the
                // search. A multi-price hit also remembers its satuan for pricing below.
                if (barang == null) {
                    // Barcode multi-price
                    val listByBarcode = barangRepository.getMultiPriceByBarcode(searchKode)
                    if (listByBarcode.isNotEmpty()) {
                        val mp = listByBarcode.first()
                        barang = barangRepository.getVBarangByKodeAndLokasi(mp.kode ?: "", state.selectedLokasi)
                        multiPriceSatuan = mp.satuan ?: ""
                    }
                }
                // Barcode varian
                var matchedVarian: BarangVarianEntity? = null
                if (barang == null) {
                    // A DAO error is treated as no match, so a failing table lets the lookup move
                    // on to the next source.
                    matchedVarian = try { DatabaseHelper.database.barangVarianDao().selectByBarcode(searchKode) } catch (e: Exception) { null }
                    if (matchedVarian != null) {
                        barang = barangRepository.getVBarangByKodeAndLokasi(matchedVarian.kodeBarang, state.selectedLokasi)
                    }
                }
                // nobatch lookup
                if (barang == null) {
                    // Batch numbers resolve to their barang but carry no batch or unit choice into
                    // the form.
                    try {
                        val batchEntity = DatabaseHelper.database.batchStockDao().selectByNoBatch(searchKode)
                        if (batchEntity != null) {
                            barang = barangRepository.getVBarangByKodeAndLokasi(batchEntity.kodeBarang, state.selectedLokasi)
                        }
                    } catch (e: Exception) { }
                }
                // Barcode unit serial
                var matchedUnit: BarangUnitEntity? = null
                // Unit barcode comes last, so a code that is also a kode barang or batch number
                // resolves by that first and the unit is never matched.
                if (barang == null) {
                    matchedUnit = try {
                        DatabaseHelper.database.barangUnitDao().selectByBarcode(searchKode)
                    } catch (e: Exception) { null }
                    if (matchedUnit != null) {
                        barang = barangRepository.getVBarangByKodeAndLokasi(matchedUnit.kodeBarang, state.selectedLokasi)
                    }
                }
                // Nothing found
                if (barang == null) {
                    // The warning toast and the search dialog together let the user pick the
                    // barang manually; the typed code is left in the input.
                    state = state.copy(
                        toastMessage = "Barang tidak ditemukan",
                        toastLevel = ToastLevel.Warning
                    )
                    openFindBarang()
                    return@launch
                }
                // Populate
                val barangModel = barang.toModel()
                // The unit comes from the multi-price barcode when one matched, otherwise the
                // barang's base satuan.
                val satuan = if (multiPriceSatuan.isNotBlank()) multiPriceSatuan else barang.satuan ?: ""
                val newList = barangRepository.getMultiPriceByBarang(barang.kode)

                val konversi: Double
                val harga: Double
                // For a non-base unit the price is hpp times the unit's qty; with hpp 2500 and a
                // box of 10 this gives konversi 10 and harga 25000. If the unit is missing from
                // the list, konversi falls back to 1.0.
                if (satuan != barang.satuan) {
                    val mp = newList.find { it.satuan == satuan }
                    val qtyMulti = if (mp != null) mp.qty ?: 1.0 else 1.0
                    konversi = qtyMulti; harga = (barang.hpp ?: 0.0) * qtyMulti
                } else {
                    konversi = 1.0; harga = barang.hpp ?: 0.0
                }

                // Unit barcode — auto-add
                if (matchedUnit != null) {
                    // A scanned serial unit is added at once with qty 1 and the unit's own price,
                    // or the barang hpp when the unit has none; the varian and multi-price steps
                    // are skipped.
                    val unitHarga = matchedUnit.harga ?: (barang.hpp ?: 0.0)
                    state = state.copy(
                        inputKodeBrg = barang.kode, inputQty = 1.0,
                        inputHarga = unitHarga,
                        selectedBarang = barangModel,
                        selectedUnitId = matchedUnit.id,
                        selectedUnitLabel = matchedUnit.nama ?: matchedUnit.barcode ?: ""
                    )
                    addItem(); return@launch
                }

                // Unit selection modal
                val units = try {
                    DatabaseHelper.database.barangUnitDao().selectByBarangAndStatus(barang.kode, "TERSEDIA")
                } catch (e: Exception) { emptyList() }
                // When the barang has units with status "TERSEDIA", the user must pick one in the
                // selector before continuing, so the varian flow below does not run.
                if (units.isNotEmpty()) {
                    state = state.copy(
                        inputKodeBrg = barang.kode, inputHarga = harga, selectedBarang = barangModel,
                        focusRequesterTarget = FocusTarget.Barcode, showUnitSelector = true, unitOptions = units,
                        selectedUnitId = null, selectedUnitLabel = ""
                    )
                    return@launch
                }

                // Varian flow
                val varians = try { DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode) } catch (e: Exception) { emptyList() }
                // The varian selector opens only when the barang has varians and none was already
                // matched by barcode.
                val hasVarian = varians.isNotEmpty() && matchedVarian == null
                val vId = matchedVarian?.id
                // The label is nilai1 optionally followed by " / nilai2"; for nilai1 "Merah" and
                // nilai2 "XL" it reads "Merah / XL", the same format selectVarian builds.
                val vLabel = if (matchedVarian != null) "${matchedVarian.nilai1 ?: ""}${if (matchedVarian.nilai2 != null) " / ${matchedVarian.nilai2}" else ""}" else ""

                state = state.copy(
                    inputKodeBrg = barang.kode, inputQty = 1.0, inputHarga = harga,
                    konversi = konversi, satuan2 = satuan,
                    selectedBarang = barangModel,
                    listMultiPrice = newList,
                    showVarianSelector = hasVarian,
                    varianOptions = if (varians.isNotEmpty()) varians else emptyList(),
                    selectedVarianId = vId, selectedVarianLabel = vLabel,
                    focusRequesterTarget = when {
                        // With varians focus stays on the barcode field behind the selector;
                        // without multi-prices there is no unit to pick, so focus skips to
                        // quantity.
                        varians.isNotEmpty() -> FocusTarget.Barcode
                        newList.isEmpty() -> FocusTarget.Qty
                        else -> FocusTarget.Satuan
                    }
                )
            } catch (e: Exception) {
                // Any error not swallowed by the individual lookups ends here as a danger toast,
                // leaving inputs as they were.
                state = state.copy(
                    toastMessage = "Error: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }



    /**
     * Closes the selector and moves on to the satuan field when there are alternative units,
     * otherwise straight to quantity.
     */
    fun selectVarian(varian: BarangVarianEntity) {
        state = state.copy(
            showVarianSelector = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = buildString {
                append(varian.nilai1 ?: "")
                if (varian.nilai2 != null) append(" / ${varian.nilai2}")
            },
            focusRequesterTarget = if (state.listMultiPrice.isNotEmpty()) FocusTarget.Satuan else FocusTarget.Qty
        )
    }

    /**
     * Clears the choice and the option list so a later addItem treats the line as having no
     * varian.
     */
    fun dismissVarian() {
        state = state.copy(
            showVarianSelector     = false,
            varianOptions          = emptyList(),
            selectedVarianId    = null,
            selectedVarianLabel = "",
        )
    }

    /**
     * Price is the unit's own harga, else the barang hpp, else 0.0; quantity is preset from the
     * unit's stok, and satuan2 is the base unit.
     */
    fun selectUnit(unit: BarangUnitEntity) {
        val hppUnit = unit.harga ?: (state.selectedBarang?.hpp ?: 0.0)
        state = state.copy(
            showUnitSelector = false,
            selectedUnitId = unit.id,
            selectedUnitLabel = unit.nama ?: unit.barcode ?: "",
            inputHarga = hppUnit,
            satuan2 = state.selectedBarang?.satuan ?: "",
            inputQty = unit.stok,
            unitOptions = emptyList(),
            focusRequesterTarget = FocusTarget.Qty,
        )
    }

    fun dismissUnit() {
        state = state.copy(
            showUnitSelector     = false,
            unitOptions          = emptyList(),
            selectedUnitId    = null,
            selectedUnitLabel = "",
        )
    }

    // ── Pilih barang dari dropdown / filter ───────────────────────────
    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showFindBarangModal = false)
        checkBarang(barang.kode)
    }

    // ── Input field changes ───────────────────────────────────────────
    fun onSatuanChange(satuan: String) {
        // Does nothing until a barang is selected. Choosing the base unit resets konversi to 1;
        // another unit multiplies hpp by its qty, so hpp 5000 with a dozen of 12 gives konversi 12
        // and inputHarga 60000.
        val model = state.selectedBarang ?: return
        if (satuan == model.satuan) {
            state = state.copy(
                satuan2    = satuan,
                konversi   = 1.0,
                inputHarga = model.hpp ?: 0.0,
            )
        } else {
            // A satuan not in the multi-price list is ignored and the previous unit and price
            // stay.
            val mp = state.listMultiPrice.firstOrNull { it.satuan == satuan } ?: return
            val qtyKonversi = mp.qty ?: 1.0
            state = state.copy(
                satuan2    = satuan,
                konversi   = qtyKonversi,
                inputHarga = (model.hpp ?: 0.0) * qtyKonversi,
            )
        }
    }
    fun onQtyChange(value: Double) {
        state = state.copy(inputQty = value)
    }
    fun onHargaChange(value: Double) {
        state = state.copy(inputHarga = value)
    }
    fun onTipePpnChange(value: String) {
        state = state.copy(inputTipePpn = value)
    }
    /**
     * An unknown kode is still stored, but the name falls back to "RESERVED".
     */
    fun onSupplierChange(kode: String) {
        val sup = state.listSupplier.find { it.kode == kode }
        state = state.copy(returHead = state.returHead.copy(
            supplier = kode,
            namaSupplier = sup?.nama ?: "RESERVED"
        ))
    }
    fun onLokasiChange(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    // ── Add item ke cart ──────────────────────────────────────────────
    fun addItem() {
        // Without a selected barang there is nothing to add and the call returns silently.
        val model = state.selectedBarang ?: return

        // Cek duplikat: kodeBarang + satuan2 + varianId + unitId
        val existing = state.cartItems.find {
            // Lines are considered the same only when kode, chosen unit, varian and serial unit
            // all match, so different varians or units of one barang stay separate lines.
            it.kodeBarang   == model.kode &&
                    it.satuan2      == state.satuan2 &&
                    it.varianId     == state.selectedVarianId &&
                    it.unitId       == state.selectedUnitId
        }

        if (existing != null) {
            // Merge qty ke item yang sudah ada
            val newQty   = (existing.qty ?: 0.0) + state.inputQty * state.konversi
            val newTotal = newQty * (existing.harga ?: 0.0)
            val updated  = existing.copy(qty = newQty, total = newTotal)
            state = state.copy(
                cartItems = state.cartItems.map { if (it.id == existing.id) updated else it },
            )
        } else {
            val namaVariant = buildString {
                append(model.nama ?: "")
                // Varian appears in parentheses and serial unit in square brackets after the name.
                if (state.selectedVarianLabel.isNotBlank()) append(" (${state.selectedVarianLabel})")
                if (state.selectedUnitLabel.isNotBlank())   append(" [${state.selectedUnitLabel}]")
            }
            // hpp ex PPN sesuai tipe PPN dan tarif PPN
            val hppExPpnFinal = hitungHppByTipePpn(state.inputHarga, state.inputTipePpn, state.ppnRate)
            // Prices are stored per smallest unit. Input of 2 boxes of 12 at 60000 becomes qty 24,
            // harga 5000 and total 120000; with tipe INCLUDED and rate 11, hpp 111000 becomes
            // 100000 before dividing by konversi.
            val newItem = ReturBeliModel(
                id          = UUID.randomUUID().toString(),
                noTrx       = state.returHead.noTrx,
                tanggal     = DateTimeUtils.getCurrentDateTimeString(),
                nourut      = state.cartItems.size + 1,
                kodeBarang  = model.kode,
                namaBarang  = namaVariant,
                qty         = state.inputQty * state.konversi,
                satuan      = model.satuan,
                satuan2     = state.satuan2,
                konversi    = state.konversi,
                harga       = state.inputHarga / state.konversi,    // harga per satuan terkecil
                hppExPpn    = hppExPpnFinal / state.konversi,       // hpp ex ppn per satuan terkecil
                total       = state.inputHarga * state.inputQty,    // total = harga input × qty display
                kodeLokasi  = state.selectedLokasi,
                varianId    = state.selectedVarianId,
                unitId      = state.selectedUnitId,
                bkp         = model.bkp,
            )
            // New lines are appended, so nourut follows the order of addition.
            state = state.copy(cartItems = state.cartItems + newItem)
        }

        // The reset must come before the focus update so the barcode field receives focus on a
        // cleared form; inputQty is left at 0.0 here, not 1.0.
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(FocusTarget.Barcode)
    }

    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        // The map keys are not used; each value supplies the barang and its quantity, always in
        // the base unit with konversi 1.
        items.forEach { (_, pair) ->
            val barang = pair.first
            // A zero or negative quantity becomes 1.0.
            val qty = pair.second.coerceAtLeast(1.0)
            val harga = barang.hpp ?: 0.0
            // Merges only with a line that has no varian or unit, whatever its satuan2, and
            // recomputes the total at the barang's hpp.
            val existing = state.cartItems.find { it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null }
            if (existing != null) {
                val newQty = (existing.qty ?: 0.0) + qty
                val updated = existing.copy(qty = newQty, total = newQty * harga)
                state = state.copy(cartItems = state.cartItems.map { if (it.id == existing.id) updated else it })
            } else {
                val item = ReturBeliModel(
                    id = UUID.randomUUID().toString(),
                    noTrx = state.returHead.noTrx,
                    tanggal = DateTimeUtils.getCurrentDateTimeString(),
                    nourut = state.cartItems.size + 1,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    qty = qty,
                    satuan = barang.satuan,
                    satuan2 = barang.satuan,
                    konversi = 1.0,
                    harga = harga,
                    total = harga * qty,
                    kodeLokasi = state.selectedLokasi,
                    varianId = null,
                    unitId = null,
                    bkp = barang.bkp,
                )
                state = state.copy(cartItems = state.cartItems + item)
            }
        }
        refreshPaymentFields()
        updateFocusTarget(FocusTarget.Barcode)
    }




    /**
     * Clears only the entry fields; cart, header and payment data are untouched.
     */
    private fun resetInput() {
        state = state.copy(
            satuan2 = "",
            konversi = 1.0,
            inputQty = 0.0,
            inputHarga = 0.0,
            listMultiPrice = emptyList(),
            selectedVarianId = null, selectedVarianLabel = "",
            selectedUnitId = null, selectedUnitLabel = "",
            selectedBarang = null,
            inputKodeBrg = "",
        )
    }

    fun onNonTunaiChange(value: Double) {
        // Keeps nonTunai within 0 and grandTotal and puts the rest into cash; with grandTotal
        // 100000, an input of 150000 becomes nonTunai 100000 and cash 0, and NaN becomes 0.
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
        // Called after every cart change so nominal follows grandTotal; a stored nonTunai of
        // 100000 after the total drops to 80000 is cut to 80000 with cash 0.
        val nominal = state.grandTotal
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
        // Out-of-range indexes and lines without kodeBarang do nothing; batches are filtered to
        // the selected location and an error shows an empty list.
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
        // The stored index is checked against the current cart before use, since it was captured
        // when the dialog opened.
        if (idx < 0 || idx >= state.cartItems.size) return
        val updated = state.cartItems[idx]
        val newCartItems = state.cartItems.toMutableList()
        newCartItems[idx] = updated.copy(
            noBatch = noBatch.ifBlank { null },
            tglExpired = tglExpired.ifBlank { null },
        )
        state = state.copy(
            showBatchDialog = false,
            cartItems = newCartItems,
        )
    }

    /**
     * The index must lie within the cart, as removeAt throws otherwise; payment fields are
     * re-synced with the new total.
     */
    fun removeItem(index: Int) {
        val newList = state.cartItems.toMutableList()
        newList.removeAt(index)
        state = state.copy(cartItems = newList)
        refreshPaymentFields()
    }

    fun saveTransaction() {
        // An empty cart is not saved and no feedback is given.
        if (state.cartItems.isEmpty()) return
        state = state.copy(isSaving = true)
        val nowStr = DateTimeUtils.getCurrentDateTimeString()
        val trxId = state.returHead.noTrx
        val nonTunai = state.returHead.nonTunai ?: 0.0
        val cashAmount = state.grandTotal - nonTunai
        // The header takes totals, PPN and payment details from the current state and the save
        // timestamp from now.
        val head = state.returHead.copy(
            tanggal = nowStr,
            nominal = state.totalBayar,
            dpp = state.dpp,
            ppnRate = state.ppnRate,
            ppn = state.ppnAmount,
            grandTotal = state.totalBayar,
            cash = state.totalBayar - nonTunai,
            nonTunai = nonTunai,
            metodeBayar = state.metodeBayar,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG,
            tipePpn = state.inputTipePpn,
        )
        // Every line is stamped with the header's noTrx so lines and header share the same number.
        val details = state.cartItems.map {
            it.copy(noTrx = trxId)
        }
        scope.launch {
            try {
                localReturBeliRepository.saveTransaction(head, details)
                state = state.copy(
                    isSaving = false,
                    toastMessage = "Retur Beli berhasil ($trxId)",
                )
                // On success the form is cleared and a new number is generated; on failure the
                // cart stays so the user can retry.
                resetInput()
                newTransaction()
            } catch (e: Exception) {
                state = state.copy(isSaving = false, toastMessage = "Gagal: ${e.message}")
            }
        }
    }

    /**
     * Sets the deleted flag through deleteHead(noTrx, true), only after checkAuthorization allows
     * it.
     */
    fun deleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch {
                try {
                    // Passing false to the same call clears the flag, which is how undeleteHistory
                    // restores the entry.
                    localReturBeliRepository.deleteHead(item.noTrx, true)
                    state = state.copy(isSaving = false, toastMessage = "Berhasil hapus.")
                } catch (e: Exception) {
                    state = state.copy(isSaving = false, toastMessage = "Error: ${e.message}")
                }
            }
        }
    }

    fun undeleteHistory(item: ReturBeliHeadModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch {
                try {
                    localReturBeliRepository.deleteHead(item.noTrx, false)
                    state = state.copy(isSaving = false, toastMessage = "Berhasil undelete.")
                } catch (e: Exception) {
                    state = state.copy(isSaving = false, toastMessage = "Error: ${e.message}")
                }
            }
        }
    }

    /**
     * Tapping the open row collapses it; opening a row whose details were loaded before reuses the
     * cached list without querying.
     */
    fun onHistoryExpand(noTrx: String) {
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }
        state = state.copy(expandedNoTrx = noTrx)
        if (state.expandedDetails.containsKey(noTrx)) return
        scope.launch {
            try {
                val details = localReturBeliRepository.getDetails(noTrx)
                // Null details are cached as an empty list, so that row is not queried again.
                state = state.copy(
                    expandedDetails = state.expandedDetails + (noTrx to (details ?: emptyList()))
                )
            } catch (e: Exception) {
                println("Error loading details: ${e.message}")
            }
        }
    }

    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun resetFocus() { state = state.copy(focusRequesterTarget = ReturBeliState.FocusTarget.None) }
    /**
     * Accepts null as well as a target, letting callers clear the request without naming
     * FocusTarget.None.
     */
    fun updateFocusTarget(target: ReturBeliState.FocusTarget?) { state = state.copy(focusRequesterTarget = target) }
    fun toggleSupplierInfo() { state = state.copy(isSupplierInfoExpanded = !state.isSupplierInfoExpanded) }
    fun openFindBarang() { state = state.copy(showFindBarangModal = true) }
    fun closeFindBarang() { state = state.copy(showFindBarangModal = false) }



    /**
     * Only the account code is kept in the header; the bank name part is dropped.
     */
    fun onBankChange(bank: String) {

        // Split format "1-1101 - BANK BCA" → ambil "1-1101"
        val kodeAkun = bank.substringBefore(" - ").trim()

        state = state.copy(
            returHead = state.returHead.copy(bank = kodeAkun)
        )
    }

    fun onMetodeBayarChange(key: String) {

        // Card mode is on only for "non_tunai"; an unknown key just stores the key and clears card
        // mode.
        state = state.copy(
            isCardPayment = key == "non_tunai",
            metodeBayar = key,
        )

        // Credit and BG leave nothing paid now, cash puts the whole grandTotal in cash, and each
        // of these clears the bank.
        when (key) {

            "kredit" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        cash = 0.0,
                        nonTunai = 0.0,
                        bank = null
                    ),
                )
            }

            "tunai" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        cash = state.grandTotal,
                        nonTunai = 0.0,
                        bank = null
                    ),
                )
            }

            "bg" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        cash = 0.0,
                        nonTunai = 0.0,
                        bank = null
                    ),
                )
            }

            "non_tunai" -> {
                // The bank chosen earlier is kept here, since a non-cash payment needs one.
                state = state.copy(
                    returHead = state.returHead.copy(
                        cash = 0.0,
                        nonTunai = state.grandTotal
                    ),
                )
            }
        }
    }

    fun onNoBGChange(value: String) { state = state.copy(noBG = value) }
    fun onTglBGChange(value: String) { state = state.copy(tglBG = value) }
    fun onJatuhTempoBGChange(value: String) { state = state.copy(jatuhTempoBG = value) }
    fun onBankBGChange(value: String) { state = state.copy(bankBG = value) }

    /**
     * Unlike onMetodeBayarChange, this bases the split on totalBayar and also rewrites nominal to
     * it.
     */
    fun toggleCardPayment(enabled: Boolean) {

        state = state.copy(isCardPayment = enabled)

        val totalBayar = state.totalBayar

        if (enabled) {
            // Aktifkan mode kartu, total dianggap non-tunai
            state = state.copy(
                returHead = state.returHead.copy(
                    cash = 0.0,
                    nonTunai = totalBayar,
                    nominal = totalBayar
                )
            )
        } else {
            // Mode tunai, total dianggap tunai
            state = state.copy(
                returHead = state.returHead.copy(
                    cash = totalBayar,
                    nonTunai = 0.0,
                    nominal = totalBayar,
                    bank = null
                )
            )
        }
    }

    private fun loadBankList() {
        scope.launch {
            try {
                // Banks are accounts whose header is in a group with categoryId 1 and whose header
                // name contains "BANK", in any letter case.
                val coARepo = repositorySwitcher.coARepository

                // 1. Ambil group dengan category_id=1
                val groupCash = coARepo.getAllGroups()
                    .first()
                    .filter { it.categoryId == 1 }
                    .map { it.id }
                    .toSet()

                // 2. Ambil header untuk BANK dari group tersebut
                val headerBank = coARepo.getAllHeaders()
                    .first()
                    .filter { it.groupId in groupCash && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()

                // 3. Ambil akun berdasarkan header tersebut
                val akun = coARepo.getAllAkun().first()

                // 4. Format kode + nama
                val bankList = akun
                    .filter { it.headerId in headerBank }
                    .map { "${it.kodeAkun} - ${it.nama}" }

                // The list is replaced only after all three queries succeed; on error the previous
                // list stays.
                availableBanks = bankList

            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
            }
        }
    }



    /**
     * Users with the "Editing" permission run the action immediately; others get a password prompt
     * listing every user whose level holds that permission, with the first preselected.
     */
    fun checkAuthorization(action: () -> Unit) {
        val currentUser = sessionManager.currentHakAkses
        val hasPermission = currentUser != null && currentUser.hasPermission("Editing")
        if (hasPermission) {
            action()
        } else {
            // Not authorized, prompt for password
            pendingAuthAction = action
            // The prompt appears only after both repositories answer; if no level qualifies the
            // list is empty and nothing is preselected.
            scope.launch {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                
                val authorizedLevels = allHakAkses
                    .filter { it.hasPermission("Editing") }
                    .map { it.level }
                
                val authorizedUsers = allUsers
                    .filter { (it.level ?: "") in authorizedLevels }
                    .map { UserEntity(id = it.id, userId = it.userId, userName = it.userName, password = it.password, level = it.level, rowVersion = it.rowVersion, isDeleted = it.isDeleted) }

                // Password input and error message are reset each time the dialog opens.
                state = state.copy(authState = state.authState.copy(isAuthVisible = true, authUsers = authorizedUsers, selectedAuthUser = authorizedUsers.firstOrNull(), authPasswordInput = "", authErrorMessage = null))
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    /**
     * Closing discards the pending action, so a later confirm cannot run it.
     */
    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(isAuthVisible = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        val authUser = state.authState.selectedAuthUser ?: return
        // Compares the typed text with the selected user's stored password; a mismatch keeps the
        // dialog open with an error.
        if (authUser.password == state.authState.authPasswordInput) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(isAuthVisible = false))
            // The pending action is cleared before it runs, so an action that registers a new one
            // is not wiped afterwards.
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(authErrorMessage = "Password salah"))
        }
    }

    /** Batch stok barang di lokasi terpilih (untuk dialog batch). */
    private suspend fun loadBatches(kodeBarang: String): List<BatchStockEntity> =
        DatabaseHelper.database.batchStockDao().selectByBarang(kodeBarang)
            .filter { it.lokasi == state.selectedLokasi }

    // Enter di barcode: cari barang; F5: buka pencarian barang.
    fun onBarcodeKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events count, so the matching key-up does not trigger a second lookup;
        // returning true consumes the event.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> { checkBarang(); true }
            Key.F5 -> { openFindBarang(); true }
            else -> false
        }
    }

    /**
     * A new handler is built for each event and invoked with it; its Boolean result decides
     * whether the event is consumed.
     */
    fun onQtyKeyEvent(event: KeyEvent): Boolean = ReturBeliInputEnterToPriceHandler(this)(event)

    fun onHargaKeyEvent(event: KeyEvent): Boolean = ReturBeliInputEnterToAddItemHandler(this)(event)
}

/** HPP tanpa PPN: harga INCLUDED dibagi (1 + tarif); EXCLUDED dan NON_PPN tetap. */
internal fun hitungHppByTipePpn(harga: Double, tipePpn: String?, ppnRate: Double): Double =
    if (tipePpn == "INCLUDED" && ppnRate > 0.0) harga / (1.0 + ppnRate / 100.0) else harga
