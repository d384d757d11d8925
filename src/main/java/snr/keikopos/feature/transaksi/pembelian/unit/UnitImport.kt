package snr.keikopos.feature.transaksi.pembelian.unit

import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.File

/** One physical unit (e.g. a roll of cloth) of an imported purchase line. */
data class UnitImportItem(
    val barcode: String,
    val namaUnit: String = "",
    val qty: Double = 1.0,
    val harga: Double? = null,
)

/** A purchase line of one item with its physical units, read from the unit import template. */
data class UnitImportData(
    val noDo: String = "",
    val supplier: String = "",
    val keterangan: String = "",
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val harga: Double = 0.0,
    val diskon: Double = 0.0,
    val kodeProduksi: String = "",
    val units: List<UnitImportItem> = emptyList(),
)

private val HEADER_LABELS = listOf("No DO", "Supplier", "Keterangan", "Kode Barang", "Nama Barang", "Harga", "Diskon", "Kode Produksi")
private val UNIT_COLUMNS = listOf("Barcode", "Nama Unit", "Qty", "Harga")

/**
 * Reads the template written by [generateUnitTemplate]: label/value rows for the head, then a row
 * headed "Barcode" followed by one row per unit.
 */
fun parseUnitImportFile(path: String): UnitImportData {
    File(path).inputStream().use { input ->
        WorkbookFactory.create(input).use { wb ->
            val sheet = wb.getSheetAt(0)
            val fmt = DataFormatter()
            fun Row.text(i: Int) = fmt.formatCellValue(getCell(i)).trim()
            fun Row.num(i: Int): Double? {
                val cell = getCell(i) ?: return null
                return if (cell.cellType == CellType.NUMERIC) cell.numericCellValue
                else text(i).replace(".", "").replace(",", ".").toDoubleOrNull()
            }
            val head = mutableMapOf<String, Row>()
            val units = mutableListOf<UnitImportItem>()
            var inUnits = false
            for (r in sheet.firstRowNum..sheet.lastRowNum) {
                val row = sheet.getRow(r) ?: continue
                val first = row.text(0)
                if (!inUnits) {
                    if (first.equals("Barcode", ignoreCase = true)) inUnits = true
                    else if (first.isNotBlank()) head[first.lowercase()] = row
                    continue
                }
                if (first.isBlank()) continue
                units += UnitImportItem(first, row.text(1), row.num(2) ?: 1.0, row.num(3))
            }
            fun h(label: String) = head[label.lowercase()]?.text(1).orEmpty()
            fun hn(label: String) = head[label.lowercase()]?.num(1) ?: 0.0
            return UnitImportData(
                noDo = h("No DO"), supplier = h("Supplier"), keterangan = h("Keterangan"),
                kodeBarang = h("Kode Barang"), namaBarang = h("Nama Barang"), harga = hn("Harga"),
                diskon = hn("Diskon"), kodeProduksi = h("Kode Produksi"), units = units,
            )
        }
    }
}

/** Writes an empty unit import template to the user's home folder and returns its path. */
fun generateUnitTemplate(): String {
    val file = File(System.getProperty("user.home"), "template_import_unit.xlsx")
    XSSFWorkbook().use { wb ->
        val sheet = wb.createSheet("Unit")
        HEADER_LABELS.forEachIndexed { i, label -> sheet.createRow(i).createCell(0).setCellValue(label) }
        val unitHeader = sheet.createRow(HEADER_LABELS.size + 1)
        UNIT_COLUMNS.forEachIndexed { i, c -> unitHeader.createCell(i).setCellValue(c) }
        file.outputStream().use { wb.write(it) }
    }
    lastTemplatePath = file.absolutePath
    return file.absolutePath
}

private var lastTemplatePath: String? = null

/** Opens the folder of the last exported template in the desktop's file manager. */
fun shareTemplateFile() {
    val path = lastTemplatePath ?: return
    try {
        if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop().open(File(path).parentFile)
    } catch (e: Exception) {
        println("[UnitTemplate] Gagal membuka folder: ${e.message}")
    }
}
