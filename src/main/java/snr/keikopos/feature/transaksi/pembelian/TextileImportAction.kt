/*
 * Extension functions on PembelianViewModel import textile units from a file into a purchase cart.
 * A picker flag opens the file chooser, and the picked path is parsed on the view model's scope
 * into textileImportData, which a preview dialog then shows. applyUnitImport copies supplier, DO
 * number and production code into state, adds or merges one cart line, and keeps the unit rows in
 * memory keyed by cart index. Each step replaces state with a copy built on the previous one.
 * Template export runs separately and records the saved path until cleared.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.transaksi.pembelian.unit.generateUnitTemplate
import snr.keikopos.feature.transaksi.pembelian.unit.parseUnitImportFile
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils

/**
 * Mulai flow import manual (pick file dari UI).
 * Membuka file picker - hasil picker di-handle oleh onUnitFilePicked().
 */
internal fun PembelianViewModel.startUnitImport() {
    // Only raises the flag; onUnitFilePicked or closeUnitImportPicker lowers it again.
    state = state.copy(showUnitImportPicker = true)
}

/**
 * Tutup file picker tanpa memilih file.
 */
internal fun PembelianViewModel.closeUnitImportPicker() {
    state = state.copy(showUnitImportPicker = false)
}

/**
 * Callback saat file di-pick untuk import unit manual.
 * Parse file → tampilkan preview dialog.
 */
internal fun PembelianViewModel.onUnitFilePicked(filePath: String) {
    // The picker is hidden and isParsingUnit set before launching, so the UI shows parsing while
    // the coroutine runs; both branches below reset the flag.
    state = state.copy(showUnitImportPicker = false, isParsingUnit = true)
    scope.launch {
        try {
            val result = parseUnitImportFile(filePath)
            state = state.copy(isParsingUnit = false, textileImportData = result,
                showUnitImportPreview = true)
        } catch (e: Exception) {
            val errMsg = "[UnitImport] Error parsing file: ${e.message}"
            kotlin.io.println(errMsg)
            e.printStackTrace()
            // On any exception, parsing ends with a danger toast and textileImportData is left as
            // it was.
            state = state.copy(isParsingUnit = false, toastMessage = "Gagal parsing file textile: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }
}

/**
 * Tutup preview dialog import unit.
 */
internal fun PembelianViewModel.closeUnitImportPreview() {
    // With textileImportData cleared, a later applyUnitImport returns at its first line without
    // changes.
    state = state.copy(showUnitImportPreview = false, textileImportData = null)
}

/**
 * Apply import data: Isi supplier, No DO, kode produksi + tambah item ke cart.
 * Preview hanya untuk konfirmasi, TIDAK menyimpan unit ke DB di sini.
 */
@OptIn(ExperimentalTime::class)
internal fun PembelianViewModel.applyUnitImport() {
    // Returns early without touching state when there is no parsed data or no transaction number,
    // since noTrx goes into the detail id.
    val importData = state.textileImportData ?: return
    DateTimeUtils.getCurrentDateTimeString()
    val noTrx = state.beliHead.noTrx ?: return

    // 1. Isi beliHead: supplier
    if (importData.supplier.isNotBlank()) {
        // The match is a case-insensitive containment in either direction, and the first supplier
        // in list order wins; e.g. import "sinar" matches "Sinar Jaya". With no match the supplier
        // is left unchanged.
        val supplierMatch = state.listSupplier.find {
            it.nama?.lowercase()?.contains(importData.supplier.lowercase()) == true ||
            importData.supplier.lowercase().contains(it.nama?.lowercase() ?: "")
        }
        if (supplierMatch != null) {
            state = state.copy(beliHead = state.beliHead.copy(
                supplier = supplierMatch.kode,
                namaSupplier = supplierMatch.nama
            ))
        }
    }

    // 2. Isi No DO
    if (importData.noDo.isNotBlank()) {
        state = state.copy(inputNoDo = importData.noDo)
    }

    // 3. Isi No Produksi
    if (importData.kodeProduksi.isNotBlank()) {
        state = state.copy(inputKodeProduksi = importData.kodeProduksi)
    }

    // 4. Buat item cart dari import data
    val totalQty = importData.units.sumOf { it.qty }
    var hppPerUnit = importData.harga
    // runBlocking holds the calling thread for the lookup; any failure yields null, so hpp and bkp
    // fall back.
    val barang = try {
        runBlocking {
            DatabaseHelper.database.barangDao().selectByKode(importData.kodeBarang)
        }
    } catch (_: Exception) { null }
    // Price order: the import harga, else the product hpp when harga is zero or negative, else 0.
    if (hppPerUnit <= 0 && barang != null) {
        hppPerUnit = barang.hpp ?: 0.0
    }

    // Example: session id "S1", noTrx "B001" and two cart items give id "S1B001-3"; hpp 10000, qty
    // 5 and diskon 2000 give subTotal 48000.
    val detail = BeliDetailModel(
        id = "${sessionManager.id ?: ""}$noTrx-${state.cartItems.size + 1}",
        noTrx = noTrx,
        idx = state.cartItems.size + 1,
        kodeBarang = importData.kodeBarang,
        namaBarang = importData.namaBarang.ifBlank { importData.kodeBarang },
        hpp = hppPerUnit,
        qty = totalQty,
        satuan = "",
        subTotal = hppPerUnit * totalQty - importData.diskon,
        subDiscount = importData.diskon,
        keterangan = "",
        konversi = 1.0,
        lokasi = state.selectedLokasi,
        bkp = barang?.bkp ?: 1
    )

    // Tambah item ke cart (atau merge kalau sudah ada)
    val currentCart = state.cartItems.toMutableList()
    // Lines merge by kodeBarang and keep the existing hpp and discount, ignoring the imported
    // ones; e.g. 3 at 10000 plus 5 becomes 8, subTotal 80000.
    val existingIndex = currentCart.indexOfFirst { it.kodeBarang == detail.kodeBarang }
    if (existingIndex >= 0) {
        val existing = currentCart[existingIndex]
        val newQty = (existing.qty ?: 0.0) + (detail.qty ?: 0.0)
        currentCart[existingIndex] = existing.copy(
            qty = newQty,
            subTotal = (existing.hpp ?: 0.0) * newQty - (existing.subDiscount ?: 0.0)
        )
    } else {
        currentCart.add(detail)
    }

    state = state.copy(
        cartItems = currentCart,
        selectedBarang = runBlocking {
            // This second lookup is outside any try, so a DAO exception here propagates to the
            // caller.
            DatabaseHelper.database.barangDao().selectByKode(importData.kodeBarang)
        }?.toModel(),
        showUnitImportPreview = false,
        textileImportData = null
    )

    // 5. Simpan unit preview ke textileUnits dan cartUnits.
    //    TIDAK disimpan ke database di sini.
    val epochNow = Clock.System.now().toEpochMilliseconds()
    val dateNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    // Units with blank barcodes are dropped, and idx counts after filtering; epochNow and idx keep
    // ids distinct across repeated imports of the same barcode.
    val previewUnits = importData.units.filter { it.barcode.isNotBlank() }.mapIndexed { idx, unit ->
        val previewId = "BU-${importData.kodeBarang}-${unit.barcode}-${epochNow}-${idx}"
        // A unit's own harga wins, else the header harga, not the DAO fallback above.
        val hpp = unit.harga ?: importData.harga
        BarangUnitEntity(
            id = previewId,
            kodeBarang = importData.kodeBarang,
            barcode = unit.barcode,
            nama = unit.namaUnit.ifBlank { importData.namaBarang },
            stok = unit.qty,
            hpp = hpp,
            lokasi = state.selectedLokasi,
            status = "TERSEDIA",
            kodeProduksi = importData.kodeProduksi.ifBlank { null },
            createdAt = dateNow,
            updatedAtMs = epochNow
        )
    }

    // Map previewUnits ke cartItem index terakhir (yang baru ditambahkan)
    val cartIndexToUnits = state.cartUnits + (currentCart.lastIndex to previewUnits)
    // Keyed by currentCart.lastIndex; map addition replaces any list already stored under that
    // index.
    state = state.copy(
        textileUnits = state.textileUnits + previewUnits,
        cartUnits = cartIndexToUnits
    )
    // The count uses importData.units.size, which includes units with blank barcodes.
    state = state.copy(
        toastMessage = "Unit import berhasil! ${importData.units.size} unit ditambahkan ke cart.",
        toastLevel = ToastLevel.Info
    )
}

/**
 * Generate & export template import unit.
 */
internal fun PembelianViewModel.exportUnitTemplate() {
    // UnsupportedOperationException is caught first and shown as a warning; any other exception is
    // shown as a danger toast.
    scope.launch {
        try {
            val filePath = generateUnitTemplate()
            state = state.copy(
                toastMessage = "Template disimpan ke: $filePath",
                toastLevel = ToastLevel.Info,
                templateExportedPath = filePath
            )
        } catch (e: UnsupportedOperationException) {
            state = state.copy(
                toastMessage = "Export template hanya tersedia di Desktop",
                toastLevel = ToastLevel.Warning
            )
        } catch (e: Exception) {
            kotlin.io.println("[UnitExport] Error: ${e.message}")
            state = state.copy(
                toastMessage = "Gagal export template: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}

/**
 * Reset path template yang sudah di-export.
 */
internal fun PembelianViewModel.clearTemplateExportedPath() {
    // Clears the path that exportUnitTemplate stored on success.
    state = state.copy(templateExportedPath = null)
}
