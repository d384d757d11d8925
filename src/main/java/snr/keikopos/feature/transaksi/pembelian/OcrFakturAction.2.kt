package snr.keikopos.feature.transaksi.pembelian

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.DateTimeUtils

// Top-level helpers for the purchase screen: applying the OCR-read invoice items to
// the purchase cart and toggling the selection state of a single OCR item.

fun PembelianViewModel.applyOcrItems() {
    val selectedItems = state.ocrItems.filter { it.selected }
    if (selectedItems.isEmpty()) return

    val now = DateTimeUtils.getCurrentDateTimeString()

    // Indices continue after the current cart, starting at 1, so new rows never reuse an existing
    // idx even if they later merge into an old row.
    val baseIdx = state.cartItems.size + 1
    val newItems = selectedItems.mapIndexed { i, ocr ->
        val konversi = ocr.konversi
        val isMatched = ocr.matched && ocr.barangKode != null
        // Display name: for variant matches include variant label so it shows in cart
        val namaDisplay = if (isMatched) {
            if (ocr.varianLabel != null) "${ocr.barangNama} (${ocr.varianLabel})" else ocr.barangNama
        } else ocr.nama

        // ── kodeBarang for cart deduplication ─────────────────────────────────
        // Priority: barangKode (DB) > barcode (OCR-read) > generated fallback.
        val kodeDisplay: String = ocr.barangKode
            ?: ocr.barcode
            ?: "OCR-" + java.util.UUID.randomUUID().toString().replace("-", "").take(13)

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
            subTotal2     = (ocr.hargaSatuan * ocr.qty) - ocr.discount,
            subDiscount   = ocr.discount,
            bkp           = ocr.bkp,
            satuan2       = ocr.selectedSatuan,               // selected unit from OCR
            konversi      = konversi,                         // conversion factor
            lokasiId      = state.selectedLokasi,             // inherit location from header
            varianId      = ocr.varianId,                     // matched variant ID if resolved
        )
    }

    // ── OCR kodeBarang → CART index mapping ───────────────────────────────────
    // Build map from CART idx (BeliDetailModel.idx) → OCR purchase barcode.
    val updatedOcrKodeMap = state.ocrKodeByCartIndex.toMutableMap()
    // Keys are written for every new row, including rows that then merge away, so the map can hold
    // idx values with no cart row.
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
    // Merging also runs among the new items themselves, since each added row is visible to later
    // lookups in mergedCart.
    newItems.forEach { newItem ->
        val existingIdx = mergedCart.indexOfFirst { existing ->
            existing.kodeBarang == newItem.kodeBarang
                && existing.satuan2   == newItem.satuan2
                && existing.varianId  == newItem.varianId
        }
        if (existingIdx != -1) {
            // Merge: accumulate qty on existing item
            val existing   = mergedCart[existingIdx]
            val mergedQty  = (existing.qty ?: 0.0) + (newItem.qty ?: 0.0)
            // The subtotal is rebuilt from the existing row's hpp and discount only; the incoming
            // row's own price and discount are dropped, so a second OCR batch at a different price
            // is costed at the first price.
            val mergedSub  = (existing.hpp ?: 0.0) * mergedQty - (existing.subDiscount ?: 0.0)
            mergedCart[existingIdx] = existing.copy(qty = mergedQty, subTotal2 = mergedSub)
        } else {
            mergedCart.add(newItem)
        }
    }

    // Track kodeBarang of new items that come from an OCR result but were not
    // matched to a known product.
    val destination = newItems.filter { item ->
        val matchingOcr = selectedItems.find { ocr ->
            val ocrKode = ocr.barangKode ?: ocr.barcode
            // Unmatched items with no code only pair with generated "OCR-" codes; any selected OCR
            // item with such a null code satisfies the match.
            ocrKode == item.kodeBarang ||
                (ocrKode == null && item.kodeBarang?.startsWith("OCR-") == true)
        }
        // A row counts as unmatched when no matched OCR item resolved to its kodeBarang, so
        // barcode-keyed rows land here too.
        matchingOcr != null && selectedItems.none { ocr ->
            ocr.matched && ocr.barangKode != null && ocr.barangKode == item.kodeBarang
        }
    }
    val newUnmatchedKeys = state.ocrUnmatchedKodes +
        destination.mapNotNull { item -> item.kodeBarang }.toSet()
    // The OCR list is cleared and the dialog closed in the same state update, so applying twice
    // cannot re-add the same selection.
    state = state.copy(
        cartItems          = mergedCart,
        ocrItems           = emptyList(),
        showOcrDialog      = false,
        ocrUnmatchedKodes  = newUnmatchedKeys,
        ocrKodeByCartIndex = updatedOcrKodeMap,
    )

    // ── BARANG_UNIT AUTO-CREATION ─────────────────────────────────────────────
    // Auto-create barang_unit for each matched OCR item with a barcode.
    // Wrapped in try-catch so barang_unit failure does NOT block purchase creation.
    scope.launch {
        // Runs after the cart update, so a failure here leaves the cart already changed and only
        // logs.
        try {
            val unitDao = DatabaseHelper.getDatabase().barangUnitDao()
            // One timestamp for the whole batch; the barcode in the id keeps ids distinct within
            // it.
            val nowMillis = Clock.System.now().toEpochMilliseconds()
            selectedItems.forEach { ocr ->
                if (ocr.matched && ocr.barangKode != null) {
                    // Determine barcode to use
                    val barcode = ocr.barcode
                    if (!barcode.isNullOrBlank()) {
                        // Check if barang_unit already exists for this barcode
                        val existing = unitDao.selectByBarcode(barcode)
                        // Creates only when no unit has this barcode; an existing unit is left
                        // with its old qty and price.
                        if (existing == null) {
                            val unit = snr.keikopos.db.entities.BarangUnitEntity(
                                id = "BU-${ocr.barangKode}-${ocr.barcode}-${nowMillis}",
                                kodeBarang = ocr.barangKode,
                                barcodeSatuan = ocr.barcode,
                                namaSatuan = ocr.nama,
                                qty = ocr.qty,
                                hpp = ocr.hargaSatuan,
                                lokasiId = state.selectedLokasi,
                                kondisi = "TERSEDIA",
                                tanggalPembelian = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()),
                                entryDate = nowMillis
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
    // Out-of-range indices are ignored rather than throwing.
    if (index !in state.ocrItems.indices) return
    state = state.copy(
        ocrItems = state.ocrItems.toMutableList().also {
            it[index] = it[index].copy(selected = !it[index].selected)
        }
    )
}
