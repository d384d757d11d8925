/*
 * Holds the whole UI state of the sales checkout screen in one immutable value. It covers item
 * entry, dialog switches, the cart, the customer, payment inputs, history filters, prepaid and
 * postpaid top-up data, and void and supervisor PIN prompts. Typed inputs stay as raw strings so
 * fields show exactly what was entered, and only the computed totals at the end parse them. Those
 * totals chain from the cart: subtotal and dpp feed grandTotal and ppnAmount, which feed
 * totalBayar, which kembali subtracts from the tendered amounts. Every total is a getter, so it is
 * recomputed from the current fields on each read.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

/**
 * All fields are vals, so the state changes only by building a new instance with copy. The
 * defaults describe a fresh, empty sale: quantity "1", customer code "000" named UMUM, no cart
 * items and zero in every payment field. editItemIndex and batchDialogIndex start at -1, which
 * cannot be a list index, so no cart row is targeted until one is set. historyDateFilter and
 * historySearchCategory default to the first entries of their option lists, so a picker built from
 * those lists starts on a matching choice.
 */
data class PenjualanState(
    val kodeInput: String = "",
    val kodeInputRefresh: Int = 0,
    val qtyInput: String = "1",
    val hargaInput: String = "",
    val noBatchInput: String = "",
    val tglExpiredInput: String = "",
    val availableBatches: List<BatchStockEntity> = emptyList(),
    // Batch selection dialog state
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),
    val isFindBarangVisible: Boolean = false,

    val isFindCustomerVisible: Boolean = false,       // customer picker dialog
    val isAddCustomerVisible: Boolean = false,        // add-new-customer dialog
    val isFindMopulVisible: Boolean = false,
    val isEditItemVisible: Boolean = false,           // edit item dialog
    
    // Prepaid List State
    val isPrepaidListVisible: Boolean = false,
    val prepaidList: List<MopulPrepaidModel> = emptyList(),

    val isFetchingPrepaidList: Boolean = false,
    
    // Postpaid List State
    val isPostpaidListVisible: Boolean = false,
    val postpaidList: List<MopulPostpaidModel> = emptyList(),
    val isFetchingPostpaidList: Boolean = false,
    val selectedPostpaidItem: MopulPostpaidModel? = null,
    val selectedPrepaidItem: MopulPrepaidModel? = null,
    val isPostpaidDetailVisible: Boolean = false,
    val editItemIndex: Int = -1,                      // index selected for edit
    val editQtyInput: String = "1",
    val editHargaInput: String = "",
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val editVarianId: String? = null,
    val editUnitId: String? = null,
    val isSaving: Boolean = false,                    // save in progress flag
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,


    val cartItems: List<JualDetailModel> = emptyList(),   // Items in the current POS screen
    
    val isPendingVisible: Boolean = false,            // Pending dialog switch
    val isLoading: Boolean = false,                  // global loading flag
    val pendingList: List<JualHeadModel> = emptyList(),  // loaded pending transactions
    val historyList: List<JualHeadModel> = emptyList(),  // loaded old transactions
    val customerKode: String = "000",        // Default: UMUM
    val customerNama: String = "UMUM",
    val customerSaldo: Double = 0.0,
    val customerModel: snr.keikopos.models.CustomerModel? = null,
    val customerTipeHarga: String? = null,            // tipe harga override or null
    val noTrx: String = "",                          // loaded No. Transaksi
    // Transaction History State
    val showHistory: Boolean = false,
    val historySourceIsServer: Boolean = false,
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historySearchQuery: String = "",
    val historySearchCategory: String = "No. Transaksi",
    val historySearchCategories: List<String> = listOf("No. Transaksi", "Customer"),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val isHistoryLoading: Boolean = false,

    val selectedLokasi: String = "",            // Selected Warehouse Name
    val availableLokasi: List<String> = emptyList(),
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(), // All prices for selected item
    val selectedSatuan: String = "",             // Selected satuan
    val isCardPayment: Boolean = false,
    val cashInput: String = "0",
    val cardInput: String = "0",
    val pointPayInput: String = "0",
    val discAkhirInput: String = "0",
    val selectedBank: String = "",
    val availableBanks: List<String> = emptyList(), // List of bank names
    val nomorKartu: String = "",
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    val iakBalance: Double = 0.0,                    // IAK Account Balance
    val isIakProcessing: Boolean = false,            // IAK processing flag
    val ppobRefId: String = "",            // No_Ref for IAK
    val tujuan: String = "",
    val sn: String = "",         // Serial Number
    val status: String = "",
    val tglTrx: String = "",
    
    // Cancel confirmation state
    val isConfirmCancelVisible: Boolean = false,
    val confirmCancelShouldClose: Boolean = false,
    val pendingKasNavigation: String? = null, // Target route pending discard
    val showChangeModal: Boolean = false,
    val lastChange: Double = 0.0,
    val showUnderpaidConfirmation: Boolean = false,
    val isPendingSaveVisible: Boolean = false,
    
    // MOPUL state
    val mopulSaldo: String = "",
    val mopulResponseText: String = "",
    val isCheckingSaldo: Boolean = false,
    val isMopulProcessing: Boolean = false,
    val noHpInput: String = "",
    val kodePulsaInput: String = "",
    val mopulRefId: String = "",
    val selectedService: String = "Prabayar",
    val selectedServiceCode: String = "",
    val selectedCategory: String = "Prabayar",
    val availableServices: List<Pair<String, String>> = emptyList(),
    val isPostpaidCategory: Boolean = false,

    val itemDiscInput: String = "0",         // discount field on main screen
    val activeBarang: v_BarangModel? = null,    // barang found by kodeInput
    val activeKonversi: Double? = null,    // current satuan multiplier

    // Variant selection
    val showVarianSelector: Boolean = false,           // Dialog Pilih Varian
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    // Unit selection
    val showUnitSelector: Boolean = false,              // Dialog select alternative unit
    val unitOptions: List<snr.keikopos.db.entities.BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",

    val isScanProcessing: Boolean = false,              // Prevents double-processing of scan

    // Input behaviour flags
    val autoQty: Boolean = true,
    val autoSatuan: Boolean = true,
    val autoDisc: Boolean = true,
    val manualPrice: Boolean = false,                   // Enable manual harga entry
    val flexiblePrice: Boolean = false,
    val availableHargaOptions: List<Pair<String, Double>> = emptyList(), // Combined price options
    val selectedHargaLabel: String = "",                      // Label of selected price option

    val ppnRate: Double = 0.0,                                // PPN Rate
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    val activeFocus: FocusTarget = FocusTarget.None,
    val isCustomerInfoExpanded: Boolean = false,
    val isPpobExpanded: Boolean = true,
    val authState: snr.keikopos.feature.shared.AuthState = snr.keikopos.feature.shared.AuthState(),
    val showUpgradeDialog: Boolean = false,
    val upgradeMessage: String? = null,
    val showSaveOptionModal: Boolean = false,
    val saveOptionIsPending: Boolean = false,

    // ── Authorized Void & Edit Repost ───────────────────────────────────
    val showVoidReasonDialog: Boolean = false,
    val voidReason: String = "",
    val voidTargetType: String = "VOID",
    val voidTargetNoTrx: String = "",
    val voidPreview: VoidPreviewData? = null,
    // Edit varian dialog
    val showEditVarian: Boolean = false,
    val editVarianList: List<BarangVarianEntity> = emptyList(),
    // Supervisor PIN dialog
    val showSupervisorPinDialog: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPinError: String? = null,
) {
    // ── Computed totals ───
    // SubTotal = sum(itemSubTotal), Disc = sum(itemDisc), Grand = SubTotal - discAkhir
    val subtotal: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
    // Items with a null subDiscount count as 0. None of the totals below reads this sum, because
    // grandTotal starts from subtotal and subtracts only discAkhirInput.
    val discountTotal: Double get() = cartItems.sumOf { it.subDiscount ?: 0.0 }
    // DPP (Dasar Pengenaan Pajak) = sum of BKP items' subtotal after per-item discount
    val dpp: Double get() = cartItems.filter { (it.bkp ?: 0) == 1 }.sumOf { it.subTotal ?: 0.0 }
    // ppnRate is read as a percentage, so a dpp of 100000 at rate 11 gives 11000. A zero or
    // negative rate yields 0 rather than a negative tax. The base is dpp, which is summed before
    // discAkhirInput is subtracted, so the final discount does not lower the tax.
    val ppnAmount: Double get() = if (ppnRate > 0) dpp * ppnRate / 100.0 else 0.0
    // Parses discAkhirInput on every read. Example: a subtotal of 150000 with discAkhirInput
    // "10000" gives 140000. Nothing clamps the result, so a final discount larger than the
    // subtotal produces a negative grand total.
    val grandTotal: Double get() = subtotal - discAkhirInput.toDoubleLocale()

    // Tax is added after the final discount. Example: grandTotal 140000 plus ppnAmount 11000 makes
    // 151000 due.
    val totalBayar: Double get() = grandTotal + ppnAmount
    // Change owed is the tendered cash, card and point amounts minus totalBayar, and a negative
    // value means the customer has paid too little. Example: cash "100000", card "60000" and
    // points "0" against 151000 due give 9000 change.
    val kembali: Double get() = (cashInput.toDoubleLocale() + cardInput.toDoubleLocale() + pointPayInput.toDoubleLocale()) - totalBayar

    // Names the input or control that a focus request targets. Both focusRequesterTarget and
    // activeFocus hold one of these values, and None means there is no target.
    enum class FocusTarget {
        None, Kode, Qty, Harga, Satuan, Disc,
        Cash, Card, Customer, DiscAkhir, NoHp,
        Bank, NoKartu, History, Simpan, Cetak, Pending
    }
}
