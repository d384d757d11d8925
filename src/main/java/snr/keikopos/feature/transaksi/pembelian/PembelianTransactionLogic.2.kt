package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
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
                    tglBG = header.tglBG ?: nowStr,
                    jatuhTempoBG = header.jatuhTempoBG ?: nowStr,
                    nominal = state.totalBayar,
                    BankBG = header.bankBG ?: "",
                    status = "BEREDAR",
                    arah = "KELUAR",
                    sumberTransaksi = "PEMBELIAN",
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
        deleteTempSnapshot(this)
        state = state.copy(
            searchQuery = "",
            scanInput = "",
            toastLevel = ToastLevel.Success,
            toastMessage = "Transaksi berhasil disimpan",
            showPrintDialog = true,
            lastSavedDetails = payload.details,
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
