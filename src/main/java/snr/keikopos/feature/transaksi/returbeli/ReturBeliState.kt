/*
 * Holds the whole purchase-return screen as one immutable value: input fields, cart, selectors,
 * batch dialog, payment, history and auth. Tax figures are computed on each read from `cartItems`,
 * `inputTipePpn` and `ppnRate`, so they cannot fall out of step with the cart. `dpp` and
 * `ppnAmount` use only rows with `bkp == 1`, while `grandTotal` sums every row. `totalBayar` adds
 * PPN on top only in EXCLUDED mode. In INCLUDED mode the PPN is already inside the row totals.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.SupplierModel

/** State layar retur pembelian. */
data class ReturBeliState(
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isHistoryLoading: Boolean = false,
    val focusRequesterTarget: FocusTarget? = FocusTarget.None,

    // Transaksi
    val returHead: ReturBeliHeadModel = ReturBeliHeadModel(),
    val cartItems: List<ReturBeliModel> = emptyList(),
    val isSupplierInfoExpanded: Boolean = true,

    // Input barang
    val inputKodeBrg: String = "",
    val inputQty: Double = 0.0,
    val inputHarga: Double = 0.0,
    val inputTipePpn: String = "EXCLUDED",
    val satuan2: String? = "",
    val konversi: Double = 1.0,
    val selectedBarang: BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val showFindBarangModal: Boolean = false,

    // Master
    val listSupplier: List<SupplierModel> = emptyList(),
    val selectedSupplier: SupplierModel? = null,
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
    val inputBatch: String = "",
    val inputTglExpired: String = "",

    // Pembayaran
    val isCardPayment: Boolean = false,
    val metodeBayar: String = "tunai",
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val ppnRate: Double = 0.0,

    // Riwayat
    val historyResult: PagedResultModel<ReturBeliHeadModel>? = null,
    val currentPage: Int = 1,
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val totalSum: Double = 0.0,
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturBeliModel>> = emptyMap(),

    val authState: AuthState = AuthState(),
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
) {
    // These are the input fields that focus can be sent to. A null target is allowed as well as
    // `None`.
    enum class FocusTarget { None, Barcode, Qty, Harga, Satuan }

    /** Jumlah nilai baris (sebelum PPN). */
    val grandTotal: Double
        get() = cartItems.sumOf { it.total ?: 0.0 }

    // Dasar pajak dari baris bkp == 1; INCLUDED mengeluarkan PPN dari harga.
    val dpp: Double
        get() {
            // NON_PPN sets the tax base to zero, whatever rows are marked `bkp`.
            if (inputTipePpn == "NON_PPN") return 0.0
            // Only rows flagged `bkp == 1` count. A row whose `total` is null counts as 0.
            val bkpTotal = cartItems.filter { it.bkp == 1 }.sumOf { it.total ?: 0.0 }
            // In INCLUDED mode the row totals already contain PPN, so it is divided out. With
            // bkpTotal 111000 and rate 11, dpp = 111000 / 1.11 = 100000. In EXCLUDED mode, or when
            // the rate is 0, dpp is bkpTotal itself.
            return if (inputTipePpn == "INCLUDED" && ppnRate > 0.0) bkpTotal / (1.0 + ppnRate / 100.0) else bkpTotal
        }

    // The PPN is worked out from `dpp`, so it uses the same `bkp` filter and the same INCLUDED
    // extraction.
    val ppnAmount: Double
        get() {
            // A zero or negative rate gives no PPN, even in EXCLUDED mode where `dpp` is still the
            // full bkp total.
            if (inputTipePpn == "NON_PPN" || ppnRate <= 0.0) return 0.0
            // INCLUDED example: dpp 100000 at 11% gives 11000, which is already part of
            // `grandTotal`. EXCLUDED example: bkp rows of 100000 also give 11000, and that amount
            // is then added on top.
            return dpp * ppnRate / 100.0
        }

    // EXCLUDED menambah PPN di atas grandTotal; INCLUDED dan NON_PPN tidak.
    val totalBayar: Double
        get() = when (inputTipePpn) {
            "INCLUDED", "NON_PPN" -> grandTotal
            else -> grandTotal + ppnAmount
        }
}
