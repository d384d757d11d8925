package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.v_BarangModel

// Resolves OCR-read invoice lines to stock items, first by barcode, then by supplier resolver, then by name.
internal suspend fun PembelianViewModel.resolveOcrItems(rawItems: List<OcrItemResult>): List<OcrItemResult> {
    // Returns early so empty input makes no database calls.
    if (rawItems.isEmpty()) return emptyList()
    val db = DatabaseHelper.database
    val varianDao = db.barangVarianDao()

    try {
        // ── 1. Resolve by barcode (tabel varian) ──────────────────────────────
        val barcodes = rawItems.mapNotNull { it.barcode }.distinct()
        val varianByBarcode = mutableMapOf<String, BarangVarianEntity>()
        for (bc in barcodes) {
            // A lookup that fails leaves only that barcode unresolved; the rest of the batch
            // continues.
            try {
                val v = varianDao.selectByBarcode(bc)
                if (v != null) varianByBarcode[bc] = v
            } catch (e: Exception) {}
        }

        // ── 2. Ambil semua kode barang dari varian + barcode langsung (barang utama) ──
        val kodeSet = varianByBarcode.values.map { it.kodeBarang }.distinct().toMutableSet()
        // Barang dengan barcode langsung di field barcode (bukan di tabel varian)
        kodeSet.addAll(barcodes.filter { it !in varianByBarcode.keys })

        val barangByKode = mutableMapOf<String, v_BarangModel>()
        for (kode in kodeSet) {
            try {
                val barang = barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi)
                if (barang != null) barangByKode[kode] = barang
            } catch (e: Exception) {}
        }

        // ── 3. Cari mapping tersimpan di tabel OcrResolver (per supplier, lalu umum) ──
        // Query per-item
        val supplierKode = state.beliHead.supplier ?: ""
        // Only barcodes that matched neither a varian nor a product code reach the OcrResolver
        // lookup, so a saved mapping never overrides a direct match.
        val unresolvedBarcodes = barcodes.filter { bc ->
            !varianByBarcode.containsKey(bc) && barangByKode[bc] == null
        }
        for (bc in unresolvedBarcodes) {
            try {
                val resolverDao = db.ocrResolverDao()
                // The mapping for the current supplier wins; the general mapping is only a
                // fallback. With no supplier, an empty code is passed.
                val resolved = resolverDao.selectByOcrAndSupplier(bc, supplierKode)
                    ?: resolverDao.selectByOcr(bc)
                if (resolved != null) {
                    val barang = barangRepository.getVBarangByKodeAndLokasi(resolved.kodeBarang, state.selectedLokasi)
                    if (barang != null) {
                        barangByKode[bc] = barang
                        println("[OcrResolve] OcrResolver match: '$bc' → ${resolved.kodeBarang} (supplier=$supplierKode)")
                    }
                }
            } catch (e: Exception) {}
        }

        // ── 4. Resolve by nama untuk item yang belum matched ──────────────────
        val namaKeywords = rawItems
            .filter { it.barcode == null || it.barcode !in varianByBarcode }   // skip yang sudah ada barcode
            .mapNotNull { item ->
                val cleanName = extractCleanNama(item.nama)
                if (cleanName.isNotBlank()) Pair(item, cleanName) else null
            }
        val barangByNama = mutableMapOf<String, v_BarangModel>()  // key = raw nama
        for ((item, keyword) in namaKeywords) {
            try {
                // The full product list is fetched again for every keyword.
                val allBarang = barangRepository.getVBarangList()
                // Takes the first product whose name contains the keyword, case-insensitively, so
                // a short keyword can match an unrelated product. The list order decides ties.
                val match = allBarang.firstOrNull { b ->
                    val bNama = b.nama?.lowercase() ?: ""
                    bNama.contains(keyword.lowercase())
                }
                if (match != null) {
                    barangByNama[item.nama] = match
                }
            } catch (e: Exception) {}
        }

        // ── 5. Enrich rawItems ──────────────────────────────────────────────────
        fun satuanOptionsOf(m: v_BarangModel): MutableList<String> =
            m.multiPrices?.mapNotNull { it.satuan }?.toMutableList() ?: mutableListOf()

        return rawItems.map { item ->
            val barang = item.barcode?.let { barcode ->
                val varian = varianByBarcode[barcode]
                // A barcode found in the varian table looks up its kodeBarang; otherwise the
                // barcode itself is the key, which covers both a barcode used directly as a
                // product code and an OcrResolver hit stored under the barcode.
                barangByKode[varian?.kodeBarang ?: barcode]
            }

            if (barang != null) {
                val satuanOptions = satuanOptionsOf(barang)
                // The base unit goes first among the options if the price list lacks it, so the
                // default selectedSatuan is always an option.
                barang.satuan?.let { s -> if (s !in satuanOptions) satuanOptions.add(0, s) }
                item.copy(
                    isMatched = true,
                    matchedBarangKode = barang.kode,
                    matchedBarangNama = barang.nama,
                    matchedVarianId = varianByBarcode[item.barcode]?.id,
                    matchedVarianLabel = varianByBarcode[item.barcode]?.let { v ->
                        buildString {
                            // The label is nilai1, then " / nilai2" when present; a varian with
                            // only nilai2 gives a label starting with " / ".
                            append(v.nilai1 ?: "")
                            if (v.nilai2 != null) append(" / ${v.nilai2}")
                        }
                    },
                    matchedSatuan = barang.satuan,
                    satuanOptions = satuanOptions,
                    selectedSatuan = barang.satuan,
                    matchedBkp = barang.bkp,
                    matchStatus = OcrMatchStatus.MATCHED
                )
            } else {
                // Name matches apply only when the barcode path found nothing. Items that share
                // the same raw name share one result, because the map is keyed by nama.
                val byNama = barangByNama[item.nama]
                if (byNama != null) {
                    val satuanOptions = satuanOptionsOf(byNama)
                    byNama.satuan?.let { s -> if (s !in satuanOptions) satuanOptions.add(0, s) }
                    item.copy(
                        isMatched = true,
                        matchedBarangKode = byNama.kode,
                        matchedBarangNama = byNama.nama,
                        matchedSatuan = byNama.satuan,
                        satuanOptions = satuanOptions,
                        selectedSatuan = byNama.satuan,
                        matchedBkp = byNama.bkp,
                        matchStatus = OcrMatchStatus.MATCHED
                    )
                } else {
                    // NOT_FOUND means a barcode was read but not resolved; NO_BARCODE means there
                    // was no barcode and the name did not match.
                    item.copy(
                        isMatched = false,
                        matchStatus = if (item.barcode != null) OcrMatchStatus.NOT_FOUND
                                      else OcrMatchStatus.NO_BARCODE
                    )
                }
            }
        }
    } catch (e: Exception) {
        println("[OcrResolve] Gagal resolve item: ${e.message}")
        e.printStackTrace()
        // On any unexpected failure the items come back unchanged, unmatched, instead of aborting
        // the import.
        return rawItems
    }
}
