/*
 * Moves master data between the database and .xlsx sheets, which are read and written with Apache
 * POI. Template downloads write a workbook that holds only a header row. Customer and supplier
 * imports pick a file, read its rows and save them in one pass through importDirect. Barang import
 * takes two calls: importBarang parses the file into an ImportSummary and asks the screen to show
 * ImportPreviewContent, then confirmImport saves the rows with the chosen ImportOptions. File and
 * database work runs on Dispatchers.IO, the screen's state changes only through the setter
 * callbacks it passes in, and every outcome is reported through report.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.getDatabasePath
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.BarangModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.util.DateTimeUtils
import java.io.File

// Column headers of the templates; imports read the columns in this order.
internal val BARANG_COLUMNS = listOf("Kode", "Nama", "Jenis", "Satuan", "Harga", "HPP", "Barcode", "TipeProduk")
/**
 * The order matters because importCustomerFile reads cells by index: code at 0, name at 1, then
 * address, phone and email.
 */
internal val CUSTOMER_COLUMNS = listOf("Kode", "Nama", "Alamat", "Telepon", "Email")
/**
 * Supplier sheets have no Email column, so supplier rows are read four cells wide.
 */
internal val SUPPLIER_COLUMNS = listOf("Kode", "Nama", "Alamat", "Telepon")

/** Barang rows read from a file, split into new and existing codes, with the rows refused. */
data class ImportSummary(
    val fileName: String,
    val rows: List<BarangModel>,
    val newCount: Int,
    val updateCount: Int,
    val errors: List<String>,
)

/** Choices made on the preview: whether rows whose code exists overwrite the item. */
data class ImportOptions(val updateExisting: Boolean = true)

@Composable
internal fun SectionHeader(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun ImportPreviewContent(
    summary: ImportSummary,
    onConfirm: (ImportSummary, ImportOptions) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts on, matching the ImportOptions default, and is read only when Import is pressed.
    var updateExisting by remember { mutableStateOf(true) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Preview Import Barang", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // newCount plus updateCount always equals rows.size, since parseBarangFile derives the
        // first from the second.
        Text("${summary.fileName}: ${summary.rows.size} baris, ${summary.newCount} baru, ${summary.updateCount} sudah ada")
        if (summary.errors.isNotEmpty()) {
            Text("${summary.errors.size} baris ditolak:", color = MaterialTheme.colorScheme.error)
            // Only the first five refusals are listed; the count above gives the full number.
            summary.errors.take(5).forEach { Text("• $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
        LazyColumn(Modifier.heightIn(max = 300.dp)) {
            items(summary.rows) { b ->
                Row(Modifier.fillMaxWidth()) {
                    Text(b.kode, Modifier.weight(0.25f), style = MaterialTheme.typography.bodySmall)
                    Text(b.nama.orEmpty(), Modifier.weight(0.5f), style = MaterialTheme.typography.bodySmall)
                    // A missing price is shown as zero.
                    Text(formatCurrency(b.harga ?: 0.0), Modifier.weight(0.25f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        CommonCompactSwitch(checked = updateExisting, onCheckedChange = { updateExisting = it }, label = "Timpa barang yang sudah ada")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomOutlinedButton(text = "Batal", onClick = onDismiss)
            // Import stays disabled when every row was refused or the file held no data rows.
            CustomButton(text = "Import", onClick = { onConfirm(summary, ImportOptions(updateExisting)) }, enabled = summary.rows.isNotEmpty())
        }
    }
}

// ── Files ──

/** Folder the templates are written to. */
internal fun templateDir(): File = File(File(getDatabasePath()).parentFile, "template")

/**
 * Writes a workbook with one sheet named Data whose row 0 holds the column headers, creating the
 * folder first; an existing file with the same name is overwritten.
 */
internal fun writeTemplate(file: File, columns: List<String>) {
    file.parentFile?.mkdirs()
    XSSFWorkbook().use { wb ->
        val row = wb.createSheet("Data").createRow(0)
        columns.forEachIndexed { i, c -> row.createCell(i).setCellValue(c) }
        file.outputStream().use { wb.write(it) }
    }
}

/** Data rows (header skipped) as text cells; empty rows are dropped. */
internal fun readRows(file: File, columns: Int): List<List<String>> {
    val fmt = DataFormatter()
    // A numeric cell holding a whole number loses its decimal part, so 15000.0 becomes "15000"
    // while 12.5 stays "12.5". Other cells go through DataFormatter and are trimmed, and a missing
    // cell gives empty text.
    fun text(c: Cell?): String = when {
        c == null -> ""
        c.cellType == CellType.NUMERIC -> c.numericCellValue.let { if (it == Math.floor(it)) it.toLong().toString() else it.toString() }
        else -> fmt.formatCellValue(c).trim()
    }
    // Only the first sheet is read. Row 0 is the header, so a sheet holding just the header gives
    // the range 1..0 and an empty list, and rows that POI has no object for are skipped.
    return XSSFWorkbook(file).use { wb ->
        val sheet = wb.getSheetAt(0)
        (1..sheet.lastRowNum).mapNotNull { r ->
            val row = sheet.getRow(r) ?: return@mapNotNull null
            // Always reads exactly columns cells and fills missing ones with empty text, which
            // lets callers index every position without bounds checks.
            val cells = (0 until columns).map { text(row.getCell(it)) }
            // A row whose cells are all blank is dropped.
            cells.takeIf { it.any { v -> v.isNotBlank() } }
        }
    }
}

/**
 * A decimal comma is accepted, so "12,5" reads as 12.5; text that still fails to parse gives null.
 */
private fun number(text: String): Double? = text.replace(",", ".").toDoubleOrNull()

/** Reads a filled barang template; a row without code or name, or with a bad price, is refused. */
internal fun parseBarangFile(file: File): ImportSummary {
    val repo = RepositoryHelper.switcher.barangRepository
    val errors = mutableListOf<String>()
    // i + 2 turns the zero-based data index into the sheet's one-based row number counting the
    // header, so the first data row is reported as Baris 2.
    val rows = readRows(file, BARANG_COLUMNS.size).mapIndexedNotNull { i, c ->
        val line = i + 2
        // A blank price or HPP counts as zero; only non-numeric text gives null, which refuses the
        // row.
        val harga = if (c[4].isBlank()) 0.0 else number(c[4])
        val hpp = if (c[5].isBlank()) 0.0 else number(c[5])
        // The code-and-name check comes first, so a row that fails both checks reports only the
        // missing code or name.
        when {
            c[0].isBlank() || c[1].isBlank() -> { errors += "Baris $line: kode dan nama wajib"; null }
            harga == null || hpp == null -> { errors += "Baris $line: harga/HPP bukan angka"; null }
            else -> BarangModel(
                id = c[0], kode = c[0], nama = c[1], jenis = c[2].ifBlank { null }, satuan = c[3].ifBlank { "PCS" },
                harga = harga, hpp = hpp, barcode = c[6].ifBlank { null }, tipeProduk = c[7].ifBlank { null },
                insertDate = DateTimeUtils.getCurrentDateTimeString(),
            )
        }
    }.distinctBy { it.kode }
    // Rows were already reduced to one per code, keeping the first row for each code without
    // adding an error. Each remaining row is then looked up, so 10 rows with 3 known codes give 7
    // new and 3 to update.
    val existing = rows.count { repo.getBarangByKode(it.kode) != null }
    return ImportSummary(file.name, rows, rows.size - existing, existing, errors)
}

/** Saves the previewed rows; returns how many were written. */
internal fun saveBarangRows(summary: ImportSummary, options: ImportOptions): Int {
    val repo = RepositoryHelper.switcher.barangRepository
    var saved = 0
    // Each code is looked up again at save time, so the decision follows the database as it is now
    // rather than the counts shown in the preview.
    for (b in summary.rows) {
        val old = repo.getBarangByKode(b.kode)
        // With updateExisting off, known codes are skipped and not counted; in the 7-new,
        // 3-existing example the result is 7.
        if (old != null && !options.updateExisting) continue
        // An update keeps the stored id and insertDate and stamps updDate; every other field comes
        // from the sheet.
        repo.saveBarang(if (old != null) b.copy(id = old.id, insertDate = old.insertDate, updDate = DateTimeUtils.getCurrentDateTimeString()) else b)
        saved++
    }
    return saved
}

/**
 * Rows missing a code or name are skipped without a message, and the result counts only the rows
 * passed to saveCustomer. A new customer gets its code as id, and blank address, phone or email
 * cells set those fields to null, even on an existing customer.
 */
internal fun importCustomerFile(file: File): Int {
    val repo = RepositoryHelper.switcher.customerRepository
    return readRows(file, CUSTOMER_COLUMNS.size).filter { it[0].isNotBlank() && it[1].isNotBlank() }.onEach { c ->
        val old = repo.getCustomerByKode(c[0])
        repo.saveCustomer((old ?: CustomerModel(id = c[0], kode = c[0])).copy(
            nama = c[1], alamat = c[2].ifBlank { null }, telepon = c[3].ifBlank { null }, email = c[4].ifBlank { null }))
    }.size
}

internal fun importSupplierFile(file: File): Int {
    val repo = RepositoryHelper.switcher.supplierRepository
    // Existing suppliers are read once into a map keyed by code, so each row is matched against
    // the list as it stood before the import started.
    val existing = repo.getSupplierList().associateBy { it.kode }
    // As with customers, rows without a code or name are skipped, the count covers only saved
    // rows, and blank address or phone cells become null.
    return readRows(file, SUPPLIER_COLUMNS.size).filter { it[0].isNotBlank() && it[1].isNotBlank() }.onEach { c ->
        repo.saveSupplier((existing[c[0]] ?: SupplierModel(kode = c[0])).copy(
            nama = c[1], alamat = c[2].ifBlank { null }, telepon = c[3].ifBlank { null }))
    }.size
}

/** Asks for an .xlsx file with the desktop file dialog; null when cancelled. */
private fun pickExcelFile(title: String): File? {
    // Opens a FileDialog in LOAD mode with no owner frame; callers run this on Dispatchers.IO, so
    // the blocking wait happens on an IO thread and not on the caller's thread.
    val dialog = java.awt.FileDialog(null as java.awt.Frame?, title, java.awt.FileDialog.LOAD)
    dialog.setFilenameFilter { _, name -> name.endsWith(".xlsx", ignoreCase = true) }
    // Showing the modal dialog blocks until the user picks a file or cancels.
    dialog.isVisible = true
    // The chosen name is null on cancel; otherwise it is joined with the chosen directory.
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}

// ── Actions called from the screen ──

private suspend fun report(snackbar: SnackbarHostState, setToast: (ToastLevel) -> Unit, level: ToastLevel, msg: String) {
    // The level is set first because showSnackbar suspends until the message is dismissed, and the
    // host styles the message by the current level.
    setToast(level)
    snackbar.showSnackbar(msg)
}

/**
 * Any failure while creating the folder or writing the workbook becomes a Danger message instead
 * of being thrown to the caller.
 */
private suspend fun downloadTemplate(name: String, columns: List<String>, setToast: (ToastLevel) -> Unit, snackbar: SnackbarHostState) {
    try {
        val file = File(templateDir(), name)
        withContext(Dispatchers.IO) { writeTemplate(file, columns) }
        report(snackbar, setToast, ToastLevel.Success, "Template tersimpan: ${file.path}")
    } catch (e: Exception) {
        report(snackbar, setToast, ToastLevel.Danger, "Gagal membuat template: ${e.message}")
    }
}

/**
 * Each template has a fixed file name in templateDir(), so downloading it again replaces the
 * earlier copy.
 */
suspend fun downloadBarangTemplate(setToast: (ToastLevel) -> Unit, snackbar: SnackbarHostState) =
    downloadTemplate("template_barang.xlsx", BARANG_COLUMNS, setToast, snackbar)

suspend fun downloadCustomerTemplate(setToast: (ToastLevel) -> Unit, snackbar: SnackbarHostState) =
    downloadTemplate("template_customer.xlsx", CUSTOMER_COLUMNS, setToast, snackbar)

suspend fun downloadSupplierTemplate(setToast: (ToastLevel) -> Unit, snackbar: SnackbarHostState) =
    downloadTemplate("template_supplier.xlsx", SUPPLIER_COLUMNS, setToast, snackbar)

suspend fun importBarang(
    snackbar: SnackbarHostState,
    setParsing: (Boolean) -> Unit,
    setSummary: (ImportSummary?) -> Unit,
    setShowPreview: (Boolean) -> Unit,
    setToast: (ToastLevel) -> Unit,
) {
    // Cancelling returns before setParsing(true), so no state changes at all.
    val file = withContext(Dispatchers.IO) { pickExcelFile("Pilih file barang") } ?: return
    setParsing(true)
    // The summary is set before the preview flag, so the preview never opens without data; finally
    // clears the parsing flag on success and on failure alike.
    try {
        val summary = withContext(Dispatchers.IO) { parseBarangFile(file) }
        setSummary(summary)
        setShowPreview(true)
    } catch (e: Exception) {
        report(snackbar, setToast, ToastLevel.Danger, "Gagal membaca file: ${e.message}")
    } finally {
        setParsing(false)
    }
}

/**
 * Shared path for imports saved without a preview: it picks a file, runs import on Dispatchers.IO,
 * reports the count that import returns, and always clears the parsing flag.
 */
private suspend fun importDirect(
    title: String, what: String, import: (File) -> Int,
    snackbar: SnackbarHostState, setParsing: (Boolean) -> Unit, setToast: (ToastLevel) -> Unit,
) {
    val file = withContext(Dispatchers.IO) { pickExcelFile(title) } ?: return
    setParsing(true)
    try {
        val n = withContext(Dispatchers.IO) { import(file) }
        report(snackbar, setToast, ToastLevel.Success, "$n $what berhasil diimpor")
    } catch (e: Exception) {
        report(snackbar, setToast, ToastLevel.Danger, "Gagal import $what: ${e.message}")
    } finally {
        setParsing(false)
    }
}

suspend fun importCustomer(snackbar: SnackbarHostState, setParsing: (Boolean) -> Unit, setToast: (ToastLevel) -> Unit) =
    importDirect("Pilih file customer", "customer", ::importCustomerFile, snackbar, setParsing, setToast)

suspend fun importSupplier(snackbar: SnackbarHostState, setParsing: (Boolean) -> Unit, setToast: (ToastLevel) -> Unit) =
    importDirect("Pilih file supplier", "supplier", ::importSupplierFile, snackbar, setParsing, setToast)

suspend fun confirmImport(
    snackbar: SnackbarHostState,
    summary: ImportSummary,
    options: ImportOptions,
    setToast: (ToastLevel) -> Unit,
    setShowPreview: (Boolean) -> Unit,
    setSummary: (ImportSummary?) -> Unit,
) {
    try {
        // The preview is closed and the summary cleared only after a successful save; on failure
        // both stay, so the same summary can be confirmed again.
        val n = withContext(Dispatchers.IO) { saveBarangRows(summary, options) }
        setShowPreview(false)
        setSummary(null)
        report(snackbar, setToast, ToastLevel.Success, "$n barang berhasil diimpor")
    } catch (e: Exception) {
        report(snackbar, setToast, ToastLevel.Danger, "Gagal import barang: ${e.message}")
    }
}
