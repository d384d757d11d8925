/*
 * Holds everything the purchase screen shows and edits as one immutable value: list and loading
 * flags, the header and cart being entered, input fields, dialog visibility and selections, OCR
 * and import state, and pending price updates. Changes are made by producing a new instance with
 * the data class copy, so each field keeps the value it was last given. The money figures at the
 * bottom are not stored. They are recomputed from cartItems, beliHead, inputTipePpn and ppnRate on
 * each read, chaining subtotal and discount to DPP, PPN, grand total, amount due and remainder.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

/**
 * The defaults describe an empty form: no supplier or cart, quantity 1, PPN type EXCLUDED, history
 * filtered to "Hari Ini". Index fields such as expandedCartIndex, batchDialogIndex, editItemIndex,
 * ocrEditIndex and cartUpdateHargaIndex use -1 for "none selected". Edit-dialog quantities and
 * prices are kept as raw strings, so partial typing survives until parsed. The stored totalSum,
 * bayarSum and sisaSum fields are separate values, and none of the computed properties below read
 * them.
 */
data class PembelianState(
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingHistory: Boolean = false,
    val isExcelParsing: Boolean = false,
    val isParsingUnit: Boolean = false,
    val isCardPayment: Boolean = false,
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,

    // Form Data (Utama)
    val beliHead: BeliHeadModel = BeliHeadModel(""),
    val cartItems: List<BeliDetailModel> = emptyList(),
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val expandedCartIndex: Int = -1,
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "",
    val unitFocusBarcodeTrigger: Int = 0,

    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",

    // Input State (Keranjang)
    val inputKodeBrg: String = "",
    val inputNoDo: String = "",
    val inputKodeProduksi: String = "",
    val inputBiayaPerolehan: Double = 0.0,
    val inputBiayaPerolehanHutang: Double = 0.0,
    val inputTipeBiayaPerolehan: String = "CASH",
    val selectedExpedisiId: String? = null,

    // Dropdown state pembayaran
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,

    val availableUangMuka: List<UangMukaSupplierEntity> = emptyList(),
    val selectedUangMukaIds: Set<String> = emptySet(),

    val listExpedisi: List<ExpedisiEntity> = emptyList(),

    val showInputExpedisiBaru: Boolean = false,
    val inputNamaExpedisiBaru: String = "",
    val inputAlamatExpedisiBaru: String = "",
    val inputTeleponExpedisiBaru: String = "",

    val inputQty: Double = 1.0,
    val inputHPP: Double = 0.0,
    val inputDiscount: Double = 0.0,

    // Batch Modal
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogNoBatch: String = "",
    val batchDialogTglExpired: String = "",
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),

    // Barang terkini
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val konversi: Double = 1.0,
    val satuan2: String? = null,

    // Toast notification
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,

    // Detail Modal
    val showDetailModal: Boolean = false,
    val selectedDetail: BeliHeadModel? = null,
    val listDetailItems: List<BeliDetailModel> = emptyList(),
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),

    val isSupplierInfoExpanded: Boolean = true,
    val isExtraInfoExpanded: Boolean = false,

    val showFindBarangModal: Boolean = false,
    val showFindSupplierModal: Boolean = false,
    val showAddBarangModal: Boolean = false,
    val showEditBarangModal: Boolean = false,
    val showDeleteModal: Boolean = false,
    val itemToDelete: BeliHeadModel? = null,
    val showCancelModal: Boolean = false,
    val tempSnapshot: TempTransaksiEntity? = null,

    val showPriceUpdateModal: Boolean = false,
    // Field yang akan menerima fokus
    val focusRequesterTarget: FocusTarget? = null,
    val newHargaJual: Double = 0.0,
    val newHargaCustomerMap: Map<String, Double> = emptyMap(),
    val initialHPP: Double = 0.0,

    // Edit Item Modal
    val isEditItemVisible: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "1",
    val editHPPInput: String = "0",
    val editDiscountInput: String = "0",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val isEditingPriceUpdate: Boolean = false,

    // Varian Selector
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",

    // Satuan selector via bottom sheet
    val showUnitSheet: Boolean = false,

    // Auth state
    val authState: AuthState = AuthState(),

    // Pending updates di memori
    val pendingBarangUpdates: List<BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    val pendingBarangHargaCustomerUpdates: List<BarangHargaCustomerEntity> = emptyList(),

    // Jatuh tempo input (dalam hari)
    val inputJatuhTempoDays: Int = 0,

    // Summaries / Totals
    val totalSum: Double = 0.0,
    val bayarSum: Double = 0.0,
    val sisaSum: Double = 0.0,
    val ppnRate: Double = 0.0,
    val inputTipePpn: String = "EXCLUDED", // INCLUDED, EXCLUDED, NON_PPN

    // Filter tanggal riwayat
    val historyDateFilter: String = "Hari Ini", // "Hari Ini" | "Minggu Ini" | "Bulan Ini" | "Custom"
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",

    // Kode barang yang belum terdaftar
    val pendingAddBarangKode: String? = null,
    // Cetak barcode setelah simpan pembelian
    val showBarcodeAfterSave: Boolean = false,
    val lastSavedItems: List<BeliDetailModel> = emptyList(),

    // OCR
    val isOcrScanning: Boolean = false,
    val ocrItems: List<OcrItemResult> = emptyList(),  // parsed items from last OCR run
    val showOcrPreview: Boolean = false,
    // OCR Config
    val ocrApiKey: String = "",
    val ocrModel: String = "mimo-v2.5-free",
    val ocrProviders: List<String> = listOf("Opencode ZEN", "Opencode GO"),
    val ocrBaseUrl: String = "https://opencode.ai/zen/go/v1/chat/completions",

    // OCR picker visibility
    val showOcrPicker: Boolean = false,
    // Excel import picker visibility
    val showExcelImportPicker: Boolean = false,
    // Unit Import
    val showUnitImportPicker: Boolean = false,
    val showUnitImportPreview: Boolean = false,
    val textileImportData: UnitImportData? = null,
    val templateExportedPath: String? = null,
    val textileUnits: List<BarangUnitEntity> = emptyList(),

    // OCR Result Panel
    // Index dari ocrItems yang sedang dipilih
    val ocrFindIndex: Int = -1,
    // Search term untuk OCR result
    val ocrSearchTerm: String = "",
    // OCR item inline edit state (index dari ocrItems)
    val ocrEditIndex: Int = -1,
    val ocrEditQty: String = "1",
    val ocrEditHpp: String = "0",
    val ocrEditDiscount: String = "0",
    val ocrEditSatuan: String = "",
    val ocrEditBarcode: String = "",
    val ocrEditNama: String = "",
    // OCR Price Update Dialog
    val ocrShowPriceUpdate: Boolean = false,
    val ocrPendingHppChange: Triple<Int, Double, Double>? = null,
    // OCR unmatched item kodes
    val ocrUnmatchedKodes: Set<String> = emptySet(),
    // OCR: maps cartItem index → OCR kodeBarang
    val ocrKodeByCartIndex: Map<Int, String> = emptyMap(),
    // OCR Add Barang dialog
    val showOcrAddBarang: Boolean = false,
    val ocrAddBarangIndex: Int = -1,
    val ocrAddBarangNama: String = "",
    val ocrAddBarangBarcode: String = "",
    val ocrAddBarangHpp: Double = 0.0,
    val ocrAddBarangSatuan: String = "PCS",
    val ocrAddBarangQty: Double = 0.0,
    // Cart Update Harga dialog
    val showCartUpdateHarga: Boolean = false,
    val cartUpdateHargaIndex: Int = -1,
    val cartUpdateHargaBarang: v_BarangModel? = null,
    val cartUpdateHargaJualInput: String = "",
    val cartUpdateMultiPrices: List<BarangMultiPriceModel> = emptyList(),
) {
    // These are the input fields that can be asked to take focus through focusRequesterTarget.
    // That property is nullable, so both null and None can stand for "no target".
    enum class FocusTarget {
        None, Barcode, Qty, HPP, DiscAkhir, Tunai, NonTunai, HargaJual, JatuhTempo, Satuan
    }

    // Sums every cart line's subTotal, counting a null as 0. An empty cart gives 0.0.
    val subtotalAll: Double
        get() = cartItems.sumOf { it.subTotal ?: 0.0 }

    // Adds the line-level subDiscount values, with null counted as 0. Neither grandTotal nor
    // totalBayar reads this property.
    val discountAll: Double
        get() = cartItems.sumOf { it.subDiscount ?: 0.0 }

    // The PPN base (DPP) counts only lines with bkp equal to 1, each taken as subTotal minus
    // subDiscount. Example: line A has subTotal 100000, subDiscount 10000 and bkp 1. Line B has
    // subTotal 50000 and bkp 0. That gives a DPP of 90000.
    val dpp: Double
        get() {
            // With NON_PPN there is no taxable base at all, whatever the lines' bkp flags say.
            if (this.inputTipePpn == "NON_PPN") return 0.0
            // Lines whose bkp is anything other than 1, including null, add nothing. A line
            // discount larger than its subtotal adds a negative amount.
            return cartItems.filter { it.bkp == 1 }.sumOf { ((it.subTotal ?: 0.0) - (it.subDiscount ?: 0.0)) }
        }

    // PPN is the DPP times ppnRate as a percentage. It is used only by the non-INCLUDED branch of
    // totalBayar.
    val ppnAmount: Double
        get() {
            // A zero or negative rate, or NON_PPN, yields 0.0 rather than a negative or
            // meaningless tax.
            if (this.inputTipePpn == "NON_PPN" || this.ppnRate <= 0.0) return 0.0
            // ppnRate is a percent, not a fraction. With the DPP of 90000 above and a rate of 11,
            // this gives 90000 × 11 / 100 = 9900.
            return this.dpp * this.ppnRate / 100.0
        }

    // Takes the subtotal of all lines and subtracts only the header-level discAkhir, with null
    // counted as 0. With lines of 100000 and 50000 and a discAkhir of 5000, the result is 145000.
    val grandTotal: Double
        get() = subtotalAll - (beliHead.discAkhir ?: 0.0)

    // Only an inputTipePpn that is neither INCLUDED nor NON_PPN adds PPN on top. That covers
    // EXCLUDED and any unrecognised string. INCLUDED treats the grand total as already containing
    // tax. In the running example, EXCLUDED gives 145000 + 9900 = 154900, while INCLUDED gives
    // 145000.
    val totalBayar: Double
        get() = when (this.inputTipePpn) {
            "INCLUDED", "NON_PPN" -> grandTotal
            else -> grandTotal + ppnAmount
        }

    // The remainder still owed after the cash (tunai) and non-cash (nonTunai) payments on the
    // header, with null payments counted as 0. The result is not clamped. Paying 100000 cash
    // against 154900 leaves 54900, and overpaying gives a negative value.
    val sisa: Double
        get() = totalBayar - (beliHead.tunai ?: 0.0) - (beliHead.nonTunai ?: 0.0)
}
