package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import kotlin.io.encoding.Base64
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrException
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl

// OCR faktur action: reads a captured invoice image, runs OCR, matches the note number,
// supplier and items against the database, and writes the results into the purchase
// view model state.
fun PembelianViewModel.onOcrImageCaptured(imageBytes: ByteArray) {
    // Closes the camera dialog and marks scanning before any work starts. Every exit path below
    // must clear ocrIsScanning, or the scanning indicator stays on.
    state = state.copy(
        showOcrCameraDialog = false,
        ocrIsScanning = true
    )
    scope.launch {
        try {
            val base64Image = Base64.encode(imageBytes)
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
                // The OCR note number is kept even if the duplicate lookup below fails or finds
                // another transaction.
                state = state.copy(beliHead = state.beliHead.copy(noTrx = ocrNota))
                // cek apakah no nota sudah dipakai transaksi lain di DB, beri prompt jika iya
                try {
                    val db = DatabaseHelper.getDatabase()
                    val existing = db.beliDao().selectHeadByNoTrx(ocrNota)
                    // A hit with the same id is this transaction itself, so no warning is shown.
                    if (existing != null && existing.id != state.beliHead.id) {
                        // no nota dari OCR sudah ada di transaksi lain — tetap pakai
                        // tapi beri warning agar user bisa ganti manual via prompt
                        state = state.copy(
                            ocrMessage = "No. nota '${ocrNota}' sudah dipakai transaksi lain. Ganti atau biarkan?",
                            ocrMessageLevel = ToastLevel.Warning
                        )
                    }
                } catch (_: Exception) {
                    // search no nota gagal, lanjutkan tanpa prompt
                }
            }

            // commit auto supplier dari OCR faktur (by nama, case-insensitive partial)
            val ocrSupplier = response.supplier?.trim()?.takeIf { it.isNotBlank() }
            if (ocrSupplier != null) {
                try {
                    // load all supplier lalu filter by nama (case-insensitive partial match)
                    val allSuppliers = supplierRepository.getSupplierList()
                    // Matches in both directions, ignoring case. Either the stored name contains
                    // the OCR text, or the OCR text contains the stored name. For example, OCR "PT
                    // Maju Jaya Abadi" matches stored "Maju Jaya". Blank stored names are skipped
                    // in the second check, because an empty string is contained in every text.
                    val suppliers = allSuppliers.filter { sup ->
                        sup.nama?.lowercase()?.contains(ocrSupplier.lowercase()) == true ||
                        sup.nama?.takeIf { it.isNotBlank() }?.lowercase()
                            ?.let { ocrSupplier.lowercase().contains(it) } == true
                    }
                    if (suppliers.isNotEmpty()) {
                        // When several suppliers match, the first one in the repository's list
                        // order wins.
                        val sup = suppliers.first()
                        state = state.copy(
                            beliHead = state.beliHead.copy(
                                supKode = sup.kode,
                                supNama = sup.nama
                            )
                        )
                        println("[OcrResolve] Supplier matched: '${sup.nama}' (kode=${sup.kode}) dari OCR '$ocrSupplier'")
                    } else {
                        println("[OcrResolve] Supplier '$ocrSupplier' tidak ditemukan di DB")
                        // lanjut tanpa supplier — user isi manual
                        state = state.copy(
                            ocrMessage = "Supplier '${ocrSupplier}' tidak ditemukan di database",
                            ocrMessageLevel = ToastLevel.Warning
                        )
                    }
                } catch (e: Exception) {
                    // A supplier lookup failure is only logged, and the supplier fields stay
                    // unchanged.
                    println("[OcrResolve] Error search supplier: ${e.message}")
                }
            }

            // Every OCR item starts as PENDING until resolveOcrItems decides its match.
            val ocrItems = response.items.map { item ->
                OcrItemResult(
                    barcode = item.barcode,
                    nama = item.nama,
                    qty = item.qty,
                    hargaSatuan = item.hargaSatuan,
                    status = OcrMatchStatus.PENDING
                )
            }

            // With no items, the cart is left untouched. This warning overwrites any note or
            // supplier message set above.
            if (ocrItems.isEmpty()) {
                state = state.copy(ocrIsScanning = false)
                state = state.copy(
                    ocrMessage = "Tidak ada item yang terdeteksi dari gambar.",
                    ocrMessageLevel = ToastLevel.Warning
                )
                return@launch
            }

            // resolve item hasil OCR ke DB lokal
            val matchedItems = resolveOcrItems(ocrItems)
            // Scanning is cleared and the resolved results are stored before the cart is updated.
            state = state.copy(ocrIsScanning = false, ocrResults = matchedItems)

            // apply hasil resolve ke cart
            applyOcrItems()

            val matchedCount = matchedItems.count { it.matched }
            val totalCount = matchedItems.size

            // This message replaces any earlier note or supplier warning. For example, 5 items
            // with 3 matched gives "5 item ditambahkan ke cart (3 matched, 2 belum match)" as a
            // Warning. Info is used only when every item matched.
            state = state.copy(
                ocrMessage = "$totalCount item ditambahkan ke cart ($matchedCount matched, ${totalCount - matchedCount} belum match)",
                ocrMessageLevel = if (totalCount > matchedCount) ToastLevel.Warning else ToastLevel.Info
            )
        } catch (e: OcrException) {
            // OCR-specific failures get their own message, and the generic catch below handles
            // everything else. Both reset the scanning flag.
            state = state.copy(
                ocrIsScanning = false,
                ocrMessage = "OCR gagal: ${e.message}",
                ocrMessageLevel = ToastLevel.Danger
            )
        } catch (e: Exception) {
            state = state.copy(
                ocrIsScanning = false,
                ocrMessage = "Error: ${e.message}",
                ocrMessageLevel = ToastLevel.Danger
            )
        }
    }
}
