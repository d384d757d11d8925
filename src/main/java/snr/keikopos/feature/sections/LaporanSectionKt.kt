/*
 * Builds the report menu and sends each chosen report to a filter dialog, a dedicated screen or an
 * export. LaporanScreenContent picks what to show from a sub-screen name. The menu sets that name
 * through onNativeNavigate, or else opens ReportFilterDialog for the report. Filter choices live
 * in remembered MutableState holders inside LaporanMenuContent. The dialog's onGenerate passes
 * those holders to runExport, which reads them, closes the dialog and starts the matching export
 * block in a coroutine. The viewer at the end of the menu shows whatever reportHtml or reportUrl
 * holds once showViewer is true.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.navigator.Navigator
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.akuntansi.jurnal.JurnalReportScreen
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.ReportFilterDialog
import snr.keikopos.feature.laporan.ReportItem
import snr.keikopos.feature.laporan.ReportLinkItem
import snr.keikopos.feature.laporan.ReportSectionComponent
import snr.keikopos.feature.laporan.buildReportRoute
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.enc
import snr.keikopos.feature.laporan.getFilterConfig
import snr.keikopos.feature.laporan.penjualan.SalesGroupBy
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportScreenModel
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirFullScreenBinding
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.FileDownloader
import snr.keikopos.services.ReportViewer
import snr.keikopos.services.rememberFileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.logToFile

/**
 * Part of the report section screen: the menu content that lists the
 * report groups and opens the filter dialog and the report viewer.
 */
@Composable
fun LaporanMenuContent(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    onNativeNavigate: (String) -> Unit
) {
    // hak may be null, and the permission checks below handle that in two ways.
    // `hak?.hasPermission(x) == true` is false for a null hak, so a section is hidden.
    // `hak?.hasPermission(x) != false` is true for a null hak, so an item stays enabled. For
    // example, with no hak the Penjualan section's flag is false while its items' flags are true.
    val hak = sessionManager.currentHakAkses
    val currentPerusahaan = sessionManager.currentPerusahaan
    // The production wording depends on the company's business type. When there is no current
    // company, null is passed to ProductionLabels.get. The labels feed the production section
    // titles and are also passed to runExport.
    val labels = ProductionLabels.get(currentPerusahaan?.tipeUsaha)
    val scrollState = rememberScrollState()
    // A delegated read of the wide-screen state, so the menu recomposes when the layout class
    // changes. On wide screens the menu takes half the width; otherwise it takes the full width.
    val isWide by AppState.isWideScreenState()
    val widthFraction = if (isWide) 0.5f else 1f
    // The downloader is remembered in composition so runExport, which is a plain function, can
    // start file downloads with it.
    val fileDownloader = rememberFileDownloader()
    // The composition local has to be read here, inside the composable, because runExport cannot
    // read it.
    val repositorySwitcher =
        LocalRepositorySwitcher.current
    // This coroutine scope is tied to this composable. runExport launches every export block in
    // it, so a running export is cancelled when the menu leaves the composition.
    val scope = rememberCoroutineScope()


    // ── Dialog State ────────────────────────────────────────────────────────
    val showDialogState = remember { mutableStateOf(false) }
    // Most filters are kept twice: as a MutableState holder and as a delegated var over that same
    // holder. The UI code uses the var. The holder is passed to runExport so that plain function
    // can read and write the same state.
    var showDialog by showDialogState
    val showViewerState = remember { mutableStateOf(false) }
    var showViewer by showViewerState
    val reportUrlState = remember { mutableStateOf("") }
    var reportUrl by reportUrlState
    val reportHtmlState = remember { mutableStateOf("") }
    var reportHtml by reportHtmlState
    val selectedReportState = remember { mutableStateOf("") }
    var selectedReport by selectedReportState
    // filterConfig is replaced with getFilterConfig(reportName) on each report pick. It is passed
    // to the dialog as its filter setting for that report.
    var filterConfig by remember { mutableStateOf(FilterConfig()) }
    // This is evaluated on every recomposition, but it is used only as the initial value of the
    // remembered dari and sampai below. The default range therefore stays on the date of first
    // composition.
    val hariIni =
        Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()
    val dariState = remember { mutableStateOf(hariIni) }
    var dari by dariState
    // The default end bound is the same date with 23:59:59 appended, so the default range covers
    // one whole day. onSampaiChange keeps this shape for later edits.
    val sampaiState = remember { mutableStateOf("$hariIni 23:59:59") }
    var sampai by sampaiState
    val selectedJenisState = remember { mutableStateOf("") }
    var selectedJenis by selectedJenisState
    val selectedLokasiState = remember { mutableStateOf("") }
    var selectedLokasi by selectedLokasiState
    val selectedSupplierState = remember { mutableStateOf("") }
    var selectedSupplier by selectedSupplierState
    var selectedSupplierNama by remember { mutableStateOf("") }
    val selectedCustomerState = remember { mutableStateOf("") }
    var selectedCustomer by selectedCustomerState
    var selectedCustomerNama by remember { mutableStateOf("") }
    val selectedBarangState = remember { mutableStateOf("") }
    var selectedBarang by selectedBarangState
    var selectedBarangNama by remember { mutableStateOf("") }
    val selectedSortState = remember { mutableStateOf("") }
    var selectedSort by selectedSortState
    val selectedUserIdState = remember { mutableStateOf("") }
    var selectedUserId by selectedUserIdState
    val selectedStatusState = remember { mutableStateOf("") }
    var selectedStatus by selectedStatusState
    val selectedCompareModeState = remember { mutableStateOf(false) }
    var selectedCompareMode by selectedCompareModeState
    val selectedAkunState = remember { mutableStateOf("") }
    var selectedAkun by selectedAkunState
    val selectedTipeProduksiState = remember { mutableStateOf("") }
    var selectedTipeProduksi by selectedTipeProduksiState
    // "ADA_MUTASI" is the starting mutation filter, and openFilter restores it on every report
    // pick. Lokasi, sort, status, compare mode and akun are not reset there, so those values carry
    // over from one report to the next.
    val selectedMutasiFilterState = remember { mutableStateOf("ADA_MUTASI") }
    var selectedMutasiFilter by selectedMutasiFilterState
    val selectedTipeCustomerState = remember { mutableStateOf("") }
    var selectedTipeCustomer by selectedTipeCustomerState
    var pendingFilePath by remember { mutableStateOf("") }

    // skipPartiallyExpanded opens the sheet straight to full height. confirmValueChange rejects
    // any move to Hidden, so the sheet state itself never becomes Hidden. The viewer is closed by
    // setting showViewer to false, which stops composing the sheet.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden }
        )

    val unitReports = setOf(
        "Stok Unit per Kode Produksi",
        "Mutasi Unit",
        "Kartu Unit",
        "Penjualan Unit",
        "Unit WIP",
        "HPP Produk Jadi"
    )

    // Selects a report, clears the previous selections and opens the filter dialog
    val openFilter: (String) -> Unit = { reportName ->
        selectedReport = reportName
        filterConfig = getFilterConfig(reportName)
        selectedSupplierNama = ""
        selectedCustomerNama = ""
        selectedBarangNama = ""
        selectedSupplier = ""
        selectedCustomer = ""
        selectedBarang = ""
        selectedUserId = ""
        selectedJenis = ""
        selectedTipeProduksi = ""
        selectedMutasiFilter = "ADA_MUTASI"
        selectedTipeCustomer = ""
        reportUrl = ""
        reportHtml = ""
        showViewer = false
        showDialog = true
    }



    // Filter Dialog
    if (showDialog) {
        // The dialog gets display names (the *Nama states) for supplier, customer and barang. The
        // matching codes are stored separately by the on*Selected callbacks, and those codes are
        // what runExport sends. onSampaiChange turns a bare date such as "yyyy-MM-dd" into
        // "yyyy-MM-dd 23:59:59" and keeps any value that already has a space. onGenerate passes a
        // format string that runExport compares against "HTML", "PDF" and "EXCEL".
        ReportFilterDialog(
            report = selectedReport,
            filter = filterConfig,
            sessionManager = sessionManager,
            dari = dari,
            sampai = sampai,
            selectedJenis = selectedJenis,
            selectedLokasi = selectedLokasi,
            selectedSupplier = selectedSupplierNama,
            selectedCustomer = selectedCustomerNama,
            selectedBarang = selectedBarangNama,
            selectedSort = selectedSort,
            selectedUserId = selectedUserId,
            selectedStatus = selectedStatus,
            selectedCompareMode = selectedCompareMode,
            onCompareModeChange = { selectedCompareMode = it },
            selectedAkun = selectedAkun,
            onSelectedAkunChange = { selectedAkun = it },
            onDariChange = { dari = it },
            onSampaiChange = { sampai = if (it.contains(" ")) it else "$it 23:59:59" },
            onJenisChange = { selectedJenis = it },
            onLokasiChange = { selectedLokasi = it },
            onSupplierNamaChange = { },
            onCustomerNamaChange = { },
            onBarangNamaChange = { },
            onSortChange = { selectedSort = it },
            onUserIdChange = { selectedUserId = it },
            onStatusChange = { selectedStatus = it },
            selectedTipeProduksi = selectedTipeProduksi,
            onTipeProduksiChange = { selectedTipeProduksi = it },
            selectedMutasiFilter = selectedMutasiFilter,
            onMutasiFilterChange = { selectedMutasiFilter = it },
            selectedTipeCustomer = selectedTipeCustomer,
            onTipeCustomerChange = { selectedTipeCustomer = it },
            onGenerate = { type ->
                runExport(scope, sessionManager, fileDownloader, selectedReportState, dariState, sampaiState,
                    repositorySwitcher, selectedJenisState, selectedSupplierState, selectedBarangState, reportUrlState,
                    showViewerState, showDialogState, selectedCustomerState, selectedUserIdState, selectedSortState,
                    selectedTipeCustomerState, labels, selectedLokasiState, selectedMutasiFilterState, selectedStatusState,
                    selectedTipeProduksiState, reportHtmlState, selectedCompareModeState, selectedAkunState, type)
            },
            onDismiss = { showDialog = false },
            onSupplierSelected = {
                selectedSupplier = it.kode
                selectedSupplierNama = it.nama ?: it.kode
            },
            onCustomerSelected = {
                selectedCustomer = it.kode
                selectedCustomerNama = it.nama
            },
            onBarangSelected = {
                selectedBarang = it.kode
                selectedBarangNama = it.nama ?: it.kode
            }
        )
    }

    // The menu column scrolls vertically and spaces its blocks by spacingMd. The Dashboard/Rekap
    // row and the full-width Daftar Produk link come before the report sections.
    Column(
        modifier =
            Modifier
                .fillMaxWidth(widthFraction)
                .verticalScroll(scrollState)
                .padding(CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalAlignment = Alignment.Start
    ) {
        // ── DASHBOARD & REKAP (Single Items in 2 Columns) ──
        val singleLaporan = listOf(
            Triple(
                "Dashboard",
                "Ringkasan performa dan grafik bisnis.",
                neonAqua
            ) to { onNavigate(NavigationItem.Home) },
            Triple(
                "Rekap Kasir",
                "Laporan harian penjualan per kasir",
                primary
            ) to { onNativeNavigate("Rekap Kasir") }
        )
        
        // Two cards share the row with equal weight. Dashboard switches the main navigation to
        // Home through onNavigate. Rekap Kasir calls onNativeNavigate, which sets the sub-screen
        // name that LaporanScreenContent routes on.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.Top
        ) {
            // Each list entry is a Pair of a (title, description, colour) Triple and its click
            // lambda. It is destructured here and the Triple is unpacked by position below.
            singleLaporan.forEach { (config, onClick) ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The Box around each card gives it weight 1f, so both cards get the same
                    // width whatever their text length.
                    ReportLinkItem(
                        title = config.first,
                        description = config.second,
                        accentColor = config.third,
                        onClick = onClick
                    )
                }
            }
        }

        // Daftar Produk (Full Width)
        ReportLinkItem(
            title = "Daftar Produk",
            description = "Lihat daftar produk aktif dan informasi stok dasar.",
            accentColor = successSoft,
            onClick = { openFilter("Daftar Produk") }
        )

        // ── PENJUALAN ───────────────────────────────────────
        ReportSectionComponent(
            title = "Penjualan",
            description = "Laporan penjualan: ringkasan, detail, dan analitik produk.",
            icon = Icons.Default.ShoppingCart,
            accentColor = primary,
            hasAnyPermission = hak?.hasPermission("LPenjualan") == true,
            items = listOf(
                ReportItem("Sales Sumaries", "Ringkasan penjualan berdasarkan kelompok produk", Icons.Default.Assessment, hak?.hasPermission("LSJualSummary") != false),
                ReportItem("Sales Sumaries NoDetail", "Versi ringkas tanpa detail transaksi", Icons.Default.Assessment, hak?.hasPermission("LSJualSummary") != false),
                ReportItem("Sales Sumaries With Detail", "Rincian lengkap tiap barang", Icons.Default.Assessment, hak?.hasPermission("LSJualDetail") != false),
                ReportItem("Group By Barang", "Ringkasan per kode barang", Icons.Default.Assessment, hak?.hasPermission("LSJualBarang") != false),
                ReportItem("Group By Nota", "Tampilkan per nomor nota", Icons.Default.Assessment, hak?.hasPermission("LSJualNota") != false),
                ReportItem("Group By Customer", "Rekap per customer", Icons.Default.Assessment, hak?.hasPermission("LSJualCustomer") != false),
                ReportItem("Cara Bayar", "Analisa metode pembayaran", Icons.Default.Assessment, hak?.hasPermission("LSJualPayment") != false),
                ReportItem("Penjualan per Tipe Customer", "Rekap penjualan berdasarkan tipe customer", Icons.Default.Assessment, true),
                ReportItem("Group By User", "Rekap per kasir", Icons.Default.Assessment, hak?.hasPermission("LSJualUser") != false),
                ReportItem("Top Sales", "Produk terlaris", Icons.Default.Assessment, hak?.hasPermission("LSJualTop") != false),
                ReportItem("Sales Users", "Aktivitas per user", Icons.Default.Assessment, hak?.hasPermission("LSJualUser") != false),
                ReportItem("Sales & Stock", "Perbandingan penjualan vs stok", Icons.Default.Assessment, hak?.hasPermission("LSJualBarang") != false)
            ),
            onReportClick = openFilter
        )

        // ── F&B / RESTORAN (Tampil hanya jika tipeUsaha = F&B) ──────────
        if (sessionManager.currentPerusahaan?.tipeUsaha == "F&B") {
            // This section is composed only when tipeUsaha is exactly "F&B". Its visibility flag
            // and every item flag are hard-coded true, so no permission check applies here.
            ReportSectionComponent(
                title = "F&B / Restoran",
                description = "Laporan khusus restoran: meja, pelayan, tipe order.",
                icon = Icons.Default.ShoppingCart,
                accentColor = orangeMaterial,
                hasAnyPermission = true,
                items = listOf(
                    ReportItem("Penjualan per Meja", "Rekap penjualan berdasarkan nomor meja", Icons.Default.Assessment, true),
                    ReportItem("Penjualan per Tipe Order", "Dine-In vs Take-Away vs Delivery", Icons.Default.Assessment, true),
                    ReportItem("Penjualan per Pelayan", "Performa per waiter/pelayan", Icons.Default.Assessment, true),
                    ReportItem("Menu Terlaris", "Menu paling banyak dipesan", Icons.Default.Assessment, true),
                    ReportItem("Penggunaan Stok", "Rekap pemakaian bahan baku harian", Icons.Default.Assessment, true),
                    ReportItem("Hutang Pajak & Service", "Rekap pajak daerah & service charge per transaksi", Icons.Default.Assessment, true)
                ),
                onReportClick = openFilter
            )
        }

        // ── PEMBELIAN ───────────────────────────────────────
        ReportSectionComponent(
            title = "Pembelian",
            description = "Laporan pembelian, pemasok, dan hutang dagang.",
            icon = Icons.Default.ShoppingCart,
            accentColor = successSoft,
            hasAnyPermission = hak?.hasPermission("LPembelian") == true,
            items = listOf(
                ReportItem("By Barang", "Detail pembelian per barang", Icons.Default.Assessment, hak?.hasPermission("LSBeliBarang") != false),
                ReportItem("By Nota", "Detail pembelian per nota", Icons.Default.Assessment, hak?.hasPermission("LSBeliNota") != false),
                ReportItem("By Supplier", "Rekap pembelian berdasarkan supplier", Icons.Default.Assessment, hak?.hasPermission("LSBeliSupplier") != false)
            ),
            onReportClick = openFilter
        )

        // ── STOCK ────────────────────────────────────────────
        ReportSectionComponent(
            title = "Stock",
            description = "Informasi stok, lokasi, and hasil stock opname.",
            icon = Icons.Default.Inventory,
            accentColor = neonAqua,
            hasAnyPermission = hak?.hasPermission("LStock") == true || hak?.hasPermission("LPenyesuaian") == true,
            items = listOf(
                ReportItem("Stock", "Laporan stok barang", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") != false),
                ReportItem("Nilai Stock", "Nilai total stok berdasarkan HPP", Icons.Default.Assessment, true),
                ReportItem("Perhitungan Stok", "Form isian stok fisik (cetak & isi manual)", Icons.Default.Assessment, hak?.hasPermission("LSStokStatus") != false),
                ReportItem("Opname", "Hasil stock opname", Icons.Default.Assessment, hak?.hasPermission("LStock") == true),
                ReportItem("Mutasi Stock", "Riwayat mutasi masuk/keluar barang", Icons.Default.Assessment, true),
                ReportItem("Mutasi Stock Detail", "Riwayat mutasi detail per komponen", Icons.Default.Assessment, true),
                ReportItem("Kartu Stock", "Kartu stok per barang (riwayat transaksi detail)", Icons.Default.Assessment, true),
                ReportItem("Stok per Varian", "Stok dan HPP per varian barang", Icons.Default.Assessment, true)
            ),
            onReportClick = openFilter
        )

        // ── STOCK UNIT (Tampil jika tipeUsaha bukan F&B) ──────────────────
        if (sessionManager.currentPerusahaan?.tipeUsaha != "F&B") {
            // This condition is the negation of the F&B check above, so exactly one of the two
            // sections appears. A null company also lands here, because null != "F&B" is true.
            // Every item in this section is enabled without a permission check.
            ReportSectionComponent(
                title = "Stock Unit",
                description = "Laporan stok unit textile: kode produksi, mutasi, kartu unit.",
                icon = Icons.Default.Memory, // Icon for units
                accentColor = neonAqua,
                hasAnyPermission = true,
                items = listOf(
                    ReportItem("Stok Unit per Kode Produksi", "Rekap unit per kode produksi", Icons.Default.Assessment, true),
                    ReportItem("Mutasi Unit", "Mutasi stock per unit (beli/jual/retur)", Icons.Default.Assessment, true),
                    ReportItem("Kartu Unit", "Kartu stock per unit (riwayat transaksi)", Icons.Default.Assessment, true),
                    ReportItem("Penjualan Unit", "Rekap penjualan unit per kode produksi", Icons.Default.Assessment, true),
                    ReportItem("Unit WIP", "Unit yang sedang di rekanan", Icons.Default.Assessment, true),
                    ReportItem("HPP Produk Jadi", "HPP dari titip produksi (unit → produk jadi)", Icons.Default.Assessment, true)
                ),
                onReportClick = openFilter
            )
        }

        // ── PRODUKSI MANUFAKTUR ──────────────────────────────
        ReportSectionComponent(
            title = labels.menuProduksi,
            description = "Laporan ${labels.menuProduksi.lowercase()}: ${labels.bom}, ${labels.spk}, dan ${labels.biayaProduksi.lowercase()}.",
            icon = Icons.Default.Inventory,
            accentColor = orangeMaterial,
            hasAnyPermission = true,
            items = listOf(
                ReportItem("BOM", "${labels.bom} / komposisi produk", Icons.Default.Assessment, true),
                ReportItem("SPK", labels.topBarTitle, Icons.Default.Assessment, true),
                ReportItem("Biaya Produksi", "Overhead & ${labels.biayaProduksi.lowercase()}", Icons.Default.Assessment, true)
            ),
            onReportClick = openFilter
        )

        // ── CUSTOMER & PIUTANG ───────────────────────────────
        ReportSectionComponent(
            title = "Customer",
            description = "Laporan pelanggan, piutang, dan penerimaan pembayaran.",
            icon = Icons.Outlined.People,
            accentColor = neonAqua,
            hasAnyPermission = hak?.hasPermission("LCustomer") == true || hak?.hasPermission("LPiutang") == true,
            items = listOf(
                ReportItem("Daftar Customer", "Informasi profil pelanggan", Icons.Default.Assessment, true),
                ReportItem("Daftar Piutang", "Seluruh piutang aktif", Icons.Default.Assessment, hak?.hasPermission("LSPiutangDaftar") != false),
                ReportItem("Penerimaan Piutang", "Riwayat pembayaran dari pelanggan", Icons.Default.Assessment, true),
                ReportItem("Piutang Jatuh Tempo", "Daftar piutang mendekati/jatuh tempo", Icons.Default.Assessment, hak?.hasPermission("LSPiutangDaftar") != false)
            ),
            onReportClick = openFilter
        )

        // ── SUPPLIER & HUTANG ────────────────────────────────
        ReportSectionComponent(
            title = "Supplier",
            description = "Laporan pemasok, hutang, dan pembayaran.",
            icon = Icons.Outlined.LocalShipping,
            accentColor = violet,
            hasAnyPermission = hak?.hasPermission("LSupplier") == true || hak?.hasPermission("LHutang") == true,
            items = listOf(
                ReportItem("Daftar Supplier", "Informasi profil pemasok", Icons.Default.Assessment, true),
                ReportItem("Daftar Hutang", "Seluruh hutang aktif", Icons.Default.Assessment, hak?.hasPermission("LSHutangDaftar") != false),
                ReportItem("Pembayaran Hutang", "Riwayat pembayaran hutang", Icons.Default.Assessment, true),
                ReportItem("Hutang Jatuh Tempo", "Hutang mendekati/jatuh tempo", Icons.Default.Assessment, hak?.hasPermission("LSHutangDaftar") != false)
            ),
            onReportClick = openFilter
        )

        // ── LAINNYA ─────────────────────────────────────────
        ReportSectionComponent(
            title = "Lainnya",
            description = "Laporan tambahan: biaya operasional dan retur.",
            icon = Icons.Default.Build,
            accentColor = MaterialTheme.colorScheme.onSurface,
            hasAnyPermission = true,
            items = listOf(
                ReportItem("Biaya Operasional", "Rekap pengeluaran operasional", Icons.Default.Assessment, hak?.hasPermission("ByOperasional") != false),
                ReportItem("Retur Jual", "Transaksi retur dari pelanggan", Icons.Default.Assessment, hak?.hasPermission("LReturJual") != false),
                ReportItem("Retur Beli", "Transaksi retur ke supplier", Icons.Default.Assessment, hak?.hasPermission("LReturBeli") != false),
                ReportItem("Void Log", "Riwayat pembatalan & abandoned cart", Icons.Default.Assessment, true),
                ReportItem("Diskon Override", "Riwayat perubahan harga/disk", Icons.Default.Assessment, true)
            ),
            onReportClick = { reportName ->
                when (reportName) {
                    "Void Log", "Diskon Override" -> onNativeNavigate(reportName)
                    else -> openFilter(reportName)
                }
            }
        )

        // ── AKUNTANSI (Native HTML Report) ─────────────────
        ReportSectionComponent(
            title = "Akuntansi",
            description = "Laporan akuntansi: Neraca, Laba Rugi, Buku Besar, Jurnal.",
            icon = Icons.Default.Assessment,
            accentColor = violet,
            hasAnyPermission = hak?.hasPermission("CoA") == true || hak?.hasPermission("Neraca") == true,
            items = listOf(
                ReportItem("Neraca - Skontro", "Neraca Skontro A4 Landscape (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") != false),
                ReportItem("Neraca - Staffel", "Neraca Staffel A4 Portrait (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") != false),
                ReportItem("Neraca - Mutasi", "Neraca Lajur / Mutasi (HTML)", Icons.Default.Assessment, hak?.hasPermission("Neraca") != false),
                ReportItem("Laba Rugi HTML", "Laba Rugi A4 Portrait (HTML)", Icons.Default.Assessment, hak?.hasPermission("LabaRugi") != false),
                ReportItem("Buku Besar HTML", "Buku Besar (HTML)", Icons.Default.Assessment, hak?.hasPermission("BukuBesar") != false),
                ReportItem("Arus Kas", "Laporan Arus Kas (HTML)", Icons.Default.Assessment, true),
                ReportItem("Laba Rugi Multi-Bulan", "Laba Rugi 12 Bulan (HTML)", Icons.Default.Assessment, true),
                ReportItem("Perubahan Modal", "Perubahan Modal (HTML)", Icons.Default.Assessment, true),
                ReportItem("Jurnal List", "Daftar semua jurnal", Icons.Default.Assessment, hak?.hasPermission("JurnalList") != false)
            ),
            onReportClick = { reportName ->
                when (reportName) {
                    "Jurnal List" -> onNativeNavigate(reportName)
                    else -> openFilter(reportName)
                }
            }
        )

        // ── PPN (Native HTML Report) ───────────────────────
        ReportSectionComponent(
            title = "PPN",
            description = "Laporan PPN Keluaran dan Masukan.",
            icon = Icons.Default.Assessment,
            accentColor = primary,
            hasAnyPermission = true,
            items = listOf(
                ReportItem("PPN Keluaran", "Laporan PPN dari penjualan (Output VAT)", Icons.Default.Assessment, true),
                ReportItem("PPN Masukan", "Laporan PPN dari pembelian (Input VAT)", Icons.Default.Assessment, true)
            ),
            onReportClick = { onNativeNavigate(it) }
        )
    }

    // Report Viewer Dialog
    if (showViewer) {
        // When reportHtml is non-empty, the viewer gets the HTML and reportUrl is ignored.
        // Otherwise it gets the URL. If both are empty, the viewer gets an empty string.
        val contentValue = if (reportHtml.isNotEmpty()) reportHtml else reportUrl

        // The same isWide flag that sets the menu width also picks the viewer container: a
        // responsive sheet on wide screens, a full-screen dialog otherwise.
        if (isWide) {
            // visible is always true here because the whole block composes only while showViewer
            // is true. Dismissal and the viewer's close button both clear showViewer, which
            // removes the sheet.
            CommonResponsiveSheet(
                visible = true,
                onDismiss = { showViewer = false },
                sheetState = sheetState,
                isWideScreen = isWide,
                widthFraction = 0.9f,
            ) {
                // Both branches pass the same content and close handler, so the viewer behaves the
                // same in either container.
                ReportViewer(
                    content = contentValue,
                    onClose = { showViewer = false }
                )
            }
        } else {
            // Mobile: Full Screen Dialog
            Dialog(
                onDismissRequest = { showViewer = false },
                properties =
                    DialogProperties(
                        usePlatformDefaultWidth = false,
                        dismissOnBackPress = true
                    )
            ) {
                // usePlatformDefaultWidth = false lets the dialog go past the platform's default
                // dialog width. A back press dismisses it through onDismissRequest, which clears
                // showViewer.
                ReportViewer(
                    content = contentValue,
                    onClose = { showViewer = false }
                )
            }
        }
    }
}

// Shows the chosen report screen; on narrow screens some reports are pushed onto the navigator instead.
@Composable
internal fun LaporanScreenContent(
    navigator: Navigator,
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    currentSubScreen: MutableState<String?>,
    animatedContentScope: AnimatedContentScope,
    screen: String?
) {
    // The names matched here are the strings the menu passes to onNativeNavigate. A null screen,
    // or any name not listed here, shows the menu. The menu's onNativeNavigate writes the chosen
    // name into currentSubScreen, so the next composition routes to the matching branch.
    when (screen) {
        "Void Log" -> VoidLogScreen { currentSubScreen.value = null }
        "PPN Masukan" -> {
            // Each adaptive branch reads the wide-screen state on its own. It decides between
            // showing the report inline and pushing it as a separate navigator screen.
            val isWideScreen by AppState.isWideScreenState()
            if (!isWideScreen) {
                // On narrow screens the push runs inside LaunchedEffect(Unit), so it happens once
                // after composition and not on every recomposition. Clearing currentSubScreen
                // straight after means the menu is what shows when the pushed screen is popped.
                LaunchedEffect(Unit) {
                    // The pushed object is built with PpnReportType.MASUKAN, the same type the
                    // wide-screen branch passes to PpnReportScreen.
                    navigator.push(PpnReportScreenModel(PpnReportType.MASUKAN))
                    currentSubScreen.value = null
                }
            } else {
                // On wide screens the report is composed in place. Its close callback clears
                // currentSubScreen, which returns to the menu.
                PpnReportScreen(PpnReportType.MASUKAN) { currentSubScreen.value = null }
            }
        }
        "Rekap Kasir" -> {
            val isWideScreen by AppState.isWideScreenState()
            if (!isWideScreen) {
                LaunchedEffect(Unit) {
                    // Same narrow-screen pattern as the PPN branches: push once from an effect,
                    // then clear the sub-screen name.
                    navigator.push(RekapKasirFullScreenBinding())
                    currentSubScreen.value = null
                }
            } else {
                // The switcher is read from the composition local here because the view model is
                // built in this composable scope.
                val repositorySwitcher = LocalRepositorySwitcher.current
                // remember keeps one view model for as long as this branch stays composed. Leaving
                // Rekap Kasir and coming back creates a new one from the current session and
                // switcher.
                val vm = remember { RekapKasirViewModel(sessionManager, repositorySwitcher) }
                RekapKasirScreen(viewModel = vm) { currentSubScreen.value = null }
            }
        }
        "PPN Keluaran" -> {
            val isWideScreen by AppState.isWideScreenState()
            if (!isWideScreen) {
                LaunchedEffect(Unit) {
                    // Identical to the PPN Masukan branch except for PpnReportType.KELUARAN.
                    navigator.push(PpnReportScreenModel(PpnReportType.KELUARAN))
                    currentSubScreen.value = null
                }
            } else {
                PpnReportScreen(PpnReportType.KELUARAN) { currentSubScreen.value = null }
            }
        }
        "Diskon Override" -> DiskonOverrideScreen { currentSubScreen.value = null }
        "Jurnal List" -> JurnalReportScreen { currentSubScreen.value = null }
        else -> LaporanMenuContent(
            sessionManager,
            onNavigate
        ) { currentSubScreen.value = it }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
private fun SheetValue.isSheetNotHidden(): Boolean {
    val state = this
    return state != SheetValue.Hidden
}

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
    filterConfig.value = getFilterConfig(reportName)
    selectedSupplierNama.value = ""; selectedCustomerNama.value = ""; selectedBarangNama.value = ""
    selectedSupplier.value = ""; selectedCustomer.value = ""; selectedBarang.value = ""
    selectedUserId.value = ""; selectedJenis.value = ""
    selectedTipeProduksi.value = ""; selectedMutasiFilter.value = "ADA_MUTASI"
    selectedTipeCustomer.value = ""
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
 * Dispatches one export in a fixed order, and the first matching group wins. The groups are
 * checked in this order: Daftar Produk, the Sales Sumaries levels, the group-by reports, the
 * tabular set, and finally the server route. Each of the first four groups applies only when type
 * is not "HTML". So an "HTML" request for any report, for example "Stock", skips them all and goes
 * to the route fallback.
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
    // Every export request is logged, with the report name as the first argument and the format
    // and date range in the message.
    logToFile(selectedReport.value, "Export=$type dari=${dari.value} sampai=${sampai.value}")

    // ── Daftar Produk ──
    if (selectedReport.value == "Daftar Produk" && type != "HTML") {
        // The file name is the report name with spaces turned to underscores, plus today's date.
        // For example, "Daftar Produk" becomes "Daftar_Produk_yyyy-MM-dd". The trailing replaces
        // change any ':' to '-' and any space to '_'.
        val fileName = "${selectedReport.value.replace(" ", "_")}_${
            Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault()).date
        }".replace(":", "-").replace(" ", "_")
        // The export runs in the menu's coroutine scope with the filter holders themselves, so it
        // reads their values when the block runs.
        scope.launch {
            exportProdukBlock(repositorySwitcher, type, fileName, fileDownloader,
                selectedJenis, selectedSupplier, selectedBarang, selectedReport,
                reportUrl, showViewer)
        }
        // The dialog is closed as soon as the coroutine is launched, not when the export finishes.
        // The return keeps later groups from handling the same report.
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
    // Only names mapped in the when above reach generateSalesReport. For example, "Sales Sumaries
    // NoDetail" with "EXCEL" runs at NO_DETAIL level. The same name with "HTML" falls through to
    // the later checks.
    if (salesReportLevel != null && type != "HTML") {
        // Date-ranged file names join report, dari and sampai. For example, "Sales Sumaries" from
        // D to "D 23:59:59" gives "Sales_Sumaries_D_D_23-59-59", because ':' becomes '-' and the
        // remaining space becomes '_'.
        val fileName = "${selectedReport.value.replace(" ", "_")}_${dari.value}_${sampai.value}"
            .replace(":", "-").replace(" ", "_")
        // Customer, user and barang filters are passed as codes. The display names in the *Nama
        // states are not passed.
        scope.launch {
            generateSalesReport(salesReportLevel, type, fileName, fileDownloader,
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
    // "Group By Nota" and "Group By User" have no entry in this when. They reach the tabular set
    // below instead of exportGroupBlock.
    if (groupByType != null && type != "HTML") {
        val fileName = "${selectedReport.value.replace(" ", "_")}_${dari.value}_${sampai.value}"
            .replace(":", "-").replace(" ", "_")
        // The group block also receives the sort and customer-type holders, which the
        // sales-summary block above does not.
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
    // Membership is an exact string match on the report name. A report listed here but already
    // matched by an earlier group never reaches this check.
    if (tabularReports.contains(selectedReport.value) && type != "HTML") {
        val fileName = "${selectedReport.value.replace(" ", "_")}_${dari.value}_${sampai.value}"
            .replace(":", "-").replace(" ", "_")

        // This block receives the widest set of holders, including status, production type,
        // compare mode, akun and reportHtml, so it can fill reportHtml for the viewer.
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
        // As with the other blocks, the dialog closes immediately and the later route fallback is
        // skipped.
        showDialog.value = false; return
    }

    // ── Default report ──
    val route = buildReportRoute(selectedReport.value) ?: return
    val serverType = if (type == "PDF") "PDF" else type
    // A null session id becomes an empty UID value in the URL below.
    val uid = sessionManager.id ?: ""
    // This code is reached only when buildReportRoute returned a route; a null route returns early
    // and leaves the filter dialog open. The URL is BASE_URL/route?Type=<type>&UID=<uid passed
    // through enc>. The other filters travel as request headers, not query parameters.
    val baseUrl = "${BaseUrl.BASE_URL}/$route"
        .let { "$it?Type=$serverType" }
        .let { "$it&UID=${enc(uid)}" }

    // A header is added only for a non-empty filter, so unset filters are left out entirely. Only
    // these nine values are sent: dari, sampai, jenis, lokasi, supplier, customer, barang, sort
    // and userId.
    val headers = mutableMapOf<String, String>().also { h ->
        if (dari.value.isNotEmpty())
            h["X-Filter-Dari"] = dari.value
        if (sampai.value.isNotEmpty())
            // The sampai value is sent as stored, including the time part that onSampaiChange
            // appends.
            h["X-Filter-Sampai"] = sampai.value
        if (selectedJenis.value.isNotEmpty())
            h["X-Filter-Jenis"] = selectedJenis.value
        if (selectedLokasi.value.isNotEmpty())
            h["X-Filter-Lokasi"] = selectedLokasi.value
        if (selectedSupplier.value.isNotEmpty())
            // The supplier code is sent here, not the display name shown in the dialog.
            h["X-Filter-Supplier"] = selectedSupplier.value
        if (selectedCustomer.value.isNotEmpty())
            h["X-Filter-Customer"] = selectedCustomer.value
        if (selectedBarang.value.isNotEmpty())
            h["X-Filter-Barang"] = selectedBarang.value
        if (selectedSort.value.isNotEmpty())
            h["X-Filter-Sort"] = selectedSort.value
        if (selectedUserId.value.isNotEmpty())
            h["X-Filter-userId"] = selectedUserId.value
    }

    // In this fallback, only the "EXCEL" type starts a download. Any other type just closes the
    // dialog at the end.
    if (type == "EXCEL") {
        // The replace calls bind to the second string only. The report-name part already has its
        // spaces turned to underscores, and the date part gets ':' and spaces replaced. For
        // example, "Mutasi Stock" with D and "D 23:59:59" gives "Mutasi_Stock_D_D_23-59-59.xls".
        val fn = "${selectedReport.value.replace(" ", "_")}_" +
                "${dari.value}_${sampai.value}.xls".replace(":", "-").replace(" ", "_")
        // The download uses the assembled URL, the file name and the filter headers together.
        fileDownloader.downloadFile(baseUrl, fn, headers)
    }
    // The dialog closes for every type that reaches this point, whether or not a download was
    // started.
    showDialog.value = false
}
