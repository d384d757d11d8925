package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.ReportViewer

// Selection callbacks, report-name routing and report viewer content used by LaporanMenuContent.
private fun onSupplierPicked(
    selectedSupplier: MutableState<String>,
    selectedSupplierNama: MutableState<String>,
    s: SupplierModel
) {
    selectedSupplier.value = s.kode
    // A null supplier name falls back to the code, so the display field is never left null.
    selectedSupplierNama.value = s.nama ?: s.kode
}

private fun onCustomerPicked(
    selectedCustomer: MutableState<String>,
    selectedCustomerNama: MutableState<String>,
    c: CustomerModel
) {
    selectedCustomer.value = c.kode
    selectedCustomerNama.value = c.nama
}

private fun onBarangPicked(
    selectedBarang: MutableState<String>,
    selectedBarangNama: MutableState<String>,
    b: v_BarangModel
) {
    selectedBarang.value = b.kode
    // A null item name falls back to the code, as for suppliers.
    selectedBarangNama.value = b.nama ?: b.kode
}

private fun onReportNameSelected(
    onNativeNavigate: (String) -> Unit,
    openFilter: (String) -> Unit,
    name: String
) {
    // Only "Void Log" and "Diskon Override" skip the filter and go to their native screens; every
    // other name, unknown ones included, opens a filter.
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
    // Names must match the menu labels exactly, including spaces and hyphens; any other name,
    // including an empty string, does nothing.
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

private fun onNativeReportSelected(
    onNativeNavigate: (String) -> Unit,
    name: String
) {
    onNativeNavigate(name)
}

@Composable
private fun ColumnScope.ReportViewerSheetContent(
    viewerInput: String,
    showViewer: MutableState<Boolean>
) {
    // Closing the viewer only clears the shared flag, so the caller decides when the sheet is
    // removed.
    ReportViewer(viewerInput) { showViewer.value = false }
}

@Composable
private fun ReportViewerSurface(
    viewerInput: String,
    showViewer: MutableState<Boolean>
) {
    // Full-size surface so the viewer covers the screen behind it instead of sitting inside a
    // sheet.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        ReportViewer(viewerInput) { showViewer.value = false }
    }
}
