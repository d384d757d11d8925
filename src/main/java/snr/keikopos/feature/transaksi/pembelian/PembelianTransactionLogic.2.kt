package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/** Simpan transaksi + clear temp */
internal suspend fun PembelianViewModel.saveTransactionBody(
    header: BeliHeadModel,
    payload: PembelianPayload,
    nowStr: String,
    trxId: String,
    muEmail: String,
) {
    try {
        // Only this call's failure reaches the outer catch and shows the error toast; every side
        // step below catches its own errors, so a failed resolver, giro or down-payment write
        // never undoes or hides a saved transaction.
        beliRepository.saveTransaction(
            header,
            payload.details,
            payload.barangUpdates,
            payload.barangMultiPriceUpdates,
        )

        // Harga per tipe customer yang diubah selama pembelian
        try {
            val hcDao = snr.keikopos.db.DatabaseHelper.database.barangHargaCustomerDao()
            state.pendingBarangHargaCustomerUpdates.forEach { hcDao.upsert(it) }
        } catch (e: Exception) {
            println("[saveTransaction] Harga customer gagal disimpan: ${e.message}")
        }

        // Simpan OCR Resolver
        // Ketika user mapping AI ke item berbeda, simpan agar scan berikutnya langsung match
        // SELALU: kalau OCR kode != DB kode → simpan mapping
        // JANGAN: kalau mapping sudah ada dan sama
        try {
            val resolverDao = snr.keikopos.db.DatabaseHelper.database.ocrResolverDao()
            // A purchase without a supplier stores its mappings under an empty supplier code.
            val supplierKode = header.supplier ?: ""
            val now = System.currentTimeMillis()
            for (detail in payload.details) {
                // A detail without idx falls back to cart index 0, so it is matched against the
                // first cart row's OCR code.
                val itemIdx = detail.idx ?: 0
                val dbKodeBarang = detail.kodeBarang ?: continue
                // Cari OCR kode dari ocrKodeByCartIndex
                val ocrKode = state.ocrKodeByCartIndex[itemIdx] ?: continue
                // Sama → skip (sudah match)
                if (ocrKode == dbKodeBarang) continue
                // OCR kode != DB kode → mapping berbeda oleh user → simpan
                val existing = resolverDao.selectByOcrAndSupplier(ocrKode, supplierKode)
                // An existing mapping with the same item is left untouched, so updatedAt only
                // changes when the chosen item differs.
                if (existing == null) {
                    resolverDao.upsert(snr.keikopos.db.entities.OcrResolverEntity(
                        id = "OR-$ocrKode-$supplierKode",
                        ocrKode = ocrKode,
                        kodeBarang = dbKodeBarang,
                        supplier = supplierKode,
                        updatedAt = now,
                    ))
                } else if (existing.kodeBarang != dbKodeBarang) {
                    // Update mapping kalau user pilih item berbeda dari sebelumnya
                    resolverDao.upsert(existing.copy(
                        kodeBarang = dbKodeBarang,
                        updatedAt = now,
                    ))
                }
            }
        } catch (e: Exception) {
            println("[saveTransaction] OcrResolver save failed: ${e.message}")
        }

        // Simpan BG (Bilyet Giro) ke Room
        if (header.metodeBayar == "bg" && header.noBG != null) {
            try {
                val bgDao = snr.keikopos.db.DatabaseHelper.database.bilyetGiroDao()
                // Each save creates a new giro record with a random id, so saving again adds a
                // second giro rather than replacing one.
                val bgId = java.util.UUID.randomUUID().toString()
                bgDao.upsert(snr.keikopos.db.entities.BilyetGiroEntity(
                    id = bgId,
                    noBG = header.noBG!!,
                    tanggal = header.tglBG ?: nowStr,
                    jatuhTempo = header.jatuhTempoBG ?: nowStr,
                    nilai = state.totalBayar,
                    bank = header.bankBG ?: "",
                    status = "BEREDAR",
                    tipe = "KELUAR",
                    sumber = "PEMBELIAN",
                    transaksiId = trxId,
                    createdBy = muEmail,
                    updatedAt = System.currentTimeMillis(),
                ))
            } catch (e: Exception) {
                println("Error creating BilyetGiro: ${e.message}")
            }
        }

        // Link uang muka yang dipilih
        if (state.selectedUangMukaIds.isNotEmpty()) {
            try {
                val umDao = snr.keikopos.db.DatabaseHelper.database.uangMukaSupplierDao()
                var sisaUang = state.sisa
                for (umId in state.selectedUangMukaIds) {
                    // Down payments are consumed in selection order until the purchase remainder
                    // is covered, e.g. remainder 150 with advances of 100 and 80 uses 100 then 50,
                    // leaving 30 on the second.
                    if (sisaUang <= 0) break
                    val um = umDao.selectById(umId) ?: continue
                    val pakaiDari = minOf(um.sisa, sisaUang)
                    // The last flag marks the advance fully used once its remaining balance
                    // reaches zero.
                    umDao.updatePenggunaan(umId, um.sudahDigunakan + pakaiDari, um.sisa - pakaiDari, trxId, um.sisa - pakaiDari <= 0, System.currentTimeMillis())
                    sisaUang -= pakaiDari
                }
            } catch (e: Exception) { println("Error linking UangMuka: ${e.message}") }
        }

        // Sync and refresh run in the scope without being awaited, so the success toast can appear
        // before they finish.
        scope.launch { pembelianPayloadSync(payload, this@saveTransactionBody) }
        scope.launch { pembelianStateRefresh(this@saveTransactionBody) }
        // Buka laci kas bila dikonfigurasi; kegagalan diabaikan
        try { PeripheralManager.openCashDrawerIfConfigured(header.tunai ?: 0.0, sessionManager) } catch (_: Exception) {}
        deleteTempSnapshot()
        state = state.copy(
            searchTerm = "",
            inputKodeBrg = "",
            toastLevel = ToastLevel.Success,
            toastMessage = "Transaksi berhasil disimpan",
            showBarcodeAfterSave = true,
            lastSavedItems = payload.details,
        )
        toggleView()
    } catch (e: Exception) {
        state = state.copy(toastLevel = ToastLevel.Danger, toastMessage = "Error: ${e.message}")
    } finally {
        // Runs on success and on failure, so the save flag is always cleared and saving can be
        // retried.
        state = state.copy(isSaving = false)
    }
}

/** What one save writes: head, lines, and the item / multi-price updates chosen during entry. */
data class PembelianPayload(
    val header: BeliHeadModel,
    val details: List<BeliDetailModel>,
    val barangUpdates: List<BarangModel>? = null,
    val barangMultiPriceUpdates: List<BarangMultiPriceModel>? = null,
)

/** After a save: tells the sync service what waits to be sent. */
internal suspend fun pembelianPayloadSync(payload: PembelianPayload, viewModel: PembelianViewModel) {
    if (payload.details.isNotEmpty()) uploadUnsyncedImmediately(viewModel)
}

/** After a save: clears the pending price updates and reloads suppliers, locations and down payments. */
internal fun pembelianStateRefresh(viewModel: PembelianViewModel) {
    viewModel.state = viewModel.state.copy(
        pendingBarangUpdates = emptyList(),
        pendingBarangMultiPriceUpdates = emptyList(),
        pendingBarangHargaCustomerUpdates = emptyList(),
        selectedUangMukaIds = emptySet(),
    )
    viewModel.refreshSources()
}

/**
 * Shares the acquisition cost (freight etc.) over the lines by their value: returns, per line
 * index, the part of [biayaPerolehanTotal] it carries. Lines of zero value share equally.
 */
internal fun hitungAlokasiBiayaPerolehan(items: List<Pair<Int, Double>>, biayaPerolehanTotal: Double): Map<Int, Double> {
    if (items.isEmpty() || biayaPerolehanTotal == 0.0) return items.associate { it.first to 0.0 }
    val totalNilai = items.sumOf { it.second }
    return items.associate { (idx, nilai) ->
        idx to if (totalNilai > 0) biayaPerolehanTotal * nilai / totalNilai else biayaPerolehanTotal / items.size
    }
}

/** HPP per base unit including the line's share [alokasi] of the acquisition cost. */
internal fun hitungHppDenganBiayaPerolehan(hpp: Double, alokasi: Double, qty: Double): Double =
    if (qty > 0) hpp + alokasi / qty else hpp
