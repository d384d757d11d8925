/*
 * Holds the whole sales-return screen as one immutable value, which the view model replaces by
 * copy on each event. Money totals are computed on read from `cartItems` and `ppnRate`. Each row's
 * `subHarga` feeds `grandTotal`, and only rows with `bkp == 1` feed the tax base. PPN is always
 * added on top of the row totals, so `totalBayar` is the refund including tax. Unlike the
 * purchase-return state, there is no INCLUDED/NON_PPN switch here.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel

/** Bagian layar retur jual yang bisa dibuka/tutup. */
enum class ReturJualSection { CUSTOMER_INFO }

/** State layar retur penjualan. */
data class ReturJualState(
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val focusRequesterTarget: FocusTarget? = FocusTarget.None,

    // Transaksi
    val returHead: ReturJualHeadModel = ReturJualHeadModel(),
    val cartItems: List<ReturJualModel> = emptyList(),
    val isCustomerInfoExpanded: Boolean = true,
    val listCustomer: List<CustomerModel> = emptyList(),

    // Input barang
    val inputKodeBrg: String = "",
    val inputQty: Double = 0.0,
    val inputHarga: Double = 0.0,
    val satuan2: String? = "",
    val konversi: Double = 1.0,
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val showFindBarangModal: Boolean = false,
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "",

    // Varian & unit
    val showVarianSelector: Boolean = false,
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String? = null,
    val selectedVarianLabel: String = "",
    val showUnitSelector: Boolean = false,
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val selectedUnitId: String? = null,
    val selectedUnitLabel: String = "",

    // Batch
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogBatches: List<BatchStockEntity> = emptyList(),

    // Pembayaran (pengembalian uang)
    val isCardPayment: Boolean = false,
    val metodeBayar: String = "tunai",
    val ppnRate: Double = 0.0,

    // Riwayat
    val historyResult: PagedResultModel<ReturJualHeadModel>? = null,
    val currentPage: Int = 1,
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val totalSum: Double = 0.0,
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturJualModel>> = emptyMap(),

    val authState: AuthState = AuthState(),
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
) {
    // These are the entry fields that the view model can ask the UI to focus.
    enum class FocusTarget { None, Barcode, Qty, Harga, Satuan }

    /** Jumlah nilai baris retur (sebelum PPN). */
    val grandTotal: Double
        get() = cartItems.sumOf { it.subHarga ?: 0.0 }

    // Seperti penjualan: DPP = baris bkp == 1, PPN ditambahkan di atasnya.
    val dpp: Double
        get() = cartItems.filter { it.bkp == 1 }.sumOf { it.subHarga ?: 0.0 }

    // A rate of 0 or below gives no PPN. Example: rows of 150000, of which 100000 are `bkp`, at
    // 11% give ppn 11000 and `totalBayar` 161000.
    val ppnAmount: Double
        get() = if (ppnRate > 0.0) dpp * ppnRate / 100.0 else 0.0

    /** Uang yang dikembalikan ke customer. */
    val totalBayar: Double
        get() = grandTotal + ppnAmount
}
