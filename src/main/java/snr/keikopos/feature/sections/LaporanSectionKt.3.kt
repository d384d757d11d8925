package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.getFilterConfig
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

/**
 * Choosing a report clears every name and id filter and any earlier URL or HTML output, then opens
 * the filter dialog. The mutation filter starts at "ADA_MUTASI", not empty. The date, location,
 * sort, status, compare and account values are kept from the previous report.
 */
private fun resetReportState(
    selectedReport: MutableState<String>, filterConfig: MutableState<FilterConfig>,
    selectedSupplierNama: MutableState<String>, selectedCustomerNama: MutableState<String>,
    selectedBarangNama: MutableState<String>, selectedSupplier: MutableState<String>,
    selectedCustomer: MutableState<String>, selectedBarang: MutableState<String>,
    selectedUserId: MutableState<String>, selectedJenis: MutableState<String>,
    selectedTipeProduksi: MutableState<String>, selectedMutasiFilter: MutableState<String>,
    selectedTipeCustomer: MutableState<String>, reportUrl: MutableState<String>,
    reportHtml: MutableState<String>, showViewer: MutableState<Boolean>,
    showDialog: MutableState<Boolean>, reportName: String,
) {
    selectedReport.value = reportName
    // The filter layout comes from the report name, so it has to be set together with the name.
    filterConfig.value = getFilterConfig(reportName)
    selectedSupplierNama.value = ""; selectedCustomerNama.value = ""; selectedBarangNama.value = ""
    selectedSupplier.value = ""; selectedCustomer.value = ""; selectedBarang.value = ""
    selectedUserId.value = ""; selectedJenis.value = ""
    selectedTipeProduksi.value = ""; selectedMutasiFilter.value = "ADA_MUTASI"
    selectedTipeCustomer.value = ""
    // The viewer is hidden before the dialog opens, so old output is not shown under the new
    // filters.
    reportUrl.value = ""; reportHtml.value = ""
    showViewer.value = false
    showDialog.value = true
}

private fun LaporanMenuContent_setCompareMode(
    selectedCompareMode: MutableState<Boolean>, v: Boolean,
) { selectedCompareMode.value = v }

private fun LaporanMenuContent_setAkun(
    selectedAkun: MutableState<String>, v: String,
) { selectedAkun.value = v }

private fun LaporanMenuContent_setDari (x: MutableState<String>, v: String) { x.value = v }
// A date without a time part is extended to the end of that day
private fun LaporanMenuContent_setSampai(x: MutableState<String>, v: String)
{ x.value = if (v.contains(" ")) v else "$v 23:59:59" }
private fun LaporanMenuContent_setJenis (selectedJenis: MutableState<String>, v: String) { selectedJenis.value = v }
private fun LaporanMenuContent_setLokasi(selectedLokasi: MutableState<String>, v: String) { selectedLokasi.value = v }
private fun LaporanMenuContent_setSort  (selectedSort: MutableState<String>, v: String) { selectedSort.value   = v }
private fun LaporanMenuContent_setUserId(selectedUserId: MutableState<String>, v: String) { selectedUserId.value= v }
private fun LaporanMenuContent_setStatus(selectedStatus: MutableState<String>, v: String) { selectedStatus.value = v }
private fun LaporanMenuContent_setTipeProduksi(selectedTipeProduksi: MutableState<String>, v: String) { selectedTipeProduksi.value = v }
private fun LaporanMenuContent_setMutasiFilter(selectedMutasiFilter: MutableState<String>, v: String) { selectedMutasiFilter.value = v }
private fun LaporanMenuContent_setTipeCustomer(selectedTipeCustomer: MutableState<String>, v: String) { selectedTipeCustomer.value = v }

/**
 * Sends the selected report to the first matching export block: product list, sales summary,
 * grouped sales, tabular, then default route. Each block closes the dialog and returns, so a
 * report name found in more than one list is handled only by the first. The type is compared with
 * "HTML" and "EXCEL" exactly as written, so case matters.
 */
private fun runExport(
    scope               : CoroutineScope,
    sessionManager      : SessionManager,
    fileDownloader      : FileDownloader,
    selectedReport      : MutableState<String>,
    dari                : MutableState<String>,
    sampai              : MutableState<String>,
    repositorySwitcher  : RepositorySwitcher,
    selectedJenis       : MutableState<String>,
    selectedSupplier    : MutableState<String>,
    selectedBarang      : MutableState<String>,
    reportUrl           : MutableState<String>,
    showViewer          : MutableState<Boolean>,
    showDialog          : MutableState<Boolean>,
    selectedCustomer    : MutableState<String>,
    selectedUserId      : MutableState<String>,
    selectedSort        : MutableState<String>,
    selectedTipeCustomer: MutableState<String>,
    labels              : ProductionLabels,
    selectedLokasi      : MutableState<String>,
    selectedMutasiFilter: MutableState<String>,
    selectedStatus      : MutableState<String>,
    selectedTipeProduksi: MutableState<String>,
    reportHtml          : MutableState<String>,
    selectedCompareMode : MutableState<Boolean>,
    selectedAkun        : MutableState<String>,
    type                : String,
) {
    // Every export is logged under the report name before dispatch, so the log keeps requests that
    // return early or never launch a download.
    logToFile(selectedReport.value, "Export=$type dari=${dari.value} sampai=${sampai.value}")

    // ── Daftar Produk ──
    if (selectedReport.value == "Daftar Produk" && type != "HTML") {
        // Product list names its file by today's date in the system time zone, since it takes no
        // date range. For "Daftar Produk" this gives "Daftar_Produk_" followed by the date.
        val fileName = "${selectedReport.value.replace(" ", "_")}_${
            Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault()).date
        }".replace(":", "-").replace(" ", "_")
        // The export runs in the coroutine while the dialog is closed at once on the calling
        // thread, so the dialog closes before the file is ready.
        scope.launch {
            exportProdukBlock(repositorySwitcher, type, fileName, fileDownloader,
                selectedJenis, selectedSupplier, selectedBarang, selectedReport,
                reportUrl, showViewer)
        }
        showDialog.value = false; return
    }

    // ── Sales Summaries ──
    val salesReportLevel = when (selectedReport.value) {
        "Sales Sumaries BKP/NonBKP"      -> SalesSummaryLevel.BKP_NON_BKP
        "Sales Sumaries NoDetail"         -> SalesSummaryLevel.NO_DETAIL
        "Sales Sumaries With Detail"      -> SalesSummaryLevel.WITH_DETAIL
        "Sales Sumaries"                  -> SalesSummaryLevel.SUMMARY
        "Sales Sumaries WIth More Detail" -> SalesSummaryLevel.MORE_DETAIL
        else -> null
    }
    // Each block below handles only non-HTML exports; an HTML request falls through every branch
    // to the default route.
    if (salesReportLevel != null && type != "HTML") {
        // Colons and spaces are replaced after the dates are joined, so a "sampai" of "2024-01-31
        // 23:59:59" becomes "2024-01-31_23-59-59" in the file name.
        val fileName = "${selectedReport.value.replace(" ", "_")}_${dari.value}_${sampai.value}"
            .replace(":", "-").replace(" ", "_")
        scope.launch {
            exportSalesBlock(salesReportLevel, type, fileName, fileDownloader,
                dari, sampai, selectedCustomer, selectedUserId, selectedBarang,
                selectedReport, reportUrl, showViewer)
        }
        showDialog.value = false; return
    }

    // ── Group* + Sales day-to-day ──
    val groupByType = when (selectedReport.value) {
        "Group By Barang"            -> SalesGroupBy.BARANG
        "Cara Bayar"                 -> SalesGroupBy.CARA_BAYAR
        "Penjualan per Tipe Customer"-> SalesGroupBy.TIPE_CUSTOMER
        "Group By Customer"          -> SalesGroupBy.CUSTOMER
        "Top Sales"                  -> SalesGroupBy.TOP_SALES
        "Sales & Stock"              -> SalesGroupBy.SALES_STOCK
        "Sales Users"                -> SalesGroupBy.SALES_USERS
        else -> null
    }
    if (groupByType != null && type != "HTML") {
        val fileName = "${selectedReport.value.replace(" ", "_")}_${dari.value}_${sampai.value}"
            .replace(":", "-").replace(" ", "_")
        scope.launch {
            exportGroupBlock(groupByType, type, fileName, fileDownloader,
                dari, sampai, selectedCustomer, selectedUserId, selectedBarang,
                selectedSort, selectedTipeCustomer, selectedReport, reportUrl, showViewer)
        }
        showDialog.value = false; return
    }

    // ── Tabular ──
    // Tambah reports baru ke set ini
    val tabularReports = setOf(
        "Stock", "Perhitungan Stok", "Opname",
        "Daftar Customer", "Daftar Piutang", "Penerimaan Piutang", "Piutang Jatuh Tempo",
        "Daftar Supplier", "Daftar Hutang", "Pembayaran Hutang", "Hutang Jatuh Tempo", "Biaya Operasional",
        "Retur Jual", "Retur Beli",
        "Group By Nota", "Group By User", "By Barang", "By Nota", "By Supplier",
        "Nilai Stock",
        "BOM", "SPK", "Biaya Produksi",
        "Neraca - Skontro", "Neraca - Staffel", "Neraca - Mutasi",
        "Laba Rugi HTML", "Buku Besar HTML", "Arus Kas",
        "Laba Rugi Multi-Bulan", "Perubahan Modal",
        "Mutasi Stock", "Mutasi Stock Detail", "Kartu Stock",
        "Stok per Varian",
        "Stok Unit per Kode Produksi", "Mutasi Unit", "Kartu Unit",
        "Penjualan Unit", "Unit WIP", "HPP Produk Jadi", "Stok per Kategori",
        "Stok per Batch", "Expiring Soon", "Expired",
        "Penjualan per Meja", "Penjualan per Tipe Order", "Penjualan per Pelayan",
        "Menu Terlaris", "Penggunaan Stok", "Hutang Pajak & Service",
    )
    if (tabularReports.contains(selectedReport.value) && type != "HTML") {
        val fileName = "${selectedReport.value.replace(" ", "_")}_${dari.value}_${sampai.value}"
            .replace(":", "-").replace(" ", "_")

        scope.launch {
            exportTabularBlock(
                labels = labels,
                type = type, sessionManager = sessionManager,
                repositorySwitcher = repositorySwitcher,
                fileName = fileName, fileDownloader = fileDownloader,
                selectedReport = selectedReport,
                dari = dari, sampai = sampai,
                selectedBarang = selectedBarang, selectedJenis = selectedJenis,
                selectedLokasi = selectedLokasi,
                selectedMutasiFilter = selectedMutasiFilter,
                selectedCustomer = selectedCustomer,
                selectedSupplier = selectedSupplier,
                selectedUserId = selectedUserId,
                selectedStatus = selectedStatus,
                selectedTipeProduksi = selectedTipeProduksi,
                reportHtml = reportHtml,
                selectedCompareMode = selectedCompareMode,
                selectedAkun        = selectedAkun,
                reportUrl = reportUrl, showViewer = showViewer,
            )
        }
        showDialog.value = false; return
    }

    // ── Default report ──
    val route = buildReportRoute(selectedReport.value) ?: return
    // Both branches give the same value; the export type is passed to the server unchanged.
    val serverType = if (type == "PDF") "PDF" else type
    // A missing session id is sent as an empty UID instead of stopping the request.
    val uid = sessionManager.id ?: ""
    val baseUrl = "${BaseUrl.BASE_URL}/$route"
        .let { "$it?Type=$serverType" }
        .let { "$it&UID=${enc(uid)}" }

    // Only filters that are set become headers, so an empty selection is not sent at all rather
    // than sent as a blank value.
    val headers = mutableMapOf<String, String>().also { h ->
        if (dari.value.isNotEmpty())
            h["X-Filter-Dari"] = dari.value
        if (sampai.value.isNotEmpty())
            h["X-Filter-Sampai"] = sampai.value
        if (selectedJenis.value.isNotEmpty())
            h["X-Filter-Jenis"] = selectedJenis.value
        if (selectedLokasi.value.isNotEmpty())
            h["X-Filter-Lokasi"] = selectedLokasi.value
        if (selectedSupplier.value.isNotEmpty())
            h["X-Filter-Supplier"] = selectedSupplier.value
        if (selectedCustomer.value.isNotEmpty())
            h["X-Filter-Customer"] = selectedCustomer.value
        if (selectedBarang.value.isNotEmpty())
            h["X-Filter-Barang"] = selectedBarang.value
        if (selectedSort.value.isNotEmpty())
            h["X-Filter-Sort"] = selectedSort.value
        if (selectedUserId.value.isNotEmpty())
            // This header name uses a lower-case "userId", unlike the other filter headers.
            h["X-Filter-userId"] = selectedUserId.value
    }

    // Only Excel downloads the file here; any other type just closes the dialog. This file name
    // keeps the raw dates, so a time part leaves its colons and space in the name.
    if (type == "EXCEL") {
        val fn = "${selectedReport.value.replace(" ", "_")}_" +
                "${dari.value}_${sampai.value}.xls"
        fileDownloader.downloadFile(baseUrl, fn, headers)
    }
    showDialog.value = false
}
