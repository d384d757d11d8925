package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.parseExcelFile
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl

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
    // Without a session email nothing is launched and the callback fires immediately with false.
    val email = sessionManager.muEmail ?: run {
        onResult(false, "Email belum tersedia")
        return
    }
    scope.launch {
        try {
            val client = OcrClient(baseUrl = BaseUrl.ROOT_URL, email = email)
            val saved = client.saveConfigToServer(
                openrouterApiKey = apiKey,
                openrouterModel = model,
                openrouterProviders = providers,
                ocrBaseUrl = state.ocrBaseUrl
            )
            // close is reached only when saveConfigToServer returns; if it throws, the catch
            // reports the message and the client is left unclosed.
            client.close()
            onResult(saved, if (saved) "Config OCR disimpan ke server" else "Gagal menyimpan ke server")
        } catch (e: Exception) {
            onResult(false, "Gagal: ${e.message}")
        }
    }
}

fun PembelianViewModel.onNoTrxChange(value: String) {
    // The transaction number is trimmed, then capped at 30 characters.
    state = state.copy(beliHead = state.beliHead.copy(noTrx = value.trim().take(30)))
}

// ── Excel Import ──────────────────────────────────────────────────────
fun PembelianViewModel.startExcelImport() {
    state = state.copy(showExcelImportPicker = true)
}

fun PembelianViewModel.closeExcelImportPicker() {
    state = state.copy(showExcelImportPicker = false)
}

fun PembelianViewModel.onExcelFilePicked(filePath: String) {
    // The picker closes and the parsing flag is set before the coroutine starts, so every branch
    // below must clear isExcelParsing.
    state = state.copy(
        showExcelImportPicker = false,
        isExcelParsing = true
    )
    scope.launch {
        try {
            val parsedItems = parseExcelFile(filePath)
            // An empty parse result is not an exception, so it clears the spinner and raises a
            // warning without touching ocrItems.
            if (parsedItems.isEmpty()) {
                state = state.copy(isExcelParsing = false)
                state = state.copy(
                    ocrItemsPutAlertMsg = "Tidak ada item yang ditemukan di file Excel.",
                    alertLevel = ToastLevel.Warning
                )
                return@launch
            }
            val resolved = resolveOcrItems(parsedItems)
            state = state.copy(
                isExcelParsing = false,
                ocrItems = resolved
            )
            // Runs only after ocrItems holds the resolved list, since applyOcrItems works from
            // state rather than from a parameter.
            applyOcrItems()
            // Worked example: 10 resolved items with 7 matched gives "10 item diimport dari Excel
            // (7 matched, 3 belum match)" and a Warning level; Info only when every item matched.
            val matched = resolved.count { it.matched }
            val total = resolved.size
            state = state.copy(
                alertLevel = if (total > matched) ToastLevel.Warning else ToastLevel.Info,
                ocrItemsPutAlertMsg = "$total item diimport dari Excel ($matched matched, ${total - matched} belum match)"
            )
        } catch (e: Exception) {
            println("[ExcelImport] Error import Excel: ${e.message}")
            e.printStackTrace()
            state = state.copy(
                isExcelParsing = false,
                ocrItemsPutAlertMsg = "Gagal import Excel: ${e.message}",
                alertLevel = ToastLevel.Danger
            )
        }
    }
}
