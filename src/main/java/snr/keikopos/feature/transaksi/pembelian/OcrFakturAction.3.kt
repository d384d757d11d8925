package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.runBlocking
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.v_BarangModel

    // ══════════════════════════════════════════════════════════════════════════
    // OCR FAKTUR HANDLERS
    // ══════════════════════════════════════════════════════════════════════════
fun PembelianViewModel.onOcrItemSatuanChange(index: Int, satuan: String) {
    if (index !in state.ocrItems.indices) return

    val item = state.ocrItems[index]
    val barangKode = item.barangKode
    // Cari barang di DB untuk mendapatkan konversi satuan yang benar
    val barangModel = if (barangKode != null) {
        // runBlocking holds the calling thread until the lookup ends. Any exception is swallowed
        // as null, so a failed lookup is treated like an unknown barang.
        runBlocking {
            try {
                barangRepository.getVBarangByKodeAndLokasi(
                    barangKode, state.selectedLokasi
                )
            } catch (_: Exception) { null }
        }
    } else null

    // Cari qty konversi dari multiPrices
    val multiPrice = barangModel?.multiPrices?.firstOrNull { it.satuan == satuan }
    // Falls back to 1.0 when the barang is not found or has no multiPrice row for this satuan. The
    // chosen satuan is then counted as one base unit.
    val konversi = multiPrice?.qty ?: 1.0

    // Update matchedSatuan dan konversi
    val ocrList = state.ocrItems.toMutableList()
    ocrList[index] = item.copy(
        matchedSatuan  = satuan,
        matchedKonversi = konversi,
    )
    state = state.copy(
        ocrItems = ocrList
    )
}

fun PembelianViewModel.onOcrItemFindBarang(index: Int) {
    val item = state.ocrItems.getOrNull(index) ?: return
    val cleanNama = extractCleanNama(item.nama)
    state = state.copy(
        ocrFindMode       = true,
        ocrFindIndex      = index,
        ocrFindNama       = cleanNama,
    )
}

fun PembelianViewModel.onOcrItemAddBarang(index: Int) {
    val item = state.ocrItems.getOrNull(index) ?: return
    val cleanNama = extractCleanNama(item.nama)
    state = state.copy(
        ocrAddMode          = true,
        ocrFindIndex        = index,
        ocrFindNama         = cleanNama,
    )
}

// User pilih barang dari hasil pencarian (barang sudah ada)
fun PembelianViewModel.onOcrBarangSelected(barang: v_BarangModel) {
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
    val satuanOptions = barang.multiPrices
        ?.mapNotNull { it.satuan }
        .orEmpty()
        .toMutableList()
    val baseSatuan = barang.satuan
    if (baseSatuan != null && baseSatuan !in satuanOptions) {
        // The base satuan goes first so it leads the options list, matching matchedSatuan below.
        satuanOptions.add(0, baseSatuan)
    }

    ocrItemList[idx] = original.copy(
        isMatched        = true,
        barangKode       = barang.kode,
        barangNama       = barang.nama,
        barangSatuan     = barang.satuan,
        satuanOptions    = satuanOptions,
        matchedSatuan    = barang.satuan,
        matchedTaxable   = barang.bkp,
        isSelected       = true,
        status           = OcrMatchStatus.MATCHED,
    )

    // Resetting ocrFindIndex to -1 makes any later selection callback return early until find or
    // add mode is opened again.
    state = state.copy(
        ocrItems         = ocrItemList,
        ocrFindMode        = false,
        ocrFindIndex       = -1,
        ocrFindNama        = "",
    )
}
// Barang baru berhasil ditambah
fun PembelianViewModel.onOcrBarangAdded(barang: v_BarangModel) {
    val idx = state.ocrFindIndex
    val ocrItemList = state.ocrItems.toMutableList()
    // ocrFindIndex is -1 once a selection has finished, so a repeated callback changes nothing.
    if (idx !in ocrItemList.indices) return

    val original = ocrItemList[idx]

    val satuanOptions = barang.multiPrices
        ?.mapNotNull { it.satuan }
        .orEmpty()
        .toMutableList()
    val baseSatuan = barang.satuan
    if (baseSatuan != null && baseSatuan !in satuanOptions) {
        satuanOptions.add(0, baseSatuan)
    }

    ocrItemList[idx] = original.copy(
        isMatched        = true,
        barangKode       = barang.kode,
        barangNama       = barang.nama,
        barangSatuan     = barang.satuan,
        satuanOptions    = satuanOptions,
        matchedSatuan    = barang.satuan,
        matchedTaxable   = barang.bkp,
        isSelected       = true,
        status           = OcrMatchStatus.MATCHED,
    )

    state = state.copy(
        ocrItems         = ocrItemList,
        ocrAddMode         = false,
        ocrFindIndex       = -1,
        ocrFindNama        = "",
    )
}
private fun extractCleanNama(rawNama: String): String {
    val s = rawNama.trim()
    // Buang teks dalam kurung (…) atau [ … ]
    val stripped = s.replace(Regex("[\\(\\[].*?[\\)\\]]"), "").trim()
    // Split by whitespace, pilih token terakhir yang mengandung digit/dot, lalu ambil semua token setelahnya sebagai nama
    val tokens = stripped.split("\\s+".toRegex()).filter { it.isNotBlank() }
    // In the character class the dot is literal, so a token counts as a code if it has a digit or
    // a '.'. For example, "(promo) 8991 0.5KG Susu Bubuk" is stripped to "8991 0.5KG Susu Bubuk".
    // The last code token is "0.5KG" at index 1, so the result is "Susu Bubuk".
    val lastCodeIndex = tokens.indexOfLast { it.contains("[\\d.]".toRegex()) }
    // If no token holds a digit or dot, or the last such token ends the line, the whole stripped
    // text is kept.
    val namaPart = if (lastCodeIndex >= 0 && lastCodeIndex < tokens.size - 1) {
        tokens.drop(lastCodeIndex + 1).joinToString(" ")
    } else stripped
    // Guards against removing the brackets leaving nothing. The result is blank only when the
    // input is blank.
    return if (namaPart.isNotBlank()) namaPart else stripped
}
