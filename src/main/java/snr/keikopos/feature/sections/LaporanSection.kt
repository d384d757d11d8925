/*
 * Holds the reports section and the small helpers its screens share. LaporanSection keeps the open
 * sub-screen key in a remembered state: the hardware back button clears it while it is set, and
 * AnimatedContent passes the key, the navigator, the session manager and that same state to
 * LaporanScreenContent, which draws the chosen screen. The getters and setters only read or write
 * the value of the MutableState they are given, so every screen that holds the same state object
 * sees each change. Picker callbacks store a code and a display name, routing functions send a
 * report name either to a native screen or to its filter, and two composables show the report
 * viewer.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.ReportViewer
import snr.keikopos.util.BackHandler

/**
 * LaporanSection: Main container untuk laporan analitik dan ekspor data.
 * Menyinkronkan navigasi sub-layar untuk tampilan gabungan yang mulus.
 */
@Composable
fun LaporanSection(sessionManager: SessionManager, onNavigate: (NavigationItem) -> Unit) {
    // HIERARKI NAVIGASI: State untuk melacak apakah sub-layar laporan (seperti Opsi Laporan atau Ekspor Laporan) sedang terbuka
    val currentSubScreen = remember { mutableStateOf<String?>(null) }

    // INTERSEP HARDWARE BACK: Menangani tombol back perangkat untuk menutup sub-layar secara elegan
    BackHandler(enabled = currentSubScreen.value != null) {
        // Any open report screen returns straight to the report menu.
        currentSubScreen.value = null
    }

    // Resolved here, outside AnimatedContent, so narrow screens push report screens on the
    // Voyager navigator; throws when no navigator is provided.
    val navigator = LocalNavigator.currentOrThrow

    // A null or unknown key shows the report menu (LaporanMenuContent).
    AnimatedContent(
        targetState = currentSubScreen.value,
        label = "LaporanNav"
    ) { subScreen ->
        LaporanScreenContent(navigator, sessionManager, onNavigate, currentSubScreen, this, subScreen)
    }
}

// Small state accessors for the report screens and the helper that fills in
// the company details on report data.

private fun getIsWideSection(isWide: State<Boolean>): Boolean = isWide.value
private fun getIsWideSectionSub(isWide: State<Boolean>): Boolean = isWide.value
private fun getIsWideSectionTop(isWide: State<Boolean>): Boolean = isWide.value
/**
 * Takes a non-null String state, so it reads and writes keyed sub-screen state whose value is
 * never null.
 */
private fun getCurrentSubScreen(currentSubScreen: MutableState<String>): String = currentSubScreen.value
private fun setCurrentSubScreen(currentSubScreen: MutableState<String>, value: String) { currentSubScreen.value = value }



/**
 * Returns a copy of the report with the active company's name, address and phone from the session;
 * all other fields keep their values because only these three are passed to copy.
 */
internal fun withPerusahaan(report: ListReportData, sessionManager: SessionManager): ListReportData {
    // If currentPerusahaan is null, or any of its three fields is null, that field becomes "". For
    // example, with no company selected, naPer, alamat and tlp are all blank on the returned
    // report.
    return report.copy(
        naPer  = sessionManager.currentPerusahaan?.naPer ?: "",
        alamat = sessionManager.currentPerusahaan?.alamat ?: "",
        tlp    = sessionManager.currentPerusahaan?.tlp ?: ""
    )
}

private fun getIsWideMenu(isWide: State<Boolean>): Boolean = isWide.value
private fun getShowDialog(showDialog: MutableState<Boolean>): Boolean = showDialog.value
private fun setShowDialog(showDialog: MutableState<Boolean>, value: Boolean) { showDialog.value = value }
private fun getShowViewer(showViewer: MutableState<Boolean>): Boolean = showViewer.value
/**
 * Helpers marked internal can be called from elsewhere in the module; the private ones are visible
 * only inside this file.
 */
internal fun setShowViewer(showViewer: MutableState<Boolean>, value: Boolean) { showViewer.value = value }
private fun getReportUrl(reportUrl: MutableState<String>): String = reportUrl.value
/**
 * Shares its state with getReportUrl above: the value written here is the one that getter reads on
 * the next recomposition.
 */
internal fun setReportUrl(reportUrl: MutableState<String>, value: String) { reportUrl.value = value }
internal fun getReportHtml(reportHtml: MutableState<String>): String = reportHtml.value
/**
 * Holds the report as HTML text.
 */
internal fun setReportHtml(reportHtml: MutableState<String>, value: String) { reportHtml.value = value }
internal fun getSelectedReport(selectedReport: MutableState<String>): String = selectedReport.value
private fun setSelectedReport(selectedReport: MutableState<String>, value: String) { selectedReport.value = value }
private fun getFilterConfig(filterConfig: MutableState<FilterConfig>): FilterConfig = filterConfig.value
private fun setFilterConfig(filterConfig: MutableState<FilterConfig>, config: FilterConfig) { filterConfig.value = config }
internal fun getDari(dari: MutableState<String>): String = dari.value
private fun setDari(dari: MutableState<String>, value: String) { dari.value = value }
internal fun getSampai(sampai: MutableState<String>): String = sampai.value
private fun setSampai(sampai: MutableState<String>, value: String) { sampai.value = value }
internal fun getSelectedJenis(selectedJenis: MutableState<String>): String = selectedJenis.value
private fun setSelectedJenis(selectedJenis: MutableState<String>, value: String) { selectedJenis.value = value }
internal fun getSelectedLokasi(selectedLokasi: MutableState<String>): String = selectedLokasi.value
private fun setSelectedLokasi(selectedLokasi: MutableState<String>, value: String) { selectedLokasi.value = value }
internal fun getSelectedSupplier(selectedSupplier: MutableState<String>): String = selectedSupplier.value
private fun setSelectedSupplier(selectedSupplier: MutableState<String>, value: String) { selectedSupplier.value = value }
private fun getSelectedSupplierNama(selectedSupplierNama: MutableState<String>): String = selectedSupplierNama.value
private fun setSelectedSupplierNama(selectedSupplierNama: MutableState<String>, value: String) { selectedSupplierNama.value = value }
internal fun getSelectedCustomer(selectedCustomer: MutableState<String>): String = selectedCustomer.value
private fun setSelectedCustomer(selectedCustomer: MutableState<String>, value: String) { selectedCustomer.value = value }
private fun getSelectedCustomerNama(selectedCustomerNama: MutableState<String>): String = selectedCustomerNama.value
private fun setSelectedCustomerNama(selectedCustomerNama: MutableState<String>, value: String) { selectedCustomerNama.value = value }
internal fun getSelectedBarang(selectedBarang: MutableState<String>): String = selectedBarang.value
private fun setSelectedBarang(selectedBarang: MutableState<String>, value: String) { selectedBarang.value = value }
private fun getSelectedBarangNama(selectedBarangNama: MutableState<String>): String = selectedBarangNama.value
private fun setSelectedBarangNama(selectedBarangNama: MutableState<String>, value: String) { selectedBarangNama.value = value }
internal fun getSelectedSort(selectedSort: MutableState<String>): String = selectedSort.value
private fun setSelectedSort(selectedSort: MutableState<String>, value: String) { selectedSort.value = value }
internal fun getSelectedUserId(selectedUserId: MutableState<String>): String = selectedUserId.value
private fun setSelectedUserId(selectedUserId: MutableState<String>, value: String) { selectedUserId.value = value }
internal fun getSelectedStatus(selectedStatus: MutableState<String>): String = selectedStatus.value
private fun setSelectedStatus(selectedStatus: MutableState<String>, value: String) { selectedStatus.value = value }
/**
 * The only filter flag here stored as a Boolean; the other filters are held as Strings.
 */
internal fun getSelectedCompareMode(selectedCompareMode: MutableState<Boolean>): Boolean = selectedCompareMode.value
private fun setSelectedCompareMode(selectedCompareMode: MutableState<Boolean>, value: Boolean) { selectedCompareMode.value = value }
internal fun getSelectedAkun(selectedAkun: MutableState<String>): String = selectedAkun.value
private fun setSelectedAkun(selectedAkun: MutableState<String>, value: String) { selectedAkun.value = value }
internal fun getSelectedTipeProduksi(selectedTipeProduksi: MutableState<String>): String = selectedTipeProduksi.value
private fun setSelectedTipeProduksi(selectedTipeProduksi: MutableState<String>, value: String) { selectedTipeProduksi.value = value }
internal fun getSelectedMutasiFilter(selectedMutasiFilter: MutableState<String>): String = selectedMutasiFilter.value
private fun setSelectedMutasiFilter(selectedMutasiFilter: MutableState<String>, value: String) { selectedMutasiFilter.value = value }
internal fun getSelectedTipeCustomer(selectedTipeCustomer: MutableState<String>): String = selectedTipeCustomer.value
private fun setSelectedTipeCustomer(selectedTipeCustomer: MutableState<String>, value: String) { selectedTipeCustomer.value = value }
private fun getPendingFilePath(pendingFilePath: MutableState<String>): String = pendingFilePath.value
private fun setPendingFilePath(pendingFilePath: MutableState<String>, value: String) { pendingFilePath.value = value }

/**
 * Forwards to setCurrentSubScreen, so a sub-screen change is a single write to the shared state.
 */
private fun onSubScreenChanged(currentSubScreen: MutableState<String>, it: String) {
    setCurrentSubScreen(currentSubScreen, it)
}

// Selection callbacks, report-name routing and report viewer content used by LaporanMenuContent.
private fun onSupplierPicked(
    selectedSupplier: MutableState<String>,
    selectedSupplierNama: MutableState<String>,
    s: SupplierModel
) {
    // The code is stored separately from the display name, so the label can fall back without
    // changing the key that is saved.
    selectedSupplier.value = s.kode
    // When the supplier has no name, the code is shown instead: kode "S01" with nama null gives
    // the label "S01".
    selectedSupplierNama.value = s.nama ?: s.kode
}

private fun onCustomerPicked(
    selectedCustomer: MutableState<String>,
    selectedCustomerNama: MutableState<String>,
    c: CustomerModel
) {
    // Unlike the supplier and item pickers, the customer name is assigned without a fallback to
    // the code.
    selectedCustomer.value = c.kode
    selectedCustomerNama.value = c.nama
}

private fun onBarangPicked(
    selectedBarang: MutableState<String>,
    selectedBarangNama: MutableState<String>,
    b: v_BarangModel
) {
    selectedBarang.value = b.kode
    // Same fallback as suppliers: an item with a null nama is labelled by its kode.
    selectedBarangNama.value = b.nama ?: b.kode
}

/**
 * General menu routing: only the exact names "Void Log" and "Diskon Override" go to native
 * screens.
 */
private fun onReportNameSelected(
    onNativeNavigate: (String) -> Unit,
    openFilter: (String) -> Unit,
    name: String
) {
    // The match is exact and case-sensitive. Any other name, including an empty or unknown one,
    // opens the filter for that name, so "void log" in lower case goes to openFilter.
    when (name) {
        "Void Log" -> onNativeNavigate("Void Log")
        "Diskon Override" -> onNativeNavigate("Diskon Override")
        else -> openFilter(name)
    }
}

// Jasper reports open their filter; "Jurnal List" is a native screen. Unknown names are ignored.
private fun onJasperReportSelected(
    onNativeNavigate: (String) -> Unit,
    openFilter: (String) -> Unit,
    name: String
) {
    // Only the nine names listed here do anything. "Jurnal List" goes to a native screen and the
    // other eight open their filter. Unlike onReportNameSelected, a name that is not listed is
    // dropped without opening any filter.
    when (name) {
        "Neraca - Mutasi" -> openFilter(name)
        "Arus Kas" -> openFilter(name)
        "Laba Rugi Multi-Bulan" -> openFilter(name)
        "Jurnal List" -> onNativeNavigate("Jurnal List")
        "Neraca - Skontro" -> openFilter(name)
        "Perubahan Modal" -> openFilter(name)
        "Neraca - Staffel" -> openFilter(name)
        "Buku Besar HTML" -> openFilter(name)
        "Laba Rugi HTML" -> openFilter(name)
        else -> {}
    }
}

/**
 * Sends every name straight to the native screen callback, without checking it against a list.
 */
private fun onNativeReportSelected(
    onNativeNavigate: (String) -> Unit,
    name: String
) {
    onNativeNavigate(name)
}

/**
 * The ColumnScope receiver means this can only be called inside a Column-like scope, so it fits
 * content laid out in a column, such as a sheet body.
 */
@Composable
private fun ColumnScope.ReportViewerSheetContent(
    viewerInput: String,
    showViewer: MutableState<Boolean>
) {
    // The trailing lambda sets showViewer to false, and whatever reads that flag uses it to close
    // the viewer.
    ReportViewer(viewerInput) { showViewer.value = false }
}

/**
 * Full-screen form of the same viewer, for use where no column scope exists.
 */
@Composable
private fun ReportViewerSurface(
    viewerInput: String,
    showViewer: MutableState<Boolean>
) {
    // fillMaxSize and the theme's surface colour give the viewer an opaque background over the
    // whole space it is given.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        // Closes the same way as the sheet form, by clearing showViewer, so the caller controls
        // whether the viewer is shown through that one flag.
        ReportViewer(viewerInput) { showViewer.value = false }
    }
}
