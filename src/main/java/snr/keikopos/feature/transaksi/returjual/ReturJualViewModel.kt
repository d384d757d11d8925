/*
 * Runs the sales-return screen. The whole screen lives in one `ReturJualState` held in Compose
 * state, and every event replaces it with a copy. Startup loads the locations, customers, the
 * company PPN rate and the bank accounts, then opens an empty transaction. A code or barcode
 * lookup fills the input fields and may show a variant or unit picker. `addItem` moves the input
 * into the cart and clears the input. Saving builds the head from the state's derived totals,
 * hands it to the repository and starts a fresh transaction. Deleting or restoring history goes
 * through `checkAuthorization`, which may park the action until a user with Editing rights
 * confirms.
 */
package snr.keikopos.feature.transaksi.returjual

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
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.transaksi.returjual.ReturJualState.FocusTarget
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Retur penjualan: barang kembali dari customer, uang dikembalikan (tunai/non-tunai), stok naik
 * lewat ReturJualRepository saat disimpan.
 */
class ReturJualViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
) {
    // Main (UI thread): work launched while the screen composes runs after that composition is
    // applied, so its state writes are not lost.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Only this class writes the state. Each write copies the current value, so a coroutine that
     * resumes later builds on whatever the state is at that moment, not on a value captured at
     * launch.
     */
    var state by mutableStateOf(ReturJualState())
        private set

    /** Daftar bank "kodeAkun - nama" untuk pembayaran non-tunai. */
    var availableBanks by mutableStateOf(listOf<String>())
        private set

    /**
     * These getters ask the switcher on every access, so each call uses whichever repository the
     * switcher returns at that time.
     */
    private val returJualRepository get() = repositorySwitcher.returJualRepository
    private val barangRepository get() = repositorySwitcher.barangRepository
    /**
     * `checkAuthorization` sets this when the session lacks Editing rights. `confirmAuth` runs it
     * and clears it. `closeAuth` drops it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * `loadInitialData` only launches a coroutine, and `newTransaction` runs synchronously. The
     * head and cart therefore exist before the masters arrive. The later copy touches only master
     * fields and `ppnRate`, so it does not overwrite them.
     */
    init {
        loadInitialData()
        newTransaction()
    }

    private fun loadInitialData() {
        scope.launch {
            try {
                val lokasi = repositorySwitcher.lokasiRepository.getLokasiList()
                val customers = repositorySwitcher.customerRepository.getCustomerList()
                val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
                // An existing non-blank location is kept. Otherwise the first location code is
                // used, or "TK" when the list is empty. PPN applies only when the company has `pkp
                // == 1`; a missing company or a null rate gives 0.
                state = state.copy(
                    listLokasi = lokasi,
                    selectedLokasi = state.selectedLokasi.ifBlank { lokasi.firstOrNull()?.kode ?: "TK" },
                    listCustomer = customers,
                    ppnRate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0,
                )
            } catch (e: Exception) {
                println("Error load data retur jual: ${e.message}")
            }
            // This call sits outside the try, so the bank list still loads when the masters fail
            // to load.
            loadBankList()
        }
    }

    // Akun bank: akun di bawah header "BANK" dari grup kas/bank (category 1).
    private suspend fun loadBankList() {
        try {
            val coa = repositorySwitcher.coARepository
            // Banks are found in three steps: groups in category 1, then headers in those groups
            // whose name contains "BANK" in any case, then accounts under those headers. `first()`
            // takes one emission from each flow rather than keeping a watch on it.
            val groupCash = coa.getAllGroups().first().filter { it.categoryId == 1 }.map { it.id }.toSet()
            val headerBank = coa.getAllHeaders().first()
                .filter { it.groupId in groupCash && it.nama.contains("BANK", ignoreCase = true) }
                .map { it.id }.toSet()
            // Each entry reads like "1101 - BCA". `saveTransaction` later keeps only the part
            // before " - " as the bank code.
            availableBanks = coa.getAllAkun().first().filter { it.headerId in headerBank }.map { "${it.kodeAkun} - ${it.nama}" }
        } catch (e: Exception) {
            println("Error loading banks: ${e.message}")
        }
    }

    // ── View & transaksi ─────────────────────────────────────────────
    fun toggleView() {
        // The flag is flipped first. If the list view is now showing, history is loaded. If the
        // entry view is showing again, a new transaction starts and the previous cart is
        // discarded.
        state = state.copy(showList = !state.showList)
        if (state.showList) scope.launch { loadHistory() } else newTransaction()
    }

    fun newTransaction() {
        // Each new transaction gets a fresh UUID and transaction number, the default customer
        // "000"/UMUM and cash refund. The cart is emptied, but master lists, the chosen location
        // and `ppnRate` stay.
        state = state.copy(
            returHead = ReturJualHeadModel(
                id = UUID.randomUUID().toString(),
                noTrx = IdGenerator.generateTrxNo(TransactionType.RETUR_PENJUALAN),
                customer = "000",
                namaCustomer = "UMUM",
                caraPengembalian = "tunai",
                metodeBayar = "tunai",
                userId = sessionManager.userId,
            ),
            cartItems = emptyList(),
            isCardPayment = false,
            metodeBayar = "tunai",
        )
        // The item-entry fields are cleared, then focus goes back to the barcode field, ready for
        // the first scan.
        resetInput()
        updateFocusTarget(FocusTarget.Barcode)
    }

    /**
     * The transform receives the current head and must return the whole new head. Every other head
     * edit in this class goes through here.
     */
    fun updateReturHead(transform: (ReturJualHeadModel) -> ReturJualHeadModel) {
        state = state.copy(returHead = transform(state.returHead))
    }

    fun onCustomerChange(kode: String) {
        // The customer is looked up in the loaded list first, and in the repository only when it
        // is not in the list.
        val customer = state.listCustomer.find { it.kode == kode }
            ?: repositorySwitcher.customerRepository.getCustomerByKode(kode)
        if (customer == null) {
            // On an unknown code, only a warning toast is shown and the head keeps its previous
            // customer.
            state = state.copy(toastMessage = "Customer $kode tidak ditemukan", toastLevel = ToastLevel.Warning)
            return
        }
        updateReturHead { it.copy(customer = customer.kode, namaCustomer = customer.nama) }
    }

    fun toggleCustomerInfo() { state = state.copy(isCustomerInfoExpanded = !state.isCustomerInfoExpanded) }

    /**
     * Unlike `toggleCustomerInfo`, this sets the given value instead of flipping it.
     */
    fun toggleSectionExpanded(section: ReturJualSection, expanded: Boolean) {
        when (section) {
            ReturJualSection.CUSTOMER_INFO -> state = state.copy(isCustomerInfoExpanded = expanded)
        }
    }

    fun onLokasiSelected(kode: String) { state = state.copy(selectedLokasi = kode) }

    // ── Input barang ─────────────────────────────────────────────────
    fun onKodeBrgChanged(value: String) { state = state.copy(inputKodeBrg = value) }

    /** Cari barang: kode, barcode multi-harga, barcode varian, lalu barcode unit (langsung masuk keranjang). */
    fun checkBarang(kode: String? = null) {
        // The code comes from the argument when called from a picker, otherwise from the typed
        // field. It is trimmed, and a blank code opens the search modal instead of looking
        // anything up.
        val searchKode = (kode ?: state.inputKodeBrg).trim()
        if (searchKode.isBlank()) { openFindBarang(); return }
        scope.launch {
            try {
                val lokasi = state.selectedLokasi
                // Lookups stop at the first hit, in this order: item code at the location,
                // multi-price barcode, variant barcode, unit barcode.
                var barang: v_BarangModel? = barangRepository.getVBarangByKodeAndLokasi(searchKode, lokasi)
                var satuanMulti = ""
                if (barang == null) {
                    // A multi-price barcode gives the item code and also the unit of that price
                    // tier, which is then preferred over the base unit below.
                    barangRepository.getMultiPriceByBarcode(searchKode).firstOrNull()?.let { mp ->
                        barang = barangRepository.getVBarangByKodeAndLokasi(mp.kode, lokasi)
                        satuanMulti = mp.satuan ?: ""
                    }
                }
                var varian: BarangVarianEntity? = null
                if (barang == null) {
                    // A variant found by barcode is kept, so its id and label are set directly and
                    // the variant picker is skipped later.
                    varian = DatabaseHelper.database.barangVarianDao().selectByBarcode(searchKode)
                    varian?.let { barang = barangRepository.getVBarangByKodeAndLokasi(it.kodeBarang, lokasi) }
                }
                var unit: BarangUnitEntity? = null
                if (barang == null) {
                    // A unit found by barcode is kept. It later skips the pickers and goes
                    // straight into the cart.
                    unit = DatabaseHelper.database.barangUnitDao().selectByBarcode(searchKode)
                    unit?.let { barang = barangRepository.getVBarangByKodeAndLokasi(it.kodeBarang, lokasi) }
                }
                // This copies the var into a val so the null check smart-casts for the code below.
                val found = barang
                if (found == null) {
                    state = state.copy(toastMessage = "Barang tidak ditemukan", toastLevel = ToastLevel.Warning)
                    openFindBarang()
                    return@launch
                }
                val multiPrices = barangRepository.getMultiPriceByBarang(found.kode)
                val satuan = satuanMulti.ifBlank { found.satuan ?: "" }
                // A tier is used only when the chosen unit differs from the base unit. Example:
                // base PCS at 2000 and tier DUS with qty 12 at 22000 give konversi 12 and harga
                // 22000. With no tier price, harga becomes 2000 × 12 = 24000. For PCS itself,
                // konversi is 1 and harga is 2000.
                val mp = multiPrices.find { it.satuan == satuan && satuan != found.satuan }
                val konversi = mp?.qty ?: 1.0
                val harga = mp?.harga ?: ((found.harga ?: 0.0) * konversi)
                // Qty starts at 1, and any earlier unit selection is cleared before the selector
                // checks below.
                state = state.copy(
                    inputKodeBrg = found.kode,
                    selectedBarang = found.toModel(),
                    listMultiPrice = multiPrices,
                    satuan2 = satuan,
                    konversi = konversi,
                    inputQty = 1.0,
                    inputHarga = harga,
                    selectedVarianId = varian?.id,
                    selectedVarianLabel = varian?.let { varianLabel(it) } ?: "",
                    selectedUnitId = null,
                    selectedUnitLabel = "",
                )
                // A unit scanned by barcode is one physical piece. `selectUnit` sets its price and
                // qty 1, then `addItem` commits it immediately.
                if (unit != null) {
                    // Unit serial: satu unit, langsung ke keranjang.
                    selectUnit(unit)
                    addItem()
                    return@launch
                }
                // Only units with status "TERJUAL" are offered for return. When units exist, the
                // unit picker wins over the variant picker. Variants are fetched only when no
                // variant came from the barcode.
                val units = DatabaseHelper.database.barangUnitDao().selectByBarangAndStatus(found.kode, "TERJUAL")
                val varians = if (varian == null) DatabaseHelper.database.barangVarianDao().selectByBarang(found.kode) else emptyList()
                // With no picker to show, focus goes to Qty when the item has no price tiers, or
                // to the unit field so a tier can be chosen.
                state = when {
                    units.isNotEmpty() -> state.copy(showUnitSelector = true, unitOptions = units)
                    varians.isNotEmpty() -> state.copy(showVarianSelector = true, varianOptions = varians)
                    else -> state.copy(focusRequesterTarget = if (multiPrices.isEmpty()) FocusTarget.Qty else FocusTarget.Satuan)
                }
            } catch (e: Exception) {
                // Any failure during the lookup is shown as a danger toast. The input fields keep
                // whatever was set before the failure.
                state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * This builds "nilai1 / nilai2", or just nilai1 when there is no second value. A null nilai1
     * contributes an empty string.
     */
    private fun varianLabel(v: BarangVarianEntity) = buildString {
        append(v.nilai1 ?: "")
        if (v.nilai2 != null) append(" / ${v.nilai2}")
    }

    fun onBarangSelected(barang: v_BarangModel) {
        // The modal closes, and the picked item then goes through the same lookup as a typed code,
        // so the tier, variant and unit checks still apply.
        state = state.copy(showFindBarangModal = false)
        checkBarang(barang.kode)
    }

    fun selectVarian(varian: BarangVarianEntity) {
        // After a variant is chosen, focus goes to the unit field when price tiers exist,
        // otherwise to Qty.
        state = state.copy(
            showVarianSelector = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = varianLabel(varian),
            focusRequesterTarget = if (state.listMultiPrice.isNotEmpty()) FocusTarget.Satuan else FocusTarget.Qty,
        )
    }

    fun dismissVarian() {
        // The chosen item stays selected, so dismissing only means the line is added without a
        // variant.
        state = state.copy(showVarianSelector = false, varianOptions = emptyList(), selectedVarianId = null, selectedVarianLabel = "")
    }

    fun selectUnit(unit: BarangUnitEntity) {
        // A serial unit is always one piece in the base unit at konversi 1. Its own price wins,
        // with the item price as fallback, and focus jumps to Harga to allow a price edit.
        state = state.copy(
            showUnitSelector = false,
            unitOptions = emptyList(),
            selectedUnitId = unit.id,
            selectedUnitLabel = unit.nama ?: unit.barcode ?: "",
            inputHarga = unit.harga ?: (state.selectedBarang?.harga ?: 0.0),
            satuan2 = state.selectedBarang?.satuan ?: "",
            konversi = 1.0,
            inputQty = 1.0,
            focusRequesterTarget = FocusTarget.Harga,
        )
    }

    fun dismissUnit() {
        state = state.copy(showUnitSelector = false, unitOptions = emptyList(), selectedUnitId = null, selectedUnitLabel = "")
    }

    fun onSatuanSelected(satuan: String) {
        val model = state.selectedBarang ?: return
        // Choosing the base unit restores konversi 1 and the item price. Any other unit must be
        // one of the loaded tiers; otherwise the call does nothing.
        if (satuan == model.satuan) {
            state = state.copy(satuan2 = satuan, konversi = 1.0, inputHarga = model.harga ?: 0.0)
        } else {
            val mp = state.listMultiPrice.firstOrNull { it.satuan == satuan } ?: return
            state = state.copy(satuan2 = satuan, konversi = mp.qty, inputHarga = mp.harga ?: ((model.harga ?: 0.0) * mp.qty))
        }
    }

    fun onQtyChange(value: Double) { state = state.copy(inputQty = value) }
    fun onHargaChange(value: Double) { state = state.copy(inputHarga = value) }

    /** Tambah baris; baris sama (kode + satuan + varian + unit) digabung. qty disimpan dalam satuan terkecil. */
    fun addItem() {
        // With no item selected this does nothing, which also covers Enter on Harga before a
        // lookup.
        val model = state.selectedBarang ?: return
        if (state.inputQty <= 0.0) {
            state = state.copy(toastMessage = "Qty retur harus lebih dari 0", toastLevel = ToastLevel.Warning)
            updateFocusTarget(FocusTarget.Qty)
            return
        }
        // A konversi of zero or below is treated as 1, so the price division below never divides
        // by zero.
        val konversi = state.konversi.takeIf { it > 0.0 } ?: 1.0
        // Lines merge only when code, unit, variant and unit id all match. The same item in PCS
        // and in DUS stays as two lines.
        val existing = state.cartItems.find {
            it.kodeBarang == model.kode && it.satuan2 == state.satuan2 &&
                it.varianId == state.selectedVarianId && it.unitId == state.selectedUnitId
        }
        if (existing != null) {
            // `qty` is stored in the smallest unit and `harga` per smallest unit. Adding 2 DUS at
            // konversi 12 adds 24, and `subHarga` becomes newQty × harga.
            val newQty = (existing.qty ?: 0.0) + state.inputQty * konversi
            val updated = existing.copy(qty = newQty, subHarga = newQty * (existing.harga ?: 0.0))
            state = state.copy(cartItems = state.cartItems.map { if (it.id == existing.id) updated else it })
        } else {
            val nama = buildString {
                append(model.nama ?: "")
                if (state.selectedVarianLabel.isNotBlank()) append(" (${state.selectedVarianLabel})")
                if (state.selectedUnitLabel.isNotBlank()) append(" [${state.selectedUnitLabel}]")
            }
            // For a new line, input of 2 DUS at 22000 with konversi 12 stores qty 24, harga 22000
            // / 12 ≈ 1833.33 and subHarga 22000 × 2 = 44000. `nourut` is the cart size plus one.
            val item = ReturJualModel(
                id = UUID.randomUUID().toString(),
                noTrx = state.returHead.noTrx,
                tanggal = DateTimeUtils.getCurrentDateTimeString(),
                nourut = state.cartItems.size + 1,
                kodeBarang = model.kode,
                namaBarang = nama,
                qty = state.inputQty * konversi,
                satuan = model.satuan,
                satuan2 = state.satuan2,
                konversi = konversi,
                harga = state.inputHarga / konversi,
                hpp = model.hpp ?: 0.0,
                subHarga = state.inputHarga * state.inputQty,
                lokasi = state.selectedLokasi,
                varianId = state.selectedVarianId,
                unitId = state.selectedUnitId,
                bkp = model.bkp ?: 0,
            )
            state = state.copy(cartItems = state.cartItems + item)
        }
        // The input is cleared only after the cart changes; the qty-zero path above returns before
        // reaching this.
        resetInput()
        updateFocusTarget(FocusTarget.Barcode)
    }

    /**
     * Items from the multi-pick modal always go in at the base unit with konversi 1. Each qty is
     * raised to at least 1. They merge only into lines that have no variant or unit and konversi
     * 1.0. The state is rewritten per item, so later items see lines added by earlier ones.
     */
    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        items.values.forEach { (barang, qtyPicked) ->
            val qty = qtyPicked.coerceAtLeast(1.0)
            val harga = barang.harga ?: 0.0
            val existing = state.cartItems.find { it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null && it.konversi == 1.0 }
            if (existing != null) {
                val newQty = (existing.qty ?: 0.0) + qty
                val updated = existing.copy(qty = newQty, subHarga = newQty * (existing.harga ?: 0.0))
                state = state.copy(cartItems = state.cartItems.map { if (it.id == existing.id) updated else it })
            } else {
                state = state.copy(
                    cartItems = state.cartItems + ReturJualModel(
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
                        hpp = barang.hpp ?: 0.0,
                        subHarga = harga * qty,
                        lokasi = state.selectedLokasi,
                        bkp = barang.bkp ?: 0,
                    )
                )
            }
        }
        // Unlike `addItem`, this leaves the input fields as they were.
        updateFocusTarget(FocusTarget.Barcode)
    }

    private fun resetInput() {
        state = state.copy(
            inputKodeBrg = "",
            inputQty = 0.0,
            inputHarga = 0.0,
            satuan2 = "",
            konversi = 1.0,
            selectedBarang = null,
            listMultiPrice = emptyList(),
            selectedVarianId = null, selectedVarianLabel = "",
            selectedUnitId = null, selectedUnitLabel = "",
        )
    }

    /**
     * An index outside the cart is ignored. The remaining lines keep their stored `nourut` values.
     */
    fun removeItem(index: Int) {
        if (index !in state.cartItems.indices) return
        state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index })
    }

    fun showRemarkRow(index: Int) {
        // The row's remark is shown as an info toast. A blank or missing remark reads "tanpa
        // keterangan".
        val item = state.cartItems.getOrNull(index) ?: return
        state = state.copy(
            toastMessage = "${item.namaBarang ?: item.kodeBarang}: ${item.remark?.takeIf { it.isNotBlank() } ?: "tanpa keterangan"}",
            toastLevel = ToastLevel.Info,
        )
    }

    // ── Batch ────────────────────────────────────────────────────────
    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val kode = item.kodeBarang ?: return
        // If the database read fails, the dialog still opens, just with an empty batch list.
        // `batchDialogIndex` records which cart row the dialog belongs to.
        val batches = try { DatabaseHelper.database.batchStockDao().selectByBarang(kode) } catch (_: Exception) { emptyList() }
        state = state.copy(showBatchDialog = true, batchDialogIndex = index, batchDialogBatches = batches)
    }

    // ── Pengembalian uang ────────────────────────────────────────────
    /** Tanpa argumen membalik mode; non-tunai mengembalikan uang lewat bank (EDC). */
    fun toggleCardPayment(enabled: Boolean = !state.isCardPayment) {
        // The same value is written to the state flag, to `metodeBayar` and to the head. Switching
        // to cash clears the head's bank, while switching to non-cash keeps any bank already
        // chosen.
        val metode = if (enabled) "non_tunai" else "tunai"
        state = state.copy(isCardPayment = enabled, metodeBayar = metode)
        updateReturHead { it.copy(metodeBayar = metode, caraPengembalian = metode, bank = if (enabled) it.bank else null) }
    }

    fun saveTransaction() {
        // An empty cart, or a save already in progress, makes this a no-op.
        if (state.cartItems.isEmpty() || state.isSaving) return
        // A non-cash refund needs a bank before anything is built or sent.
        if (state.isCardPayment && state.returHead.bank.isNullOrBlank()) {
            state = state.copy(toastMessage = "Pilih bank untuk pengembalian non-tunai", toastLevel = ToastLevel.Warning)
            return
        }
        // The totals are read once here, before the launch, so the head matches the cart as it was
        // when save was pressed.
        val total = state.totalBayar
        val noTrx = state.returHead.noTrx
        // The full total goes to either `cash` or `nonTunai`, depending on the mode. The bank is
        // cut to its account code, so "1101 - BCA" is stored as "1101".
        val head = state.returHead.copy(
            tanggal = DateTimeUtils.getCurrentDateTimeString(),
            nominal = total,
            dpp = state.dpp,
            ppnRate = state.ppnRate,
            ppn = state.ppnAmount,
            cash = if (state.isCardPayment) 0.0 else total,
            nonTunai = if (state.isCardPayment) total else 0.0,
            bank = state.returHead.bank?.substringBefore(" - ")?.trim(),
            metodeBayar = state.metodeBayar,
            userId = state.returHead.userId ?: sessionManager.userId,
        )
        // Every detail is stamped with the head's transaction number before it is sent.
        val details = state.cartItems.map { it.copy(noTrx = noTrx) }
        // `isSaving` is set before launching, so a second tap hits the guard above while the first
        // save runs.
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                returJualRepository.saveTransaction(head, details)
                state = state.copy(isSaving = false, toastMessage = "Retur Jual berhasil ($noTrx)", toastLevel = ToastLevel.Success)
                // Only a successful save starts a new transaction. On failure the cart and head
                // stay, so the user can try again.
                newTransaction()
            } catch (e: Exception) {
                state = state.copy(isSaving = false, toastMessage = "Gagal: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    // ── Riwayat ──────────────────────────────────────────────────────
    suspend fun loadHistory() {
        try {
            // "Today" is the current date in the system time zone. The date-range filters are
            // resolved against it.
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            val range = resolveDateRange(
                filter = mapLabelToDateFilter(state.historyDateFilter),
                today = today,
                customFrom = state.historyStartDate,
                customTo = state.historyEndDate,
            )
            // History is fetched 15 rows per page for the chosen date range and search text.
            val result = returJualRepository.getPagedHistory(
                search = state.searchTerm,
                page = state.currentPage,
                itemsPerPage = 15,
                from = range.from,
                to = range.to,
            )
            // `totalSum` sums `nominal` only over the rows on this page that are not deleted, not
            // over all pages.
            state = state.copy(
                historyResult = result,
                totalSum = result?.items.orEmpty().filter { !it.isDeleted }.sumOf { it.nominal ?: 0.0 },
            )
        } catch (e: Exception) {
            state = state.copy(toastMessage = "Gagal memuat riwayat: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }

    fun onHistoryDateFilterChange(filter: String) {
        // Any filter change goes back to page 1 and reloads.
        state = state.copy(currentPage = 1, historyDateFilter = filter)
        scope.launch { loadHistory() }
    }

    fun onHistoryStartDateChange(date: String) {
        state = state.copy(currentPage = 1, historyStartDate = date)
        // A start-date edit reloads only while the filter is "Custom". Otherwise the date is just
        // stored for later.
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onHistoryEndDateChange(date: String) {
        state = state.copy(currentPage = 1, historyEndDate = date)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    /** Awal dan akhir dalam satu perubahan, jadi satu kali muat ulang. */
    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(currentPage = 1, historyStartDate = start, historyEndDate = end)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    fun onHistoryExpand(noTrx: String) {
        // Tapping the row that is already expanded collapses it and fetches nothing.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }
        state = state.copy(expandedNoTrx = noTrx)
        // Details are cached per transaction number, so each transaction is fetched at most once
        // and later expansions reuse the stored list.
        if (state.expandedDetails.containsKey(noTrx)) return
        scope.launch {
            try {
                // A null result is stored as an empty list, so the transaction still counts as
                // cached.
                val details = returJualRepository.getDetails(noTrx).orEmpty()
                state = state.copy(expandedDetails = state.expandedDetails + (noTrx to details))
            } catch (e: Exception) {
                println("Error loading details: ${e.message}")
            }
        }
    }

    fun deleteHistory(item: ReturJualHeadModel) = setDeleted(item, true)

    fun undeleteHistory(item: ReturJualHeadModel) = setDeleted(item, false)

    // Hapus/pulihkan butuh hak "Editing"; stok ikut dikembalikan oleh repository.
    private fun setDeleted(item: ReturJualHeadModel, deleted: Boolean) {
        // The repository call runs only after `checkAuthorization` lets the action through, either
        // at once or after `confirmAuth`.
        checkAuthorization {
            scope.launch {
                try {
                    returJualRepository.deleteHead(item.noTrx, deleted)
                    state = state.copy(toastMessage = if (deleted) "Berhasil hapus." else "Berhasil undelete.", toastLevel = ToastLevel.Success)
                    // History is reloaded after success so the list and `totalSum` reflect the
                    // change.
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
                }
            }
        }
    }

    // ── Otorisasi ────────────────────────────────────────────────────
    private fun checkAuthorization(action: () -> Unit) {
        // If the session's own access level has Editing rights, the action runs at once and no
        // dialog appears.
        val hakAkses = sessionManager.currentHakAkses
        if (hakAkses != null && hakAkses.hasPermission("Editing")) {
            action()
            return
        }
        // Otherwise the action is parked. Users whose level grants Editing are loaded, and the
        // auth dialog opens with the first of them preselected and the password cleared.
        pendingAuthAction = action
        scope.launch {
            val levels = repositorySwitcher.hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
            val users = repositorySwitcher.userRepository.getAllUsers()
                .filter { (it.level ?: "") in levels }
                .map { UserEntity(id = it.id, userId = it.userId, userName = it.userName, password = it.password, level = it.level, rowVersion = it.rowVersion, isDeleted = it.isDeleted) }
            state = state.copy(authState = state.authState.copy(isAuthVisible = true, authUsers = users, selectedAuthUser = users.firstOrNull(), authPasswordInput = "", authErrorMessage = null))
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
        // With no user selected, confirming does nothing.
        val user = state.authState.selectedAuthUser ?: return
        // On a password match, the dialog closes and the pending action is cleared before it runs.
        // On a mismatch, the dialog stays open with an error.
        if (user.password == state.authState.authPasswordInput) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(isAuthVisible = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(authErrorMessage = "Password salah"))
        }
    }

    // ── Fokus, dialog, keyboard ──────────────────────────────────────
    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun resetFocus() { state = state.copy(focusRequesterTarget = FocusTarget.None) }
    fun updateFocusTarget(target: FocusTarget?) { state = state.copy(focusRequesterTarget = target) }
    fun openFindBarang() { state = state.copy(showFindBarangModal = true) }
    fun closeFindBarang() { state = state.copy(showFindBarangModal = false) }

    /**
     * Only key-down of Enter or NumPad Enter counts, so key-up does not fire a second action.
     */
    private fun isEnterDown(event: KeyEvent) =
        event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)

    // Enter di barcode: cari barang; F5: buka pencarian barang.
    fun onBarcodePreviewKey(event: KeyEvent): Boolean = when {
        // Returning true consumes the key, so the barcode field does not also handle Enter or F5.
        isEnterDown(event) -> { checkBarang(); true }
        event.type == KeyEventType.KeyDown && event.key == Key.F5 -> { openFindBarang(); true }
        else -> false
    }

    fun onQtyPreviewKey(event: KeyEvent): Boolean {
        if (!isEnterDown(event)) return false
        // Enter in Qty moves focus to the price field.
        updateFocusTarget(FocusTarget.Harga)
        return true
    }

    fun onHargaPreviewKey(event: KeyEvent): Boolean {
        if (!isEnterDown(event)) return false
        // Enter in Harga commits the line, which then clears the input and sends focus back to the
        // barcode field.
        addItem()
        return true
    }
}
