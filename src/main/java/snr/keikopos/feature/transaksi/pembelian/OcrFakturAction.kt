/*
 * Turns invoice lines read by OCR from a photo, or parsed from an Excel file, into purchase cart
 * rows for the purchase view model. A capture or file pick produces raw lines. resolveOcrItems
 * matches them to stock items by barcode, saved resolver mapping or name. The result goes into
 * state.ocrItems, and applyOcrItems turns the selected lines into cart rows. The preview handlers
 * edit single lines in state.ocrItems, and the find and add handlers rely on ocrFindIndex being
 * set first. Every handler replaces the whole immutable state with a copy instead of mutating it.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.v_BarangModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.DateTimeUtils
import kotlinx.coroutines.runBlocking
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import kotlin.io.encoding.Base64
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrException
import snr.keikopos.services.BaseUrl
import snr.keikopos.feature.transaksi.pembelian.ocr.parseExcelFile

// Resolves OCR-read invoice lines to stock items, first by barcode, then by supplier resolver, then by name.
internal suspend fun PembelianViewModel.resolveOcrItems(rawItems: List<OcrItemResult>): List<OcrItemResult> {
    // Empty input returns at once, before the database is touched.
    if (rawItems.isEmpty()) return emptyList()
    val db = DatabaseHelper.database
    val varianDao = db.barangVarianDao()

    // Each single lookup below has its own try/catch, so one failing query only leaves that key
    // unresolved. The outer catch only catches failures outside those blocks, such as
    // satuanOptionsOf in step 5, and then returns the raw items with their original statuses.
    try {
        // ── 1. Resolve by barcode (tabel varian) ──────────────────────────────
        val barcodes = rawItems.mapNotNull { it.barcode }.distinct()
        // Keyed by the barcode as read by OCR, so each distinct barcode is queried only once even
        // if several lines share it.
        val varianByBarcode = mutableMapOf<String, BarangVarianEntity>()
        for (bc in barcodes) {
            try {
                val v = varianDao.selectByBarcode(bc)
                if (v != null) varianByBarcode[bc] = v
            } catch (e: Exception) {}
        }

        // ── 2. Ambil semua kode barang dari varian + barcode langsung (barang utama) ──
        val kodeSet = varianByBarcode.values.map { it.kodeBarang }.distinct().toMutableSet()
        // Barang dengan barcode langsung di field barcode (bukan di tabel varian)
        kodeSet.addAll(barcodes.filter { it !in varianByBarcode.keys })

        // Keyed by barang kode for variant hits, but by the raw barcode both for barcodes tried as
        // a kode directly and for resolver hits in step 3. Step 5 relies on this by looking up
        // varian?.kodeBarang ?: barcode.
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
        // Only barcodes that neither matched a variant nor worked as a barang kode go on to the
        // resolver table.
        val unresolvedBarcodes = barcodes.filter { bc ->
            !varianByBarcode.containsKey(bc) && barangByKode[bc] == null
        }
        // The supplier-specific mapping wins, with the general mapping as fallback. A hit is
        // stored under the OCR barcode, so step 5 finds it without knowing the mapped kode.
        for (bc in unresolvedBarcodes) {
            try {
                val resolverDao = db.ocrResolverDao()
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
                // Lines whose cleaned name is blank are dropped here, so they can only match by
                // barcode.
                if (cleanName.isNotBlank()) Pair(item, cleanName) else null
            }
        // Keyed by the raw OCR name, so lines with the same raw name share one match. This also
        // covers lines already matched by kode, but step 5 uses a barcode match before a name
        // match.
        val barangByNama = mutableMapOf<String, v_BarangModel>()  // key = raw nama
        // The full barang list is fetched again for each keyword, and the first item whose
        // lowercase name contains the lowercase keyword wins. For example, keyword "gula" matches
        // "Gula Pasir" if that item comes first in the list.
        for ((item, keyword) in namaKeywords) {
            try {
                val allBarang = barangRepository.getVBarangList()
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
            barangRepository.getMultiPriceByBarang(m.kode).mapNotNull { it.satuan }.toMutableList()

        // Order of choice per line is barcode/variant/resolver match, then name match, else
        // unmatched. Output order and size are the same as the input.
        return rawItems.map { item ->
            val barang = item.barcode?.let { barcode ->
                val varian = varianByBarcode[barcode]
                barangByKode[varian?.kodeBarang ?: barcode]
            }

            if (barang != null) {
                // Unit options come from the item's multi-price units, with the base unit put
                // first when it is missing. For example, [BOX, PAK] with base PCS becomes [PCS,
                // BOX, PAK].
                val satuanOptions = satuanOptionsOf(barang)
                barang.satuan?.let { s -> if (s !in satuanOptions) satuanOptions.add(0, s) }
                item.copy(
                    matched = true,
                    barangKode = barang.kode,
                    barangNama = barang.nama,
                    varianId = varianByBarcode[item.barcode]?.id,
                    varianLabel = varianByBarcode[item.barcode]?.let { v ->
                        buildString {
                            // The variant label is nilai1, plus " / nilai2" when nilai2 is set.
                            // For example, nilai1 "Merah" and nilai2 "XL" give "Merah / XL".
                            append(v.nilai1 ?: "")
                            if (v.nilai2 != null) append(" / ${v.nilai2}")
                        }
                    },
                    satuan = barang.satuan,
                    satuanOptions = satuanOptions,
                    selectedSatuan = barang.satuan,
                    bkp = barang.bkp,
                    status = OcrMatchStatus.MATCHED
                )
            } else {
                // A name match fills the same fields as a barcode match, except the variant id and
                // label.
                val byNama = barangByNama[item.nama]
                if (byNama != null) {
                    val satuanOptions = satuanOptionsOf(byNama)
                    byNama.satuan?.let { s -> if (s !in satuanOptions) satuanOptions.add(0, s) }
                    item.copy(
                        matched = true,
                        barangKode = byNama.kode,
                        barangNama = byNama.nama,
                        satuan = byNama.satuan,
                        satuanOptions = satuanOptions,
                        selectedSatuan = byNama.satuan,
                        bkp = byNama.bkp,
                        status = OcrMatchStatus.MATCHED
                    )
                } else {
                    // Unmatched lines are split by status: NOT_FOUND means a barcode was read but
                    // found nothing, NO_BARCODE means OCR read no barcode.
                    item.copy(
                        matched = false,
                        status = if (item.barcode != null) OcrMatchStatus.NOT_FOUND
                                      else OcrMatchStatus.NO_BARCODE
                    )
                }
            }
        }
    } catch (e: Exception) {
        println("[OcrResolve] Gagal resolve item: ${e.message}")
        e.printStackTrace()
        return rawItems
    }
}

// Top-level helpers for the purchase screen: applying the OCR-read invoice items to
// the purchase cart and toggling the selection state of a single OCR item.

fun PembelianViewModel.applyOcrItems() {
    // Only the lines the user left selected in the preview are added. With none selected the cart
    // and the preview stay unchanged.
    val selectedItems = state.ocrItems.filter { it.selected }
    if (selectedItems.isEmpty()) return

    val now = DateTimeUtils.getCurrentDateTimeString()

    // New rows are numbered after the current cart. With 3 rows in the cart and 2 selected lines,
    // the new idx values are 4 and 5.
    val baseIdx = state.cartItems.size + 1
    val newItems = selectedItems.mapIndexed { i, ocr ->
        val konversi = ocr.konversi
        // A line counts as matched only when it has both the flag and a barangKode.
        val matched = ocr.matched && ocr.barangKode != null
        // Display name: for variant matches include variant label so it shows in cart
        val namaDisplay = if (matched) {
            if (ocr.varianLabel != null) "${ocr.barangNama} (${ocr.varianLabel})" else ocr.barangNama
        } else ocr.nama

        // ── kodeBarang for cart deduplication ─────────────────────────────────
        // Priority: barangKode (DB) > barcode (OCR-read) > generated fallback.
        val kodeDisplay: String = ocr.barangKode
            ?: ocr.barcode
            ?: "OCR-" + java.util.UUID.randomUUID().toString().replace("-", "").take(13)

        // The first argument joins the session id and the note number, with nulls read as empty
        // strings.
        BeliDetailModel(
            (sessionManager.id ?: "") + (state.beliHead.noTrx ?: ""),
            idx           = baseIdx + i,
            noTrx         = state.beliHead.noTrx,
            tanggal       = now,
            kodeBarang    = kodeDisplay,
            namaBarang    = namaDisplay,
            hpp           = ocr.hargaSatuan / konversi,     // store per-individual price
            qty           = ocr.qty * konversi,             // store qty in individual units
            satuan        = ocr.satuan,
            subTotal      = (ocr.hargaSatuan * ocr.qty) - ocr.discount,
            subDiscount   = ocr.discount,
            bkp           = ocr.bkp,
            satuan2       = ocr.selectedSatuan,               // selected unit from OCR
            konversi      = konversi,                         // conversion factor
            lokasi        = state.selectedLokasi,             // inherit location from header
            varianId      = ocr.varianId,                     // matched variant ID if resolved
        )
    }

    // ── OCR kodeBarang → CART index mapping ───────────────────────────────────
    // Build map from CART idx (BeliDetailModel.idx) → OCR purchase barcode.
    val updatedOcrKodeMap = state.ocrKodeByCartIndex.toMutableMap()
    // newItems and selectedItems share indexes, so selectedItems[i] is the source of newItems[i].
    // An entry is written for every new idx, including rows that are merged below instead of
    // added.
    newItems.forEachIndexed { i, item ->
        val ocr = selectedItems[i]   // 1-to-1: newItems[i] is built from selectedItems[i]
        val key = item.idx ?: 0
        val value = ocr.barcode ?: ocr.barangKode ?: item.kodeBarang ?: ""
        updatedOcrKodeMap[key] = value
    }

    // ── DEDUP MERGE ────────────────────────────────────────────────────────────
    // If a cart item with the same kodeBarang + satuan2 + varianId already exists,
    // ADD the new qty to it instead of creating a duplicate row.
    val mergedCart = state.cartItems.toMutableList()
    // The merge target list grows as rows are added, so two new lines with the same key also merge
    // with each other, not just with older cart rows.
    newItems.forEach { newItem ->
        val existingIdx = mergedCart.indexOfFirst { existing ->
            existing.kodeBarang == newItem.kodeBarang
                && existing.satuan2   == newItem.satuan2
                && existing.varianId  == newItem.varianId
        }
        // A match needs kodeBarang, satuan2 and varianId all equal, so the same item in another
        // unit or variant stays a separate row.
        if (existingIdx != -1) {
            // Merge: accumulate qty on existing item
            val existing   = mergedCart[existingIdx]
            val mergedQty  = (existing.qty ?: 0.0) + (newItem.qty ?: 0.0)
            // The merged subtotal is recomputed from the existing row's hpp and discount, and the
            // new row's discount is not added. For example, 24 + 12 units at hpp 2000 with no
            // discount gives qty 36 and subTotal 72000.
            val mergedSub  = (existing.hpp ?: 0.0) * mergedQty - (existing.subDiscount ?: 0.0)
            mergedCart[existingIdx] = existing.copy(qty = mergedQty, subTotal = mergedSub)
        } else {
            mergedCart.add(newItem)
        }
    }

    // Track kodeBarang of new items that come from an OCR result but were not
    // matched to a known product.
    val destination = newItems.filter { item ->
        val matchingOcr = selectedItems.find { ocr ->
            val ocrKode = ocr.barangKode ?: ocr.barcode
            ocrKode == item.kodeBarang ||
                (ocrKode == null && item.kodeBarang?.startsWith("OCR-") == true)
        }
        matchingOcr != null && selectedItems.none { ocr ->
            ocr.matched && ocr.barangKode != null && ocr.barangKode == item.kodeBarang
        }
    }
    // The unmatched kodes are merged into the set kept from earlier imports, not put in its place.
    val newUnmatchedKeys = state.ocrUnmatchedKodes +
        destination.mapNotNull { item -> item.kodeBarang }.toSet()
    // The cart is updated and the preview is cleared and closed in one state copy, before the
    // background unit creation starts.
    state = state.copy(
        cartItems          = mergedCart,
        ocrItems           = emptyList(),
        showOcrPreview     = false,
        ocrUnmatchedKodes  = newUnmatchedKeys,
        ocrKodeByCartIndex = updatedOcrKodeMap,
    )

    // ── BARANG_UNIT AUTO-CREATION ─────────────────────────────────────────────
    // Auto-create barang_unit for each matched OCR item with a barcode.
    // Wrapped in try-catch so barang_unit failure does NOT block purchase creation.
    scope.launch {
        // This runs after the cart is already in state, so a failure here leaves the purchase as
        // built. state.selectedLokasi is read when the coroutine runs.
        try {
            val unitDao = DatabaseHelper.database.barangUnitDao()
            val nowMillis = Clock.System.now().toEpochMilliseconds()
            // A unit is made only for matched lines with a non-blank barcode that has no unit row
            // yet. Its stok and hpp are the line's qty and hargaSatuan as read, without the
            // konversi scaling used for the cart.
            selectedItems.forEach { ocr ->
                if (ocr.matched && ocr.barangKode != null) {
                    // Determine barcode to use
                    val barcode = ocr.barcode
                    if (!barcode.isNullOrBlank()) {
                        // Check if barang_unit already exists for this barcode
                        val existing = unitDao.selectByBarcode(barcode)
                        if (existing == null) {
                            val unit = snr.keikopos.db.entities.BarangUnitEntity(
                                id = "BU-${ocr.barangKode}-${ocr.barcode}-${nowMillis}",
                                kodeBarang = ocr.barangKode,
                                barcode = ocr.barcode,
                                nama = ocr.nama,
                                stok = ocr.qty,
                                hpp = ocr.hargaSatuan,
                                lokasi = state.selectedLokasi,
                                status = "TERSEDIA",
                                createdAt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()),
                                updatedAtMs = nowMillis
                            )
                            unitDao.upsert(unit)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Log but do NOT block — purchase creation continues
            println("[applyOcrItems] BarangUnit creation failed: ${e.message}")
        }
    }
}

fun PembelianViewModel.toggleOcrItem(index: Int) {
    // Out-of-range indexes are ignored, so a stale click after the list changes has no effect.
    if (index !in state.ocrItems.indices) return
    state = state.copy(
        ocrItems = state.ocrItems.toMutableList().also {
            it[index] = it[index].copy(selected = !it[index].selected)
        }
    )
}

    // ══════════════════════════════════════════════════════════════════════════
    // OCR FAKTUR HANDLERS
    // ══════════════════════════════════════════════════════════════════════════
fun PembelianViewModel.onOcrItemSatuanChange(index: Int, satuan: String) {
    // Picking a unit looks up its conversion factor but leaves hargaSatuan as it is. applyOcrItems
    // later uses konversi to scale qty and hpp.
    if (index !in state.ocrItems.indices) return

    val item = state.ocrItems[index]
    val barangKode = item.barangKode
    // Cari barang di DB untuk mendapatkan konversi satuan yang benar
    val barangModel = if (barangKode != null) {
        // runBlocking holds the calling thread until the barang lookup returns. A failed lookup
        // yields null and therefore konversi 1.0.
        runBlocking {
            try {
                barangRepository.getVBarangByKodeAndLokasi(
                    barangKode, state.selectedLokasi
                )
            } catch (_: Exception) { null }
        }
    } else null

    // Cari qty konversi dari multiPrices
    val multiPrice = barangModel?.let { b -> barangRepository.getMultiPriceByBarang(b.kode) }?.firstOrNull { it.satuan == satuan }
    // A unit with no multi-price row, such as the base unit, gets konversi 1.0.
    val konversi = multiPrice?.qty ?: 1.0

    // Update matchedSatuan dan konversi
    val ocrList = state.ocrItems.toMutableList()
    ocrList[index] = item.copy(
        selectedSatuan  = satuan,
        konversi = konversi,
    )
    state = state.copy(
        ocrItems = ocrList
    )
}

/**
 * Both find and add record the line's index in ocrFindIndex, because onOcrBarangSelected and
 * onOcrBarangAdded later write into the line at that index. The search starts from the cleaned
 * name.
 */
fun PembelianViewModel.onOcrItemFindBarang(index: Int) {
    val item = state.ocrItems.getOrNull(index) ?: return
    val cleanNama = extractCleanNama(item.nama)
    state = state.copy(
        showFindBarangModal       = true,
        ocrFindIndex      = index,
        ocrSearchTerm       = cleanNama,
    )
}

fun PembelianViewModel.onOcrItemAddBarang(index: Int) {
    val item = state.ocrItems.getOrNull(index) ?: return
    val cleanNama = extractCleanNama(item.nama)
    state = state.copy(
        showOcrAddBarang          = true,
        ocrFindIndex        = index,
        ocrSearchTerm         = cleanNama,
    )
}

// User pilih barang dari hasil pencarian (barang sudah ada)
fun PembelianViewModel.onOcrBarangSelected(barang: v_BarangModel) {
    // ocrFindIndex is -1 when no search is open, so this range check ends the call.
    val idx = state.ocrFindIndex
    if (idx !in state.ocrItems.indices) return

    // Validasi BARANG_JADI — tidak bisa dibeli
    if (barang.tipeProduk == "BARANG_JADI") {
        state = state.copy(
            toastMessage = "Barang jadi (${barang.kode}) tidak bisa dibeli di Pembelian",
            toastLevel   = ToastLevel.Danger,
        )
        return
    }

    val ocrItemList = state.ocrItems.toMutableList()
    val original = ocrItemList[idx]

    // Bangun satuanOptions dari multiPrices + satuan base
    val satuanOptions = barangRepository.getMultiPriceByBarang(barang.kode)
        .mapNotNull { it.satuan }
        .toMutableList()
    val baseSatuan = barang.satuan
    if (baseSatuan != null && baseSatuan !in satuanOptions) {
        satuanOptions.add(0, baseSatuan)
    }

    // The line becomes matched and selected so that applyOcrItems will include it. copy keeps the
    // line's existing varianId and varianLabel.
    ocrItemList[idx] = original.copy(
        matched        = true,
        barangKode       = barang.kode,
        barangNama       = barang.nama,
        satuan           = barang.satuan,
        satuanOptions    = satuanOptions,
        selectedSatuan   = barang.satuan,
        bkp   = barang.bkp,
        selected       = true,
        status           = OcrMatchStatus.MATCHED,
    )

    // Closing the modal and resetting ocrFindIndex to -1 keeps a later selection from landing on
    // this line again.
    state = state.copy(
        ocrItems         = ocrItemList,
        showFindBarangModal        = false,
        ocrFindIndex       = -1,
        ocrSearchTerm        = "",
    )
}
// Barang baru berhasil ditambah
fun PembelianViewModel.onOcrBarangAdded(barang: v_BarangModel) {
    // Same update as onOcrBarangSelected, but for a newly created product, and without the
    // tipeProduk check. It closes the add dialog instead of the search modal.
    val idx = state.ocrFindIndex
    val ocrItemList = state.ocrItems.toMutableList()
    if (idx !in ocrItemList.indices) return

    val original = ocrItemList[idx]

    val satuanOptions = barangRepository.getMultiPriceByBarang(barang.kode)
        .mapNotNull { it.satuan }
        .toMutableList()
    val baseSatuan = barang.satuan
    if (baseSatuan != null && baseSatuan !in satuanOptions) {
        satuanOptions.add(0, baseSatuan)
    }

    ocrItemList[idx] = original.copy(
        matched        = true,
        barangKode       = barang.kode,
        barangNama       = barang.nama,
        satuan           = barang.satuan,
        satuanOptions    = satuanOptions,
        selectedSatuan   = barang.satuan,
        bkp   = barang.bkp,
        selected       = true,
        status           = OcrMatchStatus.MATCHED,
    )

    state = state.copy(
        ocrItems         = ocrItemList,
        showOcrAddBarang         = false,
        ocrFindIndex       = -1,
        ocrSearchTerm        = "",
    )
}
/**
 * Pulls the product words out of a raw invoice line for name search. For example, "[X] 12.5 KG
 * Gula Pasir" loses the bracket part, and the last token holding a digit or dot is "12.5", so the
 * result is "KG Gula Pasir".
 */
internal fun extractCleanNama(rawNama: String): String {
    val s = rawNama.trim()
    // Buang teks dalam kurung (…) atau [ … ]
    val stripped = s.replace(Regex("[\\(\\[].*?[\\)\\]]"), "").trim()
    // Split by whitespace, pilih token terakhir yang mengandung digit/dot, lalu ambil semua token setelahnya sebagai nama
    val tokens = stripped.split("\\s+".toRegex()).filter { it.isNotBlank() }
    // A dot alone counts as a code mark, so in "St. Kopi" the last code token is "St." and the
    // result is "Kopi".
    val lastCodeIndex = tokens.indexOfLast { it.contains("[\\d.]".toRegex()) }
    // When the last code token is also the last word, as in "Kopi 250g", nothing follows it, so
    // the whole stripped text is kept.
    val namaPart = if (lastCodeIndex >= 0 && lastCodeIndex < tokens.size - 1) {
        tokens.drop(lastCodeIndex + 1).joinToString(" ")
    } else stripped
    // A blank input gives a blank result, which resolveOcrItems then skips for name matching.
    return if (namaPart.isNotBlank()) namaPart else stripped
}

fun PembelianViewModel.closeOcrPreview() {
    // Throws away the read lines without touching the cart and resets the scan and edit flags.
    state = state.copy(showOcrPreview = false, ocrItems = emptyList(), isOcrScanning = false, ocrEditIndex = -1)
}

/**
 * Fills the edit form from one line. The amount is shown in the line's unit: qty 24 with konversi
 * 12 shows "2", and 2.5 shows "2.5".
 */
fun PembelianViewModel.onOcrItemEdit(index: Int) {
    val item = state.ocrItems.getOrNull(index) ?: return
    val qty   = item.qty
    val konversi = item.konversi
    // Tampilkan qty per konversi (qty / konversi)
    val displayQty = if (konversi > 0) qty / konversi else qty
    // HPP ditampilkan apa adanya dari hargaSatuan
    val displayHpp = item.hargaSatuan
    // Whole numbers are shown without ".0", so 2.0 shows as "2". hpp and discount use the same
    // rule below.
    val qtyStr = if (displayQty % 1.0 == 0.0) displayQty.toLong().toString() else displayQty.toString()
    val hppStr = if (displayHpp == displayHpp.toLong().toDouble()) displayHpp.toLong().toString() else displayHpp.toString()
    state = state.copy(
        ocrEditIndex    = index,
        ocrEditQty      = qtyStr,
        ocrEditHpp      = hppStr,
        ocrEditDiscount = if (item.discount == item.discount.toLong().toDouble()) item.discount.toLong().toString() else item.discount.toString(),
        ocrEditSatuan   = item.selectedSatuan ?: item.satuan ?: "",
        ocrEditBarcode  = item.barangKode ?: item.barcode ?: "",
        ocrEditNama     = item.barangNama ?: item.nama
    )
}

/**
 * These three setters keep the raw text typed by the user, and parsing happens where the value is
 * read.
 */
fun PembelianViewModel.onOcrEditQtyChange(value: String)     { state = state.copy(ocrEditQty = value) }
fun PembelianViewModel.onOcrEditHppChange(value: String)     { state = state.copy(ocrEditHpp = value) }
fun PembelianViewModel.onOcrEditDiscountChange(value: String) { state = state.copy(ocrEditDiscount = value) }

/**
 * Rescales the edit form's price for the chosen unit, using that unit's multi-price factor or 1.0.
 */
fun PembelianViewModel.onOcrEditSatuanChange(satuan: String) {
    if (state.ocrEditIndex !in state.ocrItems.indices) return
    val item = state.ocrItems[state.ocrEditIndex]
    val barang = item.barangKode?.let { kode ->
        kotlinx.coroutines.runBlocking {
            try { barangRepository.getVBarangByKodeAndLokasi(kode, state.selectedLokasi) } catch (_: Exception) { null }
        }
    }
    val konversi = barang?.let { b -> barangRepository.getMultiPriceByBarang(b.kode) }?.firstOrNull { it.satuan == satuan }?.qty ?: 1.0
    val currentHpp = state.ocrEditHpp.toDoubleLocale()
    // Hitung HPP per satuan baru
    val newHpp = if (satuan == item.satuan) {
        // Kembali ke satuan item → HPP / konversi
        currentHpp / konversi
    } else {
        // Pilih satuan lain → HPP * konversi
        currentHpp * konversi
    }
    // For example, hpp 2000 with "BOX" at konversi 12 gives "24000", while a unit equal to
    // item.satuan divides by its own factor instead.
    val hppStr = if (newHpp == newHpp.toLong().toDouble()) newHpp.toLong().toString() else newHpp.toString()
    state = state.copy(ocrEditSatuan = satuan, ocrEditHpp = hppStr)
}
fun PembelianViewModel.onOcrEditBarcodeChange(value: String) { state = state.copy(ocrEditBarcode = value) }
fun PembelianViewModel.onOcrEditNamaChange(value: String)    { state = state.copy(ocrEditNama = value) }

// OCR faktur action: reads a captured invoice image, runs OCR, matches the note number,
// supplier and items against the database, and writes the results into the purchase
// view model state.
fun PembelianViewModel.onOcrImageCaptured(imageBytes: ByteArray) {
    // Closes the camera dialog and marks scanning before any work starts. Every exit path below
    // must clear isOcrScanning, or the scanning indicator stays on.
    state = state.copy(
        showOcrPicker = false,
        isOcrScanning = true
    )
    scope.launch {
        try {
            // The image goes to the OCR client as a Base64 string.
            val base64Image = Base64.encode(imageBytes)
            // The client is built from the OCR settings kept in state: API key, base URL, model
            // and providers, with the session email or an empty string as client code.
            val client = OcrClient(
                state.ocrApiKey,
                BaseUrl.ROOT_URL,
                sessionManager.muEmail ?: "",
                state.ocrBaseUrl,
                state.ocrModel,
                state.ocrProviders
            )
            val response = client.extractItems(base64Image)
            client.close()
            // commit auto no nota dari OCR faktur (jika terdeteksi)
            val ocrNota = response.noNota?.trim()?.takeIf { it.isNotBlank() }
            if (ocrNota != null) {
                state = state.copy(beliHead = state.beliHead.copy(noTrx = ocrNota))
                // cek apakah no nota sudah dipakai transaksi lain di DB, beri prompt jika iya
                try {
                    val db = DatabaseHelper.database
                    val existing = db.beliDao().selectHeadByNoTrx(ocrNota)
                    // Only a record found under this number whose noTrx differs from the current
                    // head's id triggers the warning.
                    if (existing != null && existing.noTrx != state.beliHead.id) {
                        // no nota dari OCR sudah ada di transaksi lain — tetap pakai
                        // tapi beri warning agar user bisa ganti manual via prompt
                        state = state.copy(
                            toastMessage = "No. nota '${ocrNota}' sudah dipakai transaksi lain. Ganti atau biarkan?",
                            toastLevel = ToastLevel.Warning
                        )
                    }
                } catch (_: Exception) {
                    // search no nota gagal, lanjutkan tanpa prompt
                }
            }

            // commit auto supplier dari OCR faktur (by nama, case-insensitive partial)
            val ocrSupplier = response.supplier?.trim()?.takeIf { it.isNotBlank() }
            // The supplier is set before resolveOcrItems runs, so the per-supplier resolver lookup
            // in step 3 uses this supplier.
            if (ocrSupplier != null) {
                try {
                    // load all supplier lalu filter by nama (case-insensitive partial match)
                    val allSuppliers = supplierRepository.getSupplierList()
                    // Matching works both ways: the database name may contain the OCR text, or the
                    // OCR text may contain a non-blank database name. For example, OCR "Toko A
                    // Cabang 2" matches a supplier named "Toko A". The first hit in list order
                    // wins.
                    val suppliers = allSuppliers.filter { sup ->
                        sup.nama?.lowercase()?.contains(ocrSupplier.lowercase()) == true ||
                        sup.nama?.takeIf { it.isNotBlank() }?.lowercase()
                            ?.let { ocrSupplier.lowercase().contains(it) } == true
                    }
                    if (suppliers.isNotEmpty()) {
                        val sup = suppliers.first()
                        state = state.copy(
                            beliHead = state.beliHead.copy(
                                supplier = sup.kode,
                                namaSupplier = sup.nama
                            )
                        )
                        println("[OcrResolve] Supplier matched: '${sup.nama}' (kode=${sup.kode}) dari OCR '$ocrSupplier'")
                    } else {
                        println("[OcrResolve] Supplier '$ocrSupplier' tidak ditemukan di DB")
                        // lanjut tanpa supplier — user isi manual
                        state = state.copy(
                            toastMessage = "Supplier '${ocrSupplier}' tidak ditemukan di database",
                            toastLevel = ToastLevel.Warning
                        )
                    }
                } catch (e: Exception) {
                    println("[OcrResolve] Error search supplier: ${e.message}")
                }
            }

            // Each line starts as PENDING with only barcode, name, qty and unit price.
            // resolveOcrItems then sets status, match and unit fields.
            val ocrItems = response.items.map { item ->
                OcrItemResult(
                    barcode = item.barcode,
                    nama = item.nama,
                    qty = item.qty,
                    hargaSatuan = item.hargaSatuan,
                    status = OcrMatchStatus.PENDING
                )
            }

            // With nothing read, the scan flag is cleared and the run stops. Any note or supplier
            // already set stays in the head.
            if (ocrItems.isEmpty()) {
                state = state.copy(isOcrScanning = false)
                state = state.copy(
                    toastMessage = "Tidak ada item yang terdeteksi dari gambar.",
                    toastLevel = ToastLevel.Warning
                )
                return@launch
            }

            // resolve item hasil OCR ke DB lokal
            val matchedItems = resolveOcrItems(ocrItems)
            // The resolved lines must be in state before applyOcrItems, because it reads
            // state.ocrItems and then clears it.
            state = state.copy(isOcrScanning = false, ocrItems = matchedItems)

            // apply hasil resolve ke cart
            applyOcrItems()

            // Counts come from the resolved list, since state.ocrItems is empty after
            // applyOcrItems. Both counts include all resolved lines, whether selected or not.
            val matchedCount = matchedItems.count { it.matched }
            val totalCount = matchedItems.size

            // This summary replaces any note or supplier warning toast set earlier in the same
            // run.
            state = state.copy(
                toastMessage = "$totalCount item ditambahkan ke cart ($matchedCount matched, ${totalCount - matchedCount} belum match)",
                toastLevel = if (totalCount > matchedCount) ToastLevel.Warning else ToastLevel.Info
            )
        } catch (e: OcrException) {
            // OcrException is caught before the general Exception so OCR failures get their own
            // message. Both handlers clear the scanning flag.
            state = state.copy(
                isOcrScanning = false,
                toastMessage = "OCR gagal: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        } catch (e: Exception) {
            state = state.copy(
                isOcrScanning = false,
                toastMessage = "Error: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}

/**
 * Only hides the camera picker and leaves any scan state as it is.
 */
fun PembelianViewModel.closeOcrPicker() {
    state = state.copy(
        showOcrPicker = false,
    )
}

fun PembelianViewModel.saveOcrConfigToServer(
    apiKey: String,
    model: String,
    providers: String,
    onResult: (Boolean, String) -> Unit
) {
    // With no session email the callback fires at once with false on the calling thread, and no
    // coroutine is started.
    val email = sessionManager.muEmail ?: run {
        onResult(false, "Email belum tersedia")
        return
    }
    scope.launch {
        try {
            // The client here gets only the server URL and email. The key, model and providers
            // travel as arguments, and the base URL comes from state.
            val client = OcrClient(baseUrl = BaseUrl.ROOT_URL, clientCode = email)
            val saved = client.saveConfigToServer(
                apiKey = apiKey,
                model = model,
                providers = providers,
                baseUrl = state.ocrBaseUrl
            )
            client.close()
            // The callback gets the server's boolean result and a matching message. Any exception
            // becomes false with the exception message.
            onResult(saved, if (saved) "Config OCR disimpan ke server" else "Gagal menyimpan ke server")
        } catch (e: Exception) {
            onResult(false, "Gagal: ${e.message}")
        }
    }
}

fun PembelianViewModel.onNoTrxChange(value: String) {
    // The note number is trimmed and capped at 30 characters. For example, a 35-character value
    // keeps its first 30.
    state = state.copy(beliHead = state.beliHead.copy(noTrx = value.trim().take(30)))
}

// ── Excel Import ──────────────────────────────────────────────────────
fun PembelianViewModel.startExcelImport() {
    state = state.copy(showExcelImportPicker = true)
}

fun PembelianViewModel.closeExcelImportPicker() {
    state = state.copy(showExcelImportPicker = false)
}

/**
 * Follows the same path as onOcrImageCaptured without the note or supplier step. Parsed rows go
 * through resolveOcrItems and applyOcrItems, and the isExcelParsing flag plays the part of
 * isOcrScanning.
 */
fun PembelianViewModel.onExcelFilePicked(filePath: String) {
    state = state.copy(
        showExcelImportPicker = false,
        isExcelParsing = true
    )
    scope.launch {
        try {
            val parsedItems = parseExcelFile(filePath)
            if (parsedItems.isEmpty()) {
                state = state.copy(isExcelParsing = false)
                state = state.copy(
                    toastMessage = "Tidak ada item yang ditemukan di file Excel.",
                    toastLevel = ToastLevel.Warning
                )
                return@launch
            }
            // The supplier lookup in the resolver uses whatever supplier the head already has.
            val resolved = resolveOcrItems(parsedItems)
            state = state.copy(
                isExcelParsing = false,
                ocrItems = resolved
            )
            // resolved is already in state here, so applyOcrItems adds its selected lines to the
            // cart.
            applyOcrItems()
            val matched = resolved.count { it.matched }
            val total = resolved.size
            state = state.copy(
                toastLevel = if (total > matched) ToastLevel.Warning else ToastLevel.Info,
                toastMessage = "$total item diimport dari Excel ($matched matched, ${total - matched} belum match)"
            )
        } catch (e: Exception) {
            // All failures, including parse errors, clear isExcelParsing and show a danger toast
            // with the message.
            println("[ExcelImport] Error import Excel: ${e.message}")
            e.printStackTrace()
            state = state.copy(
                isExcelParsing = false,
                toastMessage = "Gagal import Excel: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}
