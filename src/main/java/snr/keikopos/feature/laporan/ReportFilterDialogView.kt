/*
 * Shows the filter dialog for one report, where the FilterConfig flags decide which fields appear
 * and which option lists are loaded. Every selected value lives in the caller and arrives as a
 * parameter, and each edit goes back through its change callback. The search pickers also report
 * the whole chosen SupplierModel, CustomerModel or v_BarangModel. Option lists are read from the
 * database once per report on the IO dispatcher into local state. They then feed either
 * OptionPicker (fixed value/label choices with an all entry) or SearchPicker (type-to-filter over
 * whole rows). The output buttons only pass a mode word to onGenerate.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

/**
 * Filter dialog of one report: shows the filters [filter] asks for and the output buttons
 * (Tampilkan in the app, CSV, Excel); [onGenerate] gets "TAMPILKAN", "CSV" or "EXCEL".
 * Supplier, customer and item show their names; picking one reports the whole row.
 */
@Composable
fun ReportFilterDialog(
    report: String,
    filter: FilterConfig,
    sessionManager: SessionManager,
    dari: String,
    sampai: String,
    selectedJenis: String,
    selectedLokasi: String,
    selectedSupplier: String,
    selectedCustomer: String,
    selectedBarang: String,
    selectedSort: String,
    selectedUserId: String,
    selectedStatus: String,
    selectedCompareMode: Boolean,
    onCompareModeChange: (Boolean) -> Unit,
    selectedAkun: String,
    onSelectedAkunChange: (String) -> Unit,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    onJenisChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSupplierNamaChange: (String) -> Unit,
    onCustomerNamaChange: (String) -> Unit,
    onBarangNamaChange: (String) -> Unit,
    onSortChange: (String) -> Unit,
    onUserIdChange: (String) -> Unit,
    onStatusChange: (String) -> Unit,
    selectedTipeProduksi: String,
    onTipeProduksiChange: (String) -> Unit,
    selectedMutasiFilter: String,
    onMutasiFilterChange: (String) -> Unit,
    selectedTipeCustomer: String,
    onTipeCustomerChange: (String) -> Unit,
    onGenerate: (String) -> Unit,
    onDismiss: () -> Unit,
    onSupplierSelected: (SupplierModel) -> Unit,
    onCustomerSelected: (CustomerModel) -> Unit,
    onBarangSelected: (v_BarangModel) -> Unit,
) {
    // The account, customer-type and user lists are held as MutableState objects because the load
    // helpers receive the holder and fill it themselves; the other lists are assigned directly
    // inside the effect.
    val akunOptions = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val tipeCustomerOptions = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val userOptions = remember { mutableStateOf<List<UserEntity>>(emptyList()) }
    var jenisOptions by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var lokasiOptions by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var suppliers by remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    var customers by remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    var barangs by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }

    // Keyed on the report name only: switching reports reloads the lists, but a new FilterConfig
    // for the same report does not restart the load.
    LaunchedEffect(report) {
        withContext(Dispatchers.IO) {
            val db = DatabaseHelper.database
            // One try covers every load, so the first failure skips the remaining lists. Lists
            // already assigned keep their data and the others stay empty, leaving their pickers
            // with only the all entry or no suggestions.
            try {
                if (filter.showAkun) loadAkunOptions(akunOptions)
                if (filter.showTipeCustomer) loadTipeCustomerOptions(tipeCustomerOptions)
                if (filter.showUser) loadUserOptions(db, userOptions)
                // Options are (kode, label) pairs; a jenis or lokasi with a null name is labelled
                // by its code.
                if (filter.showJenis) jenisOptions = db.jenisDao().selectAllList().map { it.kode to (it.nama ?: it.kode) }
                if (filter.showLokasi) lokasiOptions = db.lokasiDao().selectAllList().map { it.kode to (it.nama ?: it.kode) }
                if (filter.showSupplier) suppliers = db.supplierDao().selectAllList()
                if (filter.showCustomer) customers = db.customerDao().selectAllList()
                if (filter.showBarang) barangs = DatabaseHelper.database.let { snr.keikopos.shared.repository.BarangRepository(it).getVBarangList() }
            } catch (e: Exception) {
                println("ReportFilterDialog: gagal memuat pilihan: ${e.message}")
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            // The column is capped at 640 dp and scrolls, so a report with many filters still fits
            // a small window.
            Column(
                modifier = Modifier.padding(CommonUiDimens.spacingLg).heightIn(max = 640.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            ) {
                Text(report, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (filter.showPeriode) {
                    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        OutlinedTextField(value = dari, onValueChange = onDariChange, label = { Text("Dari (yyyy-MM-dd)") },
                            singleLine = true, modifier = Modifier.weight(1f))
                        // Only the first ten characters of the end date are shown, which hides any
                        // time part the caller keeps on it.
                        OutlinedTextField(value = sampai.take(10), onValueChange = onSampaiChange, label = { Text("Sampai (yyyy-MM-dd)") },
                            singleLine = true, modifier = Modifier.weight(1f))
                    }
                }
                if (filter.showJenis) OptionPicker("Jenis", selectedJenis, jenisOptions, onJenisChange)
                if (filter.showLokasi) OptionPicker("Lokasi", selectedLokasi, lokasiOptions, onLokasiChange)
                // Suppliers are listed as "kode - nama", and a null name leaves just "kode - ".
                // The same text is what the search matches and what fills the field after a pick.
                if (filter.showSupplier) SearchPicker("Supplier", selectedSupplier, `ComposableSingletons$ReportFilterDialogKt`.`lambda$1342190929`,
                    suppliers, { "${it.kode} - ${it.nama ?: ""}" }, onSupplierNamaChange, onSupplierSelected)
                if (filter.showCustomer) SearchPicker("Customer", selectedCustomer, `ComposableSingletons$ReportFilterDialogKt`.`lambda$1684613808`,
                    customers, { "${it.kode} - ${it.nama}" }, onCustomerNamaChange, onCustomerSelected)
                if (filter.showBarang) SearchPicker("Barang", selectedBarang, `ComposableSingletons$ReportFilterDialogKt`.`lambda$2027036687`,
                    barangs, { "${it.kode} - ${it.nama ?: ""}" }, onBarangNamaChange, onBarangSelected)
                // Users become (userId, label) pairs; an empty user name falls back to the id.
                if (filter.showUser) OptionPicker("User", selectedUserId, userOptions.value.map { it.userId to it.userName.ifEmpty { it.userId } }, onUserIdChange)
                if (filter.showTipeCustomer) OptionPicker("Tipe Customer", selectedTipeCustomer, tipeCustomerOptions.value, onTipeCustomerChange)
                // The fixed pickers send the uppercase code, such as TOTAL or ADA_MUTASI, while
                // the user sees the Indonesian label.
                if (filter.showSort) OptionPicker("Urutkan", selectedSort,
                    listOf("TOTAL" to "Total terbesar", "QTY" to "Qty terbanyak", "NAMA" to "Nama"), onSortChange)
                if (filter.showStatus) OptionPicker("Status", selectedStatus, listOf("AKTIF" to "Aktif", "NONAKTIF" to "Nonaktif"), onStatusChange)
                if (filter.showMutasiFilter) OptionPicker("Mutasi", selectedMutasiFilter,
                    listOf("ADA_MUTASI" to "Ada mutasi", "SEMUA" to "Semua barang"), onMutasiFilterChange)
                if (filter.showTipeProduksi) OptionPicker("Tipe Produksi", selectedTipeProduksi,
                    listOf("PRODUKSI" to "Produksi", "TITIP" to "Titip Produksi"), onTipeProduksiChange)
                if (filter.showAkun) OptionPicker("Akun", selectedAkun, akunOptions.value, onSelectedAkunChange)
                if (filter.showCompare) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = selectedCompareMode, onCheckedChange = onCompareModeChange)
                    Text("Bandingkan dengan periode sebelumnya")
                }
                // Batal only dismisses. Each output button passes its mode word to onGenerate
                // without closing the dialog itself.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm, Alignment.End),
                ) {
                    TextButton(onClick = onDismiss) { Text("Batal") }
                    OutlinedButton(onClick = { onGenerate("CSV") }) { Text("CSV") }
                    OutlinedButton(onClick = { onGenerate("EXCEL") }) { Text("Excel") }
                    OutlinedButton(onClick = { onGenerate("TAMPILKAN") }) { Text("Tampilkan") }
                }
            }
        }
    }
}

/** A choice among [options] (value to label); the first entry "(Semua)" clears it. */
@Composable
private fun OptionPicker(label: String, selected: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The field shows the label of the matching option, else the raw stored value, else "(Semua)".
    // With selected "G1" and options [("G1", "Gudang")] it shows Gudang; with "X" not in the list
    // it shows X.
    val shown = options.firstOrNull { it.first == selected }?.second ?: selected.ifEmpty { "(Semua)" }
    Box {
        // The field is read-only, so the menu opens only from the Pilih button.
        OutlinedTextField(value = shown, onValueChange = {}, readOnly = true, label = { Text(label) },
            trailingIcon = { TextButton(onClick = { open = true }) { Text("Pilih") } }, modifier = Modifier.fillMaxWidth())
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The all entry is always first and reports an empty string, which also makes the
            // field fall back to "(Semua)".
            DropdownMenuItem(text = { Text("(Semua)") }, onClick = { onChange(""); open = false })
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { onChange(value); open = false })
            }
        }
    }
}

/** A text field that lists the rows whose label contains the typed text; picking one reports it. */
@Composable
private fun <T> SearchPicker(
    label: String,
    selectedName: String,
    leadingIcon: @Composable () -> Unit,
    rows: List<T>,
    rowLabel: (T) -> String,
    onTextChange: (String) -> Unit,
    onPick: (T) -> Unit,
) {
    // The typed text resets whenever the caller's selected name changes. An outside clear, or a
    // pick that stores a different name, therefore replaces what was typed.
    var query by remember(selectedName) { mutableStateOf(selectedName) }
    var open by remember { mutableStateOf(false) }
    // Recomputed only when the text or the rows change. A blank query matches every row, and at
    // most the first 30 matches are offered.
    val matches = remember(query, rows) {
        rows.filter { query.isBlank() || rowLabel(it).contains(query, ignoreCase = true) }.take(30)
    }
    Box {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it; open = true; onTextChange(it) },
            label = { Text(label) },
            leadingIcon = leadingIcon,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The menu stays closed while nothing matches, even if open is true.
        DropdownMenu(expanded = open && matches.isNotEmpty(), onDismissRequest = { open = false }) {
            matches.forEach { row ->
                DropdownMenuItem(text = { Text(rowLabel(row)) }, onClick = { onPick(row); query = rowLabel(row); open = false })
            }
        }
    }
}
