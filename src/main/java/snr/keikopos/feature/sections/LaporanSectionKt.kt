package snr.keikopos.feature.sections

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.ReportFilterDialog
import snr.keikopos.feature.laporan.ReportItem
import snr.keikopos.feature.laporan.ReportLinkItem
import snr.keikopos.feature.laporan.ReportSectionComponent
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.services.rememberFileDownloader
import snr.keikopos.theme.NeonAqua
import snr.keikopos.theme.OrangeMaterial
import snr.keikopos.theme.Primary
import snr.keikopos.theme.SuccessSoft
import snr.keikopos.theme.Violet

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
    // A null hak makes the two permission checks below disagree on purpose. Section flags use `==
    // true`, so they are false when hak is null. Item flags use `!= false`, so they are true when
    // hak is null.
    val hak = sessionManager.currentHakAkses
    val currentPerusahaan = sessionManager.currentPerusahaan
    // The labels depend on tipeUsaha, which may be null when there is no current company. The
    // production section's title and descriptions are built from these labels.
    val labels = ProductionLabels.get(currentPerusahaan?.tipeUsaha)
    val scrollState = rememberScrollState()
    val isWide by AppState.isWideScreenState()
    // On wide screens the menu takes half the width, leaving the other half free. On narrow
    // screens it spans the full width.
    val widthFraction = if (isWide) 0.5f else 1f
    val fileDownloader = rememberFileDownloader()
    // This is read from the composition local at this point in the tree.
    val repositorySwitcher =
        LocalRepositorySwitcher.current
    val scope = rememberCoroutineScope()


    // ── Dialog State ────────────────────────────────────────────────────────
    var showDialog by remember { mutableStateOf(false) }
    // The filter dialog and the viewer are never meant to be open together. Generating closes the
    // filter and opens the viewer, and openFilter closes the viewer before opening the filter.
    var showViewer by remember { mutableStateOf(false) }
    var reportUrl by remember { mutableStateOf("") }
    var reportHtml by remember { mutableStateOf("") }
    // This names the report the filter dialog is built for. It is set only through openFilter.
    var selectedReport by remember { mutableStateOf("") }
    // Each report starts from a fresh FilterConfig, because openFilter replaces it. Settings from
    // the previous report do not carry over.
    var filterConfig by remember { mutableStateOf(FilterConfig()) }
    // The local date is read on every recomposition. The remembered states below take it only on
    // first composition, so the defaults stay on the day the screen first opened. It renders as
    // ISO, for example "2024-03-05".
    val hariIni =
        Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()
    var dari by remember { mutableStateOf(hariIni) }
    // The default end is the last second of today, so the range takes in the whole day when
    // compared against timestamps.
    var sampai by remember { mutableStateOf("$hariIni 23:59:59") }
    var selectedJenis by remember { mutableStateOf("") }
    var selectedLokasi by remember { mutableStateOf("") }
    var selectedSupplier by remember { mutableStateOf("") }
    // Each kode/nama pair is written together by one selection callback and cleared together by
    // openFilter, so the two never point at different records.
    var selectedSupplierNama by remember { mutableStateOf("") }
    var selectedCustomer by remember { mutableStateOf("") }
    var selectedCustomerNama by remember { mutableStateOf("") }
    var selectedBarang by remember { mutableStateOf("") }
    var selectedBarangNama by remember { mutableStateOf("") }
    var selectedSort by remember { mutableStateOf("") }
    var selectedUserId by remember { mutableStateOf("") }
    var selectedStatus by remember { mutableStateOf("") }
    var selectedCompareMode by remember { mutableStateOf(false) }
    var selectedAkun by remember { mutableStateOf("") }
    var selectedTipeProduksi by remember { mutableStateOf("") }
    // "ADA_MUTASI" is the starting mutation filter. openFilter restores the same value, so every
    // report opens with this default.
    var selectedMutasiFilter by remember { mutableStateOf("ADA_MUTASI") }
    var selectedTipeCustomer by remember { mutableStateOf("") }
    var pendingFilePath by remember { mutableStateOf("") }

    // The sheet refuses any change to Hidden, so a swipe or outside tap cannot close it. The
    // viewer closes only when showViewer is set to false by onDismiss or by the viewer's own close
    // action, which keeps the sheet and showViewer in step.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden }
        )

    // These names match the items of the Stock Unit section exactly.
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
        filterConfig = FilterConfig()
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
        // When the end date changes, a value without a space is treated as a bare date and gets "
        // 23:59:59" appended. A value that already has a time part is kept as is. So "2024-03-05"
        // becomes "2024-03-05 23:59:59".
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
            onGenerate = { _ ->
                showDialog = false
                showViewer = true
            },
            onDismiss = { showDialog = false },
            onSupplierSelected = {
                selectedSupplier = it.kode
                selectedSupplierNama = it.nama
            },
            onCustomerSelected = {
                selectedCustomer = it.kode
                selectedCustomerNama = it.nama
            },
            onBarangSelected = {
                selectedBarang = it.kode
                selectedBarangNama = it.nama
            }
        )
    }

    // The whole menu scrolls as one column. The padding is applied after verticalScroll, so it
    // sits inside the scrolled content.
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
                NeonAqua
            ) to { onNavigate(NavigationItem.Dashboard) },
            Triple(
                "Rekap Kasir",
                "Laporan harian penjualan per kasir",
                Primary
            ) to { onNativeNavigate("Rekap Kasir") }
        )
        
        // The two link entries share the row. The row's top alignment keeps cards of different
        // heights lined up at the top.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.Top
        ) {
            // Every entry gets weight 1f, so with two entries each takes half of the row after
            // spacing.
            singleLaporan.forEach { (config, onClick) ->
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // This card navigates directly through its own click. It does not go through
                    // openFilter, so the filter state is left untouched.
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
            accentColor = SuccessSoft,
            onClick = { openFilter("Daftar Produk") }
        )

        // ── PENJUALAN ───────────────────────────────────────
        ReportSectionComponent(
            title = "Penjualan",
            description = "Laporan penjualan: ringkasan, detail, dan analitik produk.",
            icon = Icons.Default.ShoppingCart,
            accentColor = Primary,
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
            // This section is shown only when the company's tipeUsaha is exactly "F&B". All of its
            // items are enabled regardless of permissions.
            ReportSectionComponent(
                title = "F&B / Restoran",
                description = "Laporan khusus restoran: meja, pelayan, tipe order.",
                icon = Icons.Default.ShoppingCart,
                accentColor = OrangeMaterial,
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
            accentColor = SuccessSoft,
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
            accentColor = NeonAqua,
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
            // This section appears whenever tipeUsaha is not "F&B". That includes when there is no
            // current company or tipeUsaha is null, so it is shown in every case where the F&B
            // section is hidden.
            ReportSectionComponent(
                title = "Stock Unit",
                description = "Laporan stok unit textile: kode produksi, mutasi, kartu unit.",
                icon = Icons.Default.Memory, // Icon for units
                accentColor = NeonAqua,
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
            accentColor = OrangeMaterial,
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
            accentColor = NeonAqua,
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
            accentColor = Violet,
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
            accentColor = Violet,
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
                    "Jurnal List" -> openFilter(reportName)
                    else -> onNativeNavigate(reportName)
                }
            }
        )

        // ── PPN (Native HTML Report) ───────────────────────
        ReportSectionComponent(
            title = "PPN",
            description = "Laporan PPN Keluaran dan Masukan.",
            icon = Icons.Default.Assessment,
            accentColor = Primary,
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
        // Inline HTML takes priority. The URL is used only when no HTML is present, so an empty
        // HTML string means the URL is shown.
        val contentValue = if (reportHtml.isNotEmpty()) reportHtml else reportUrl

        // Wide screens show the viewer in a 90%-height responsive sheet. Narrow screens use a
        // dialog that ignores the platform default width, so it fills the screen.
        if (isWide) {
            CommonResponsiveSheet(
                useFullHeight = true,
                onDismiss = { showViewer = false },
                sheetState = sheetState,
                isWide = isWide,
                heightFraction = 0.9f,
            ) {
                // Closing from inside the viewer only clears showViewer. The filter values stay as
                // they were for the next report.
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
                // This is the same close path as the sheet. Back press also dismisses here through
                // onDismissRequest.
                ReportViewer(
                    content = contentValue,
                    onClose = { showViewer = false }
                )
            }
        }
    }
}
