package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager

/**
 * Menyimpan konfigurasi IAK dan OCR yang diinput pengguna.
 * Mencakup penandaan status menyimpan, pembaruan sesi, upsell transaksi, dan pesan status.
 */
internal fun SettingScreen.handleSaveIAK(
    isIakSaving: MutableState<Boolean>,
    iakPhone: MutableState<String>,
    iakApiKey: MutableState<String>,
    ocrApiKey: MutableState<String>,
    ocrModel: MutableState<String>,
    ocrProviders: MutableState<String>,
    ocrBaseUrl: MutableState<String>,
    pulsaUpsell: MutableState<String>,
    postpaidUpsell: MutableState<String>,
    plnUpsell: MutableState<String>,
    etollUpsell: MutableState<String>,
    dataUpsell: MutableState<String>,
    gameUpsell: MutableState<String>,
    voucherUpsell: MutableState<String>,
    pgnUpsell: MutableState<String>,
    emeteraiUpsell: MutableState<String>,
    otherUpsell: MutableState<String>,
    iakStatusMsg: MutableState<String>
) {
    // Pakai nilai input bila bisa diurai, jika tidak coba urai nilai yang sudah tersimpan
    fun toDoubleOrNullPrefer(uiValue: String, persisted: String?): Double? =
        uiValue.unformatNumber().toDoubleOrNull()
            ?: if (persisted.isNullOrBlank()) null else persisted.toDoubleOrNull()

    // Pasang komponen state: isIakSaving = true
    isIakSaving.value = true
    // The finally block always clears isIakSaving, even on a failed save. Any exception ends up in
    // iakStatusMsg instead of leaving the save flag stuck. If an exception has no message, the
    // error text reads "null".
    try {
        // Simpan konfigurasi IAK dan OCR ke session berdasarkan input pengguna
        sessionManager.iakPhone = iakPhone.value
        // IAK and OCR values are written exactly as typed, with no validation. A blank field
        // replaces the stored value with a blank string.
        sessionManager.iakApiKey = iakApiKey.value
        sessionManager.ocrApiKey = ocrApiKey.value
        sessionManager.ocrModel = ocrModel.value
        sessionManager.ocrProviders = ocrProviders.value
        // For each upsell below, the UI value is used if it parses after unformatNumber. Otherwise
        // the stored value is parsed. If neither parses, the stored string is kept untouched. The
        // value is stored through Double.toString, so a blank input with a stored "2000" is
        // rewritten as "2000.0".
        sessionManager.ocrBaseUrl = ocrBaseUrl.value

        // Simpan nilai upsell transaksi pulsa
        sessionManager.pulsaUpsell = toDoubleOrNullPrefer(pulsaUpsell.value, sessionManager.pulsaUpsell)?.toString()
            ?: sessionManager.pulsaUpsell

        // Simpan nilai upsell transaksi pascabayar
        sessionManager.postpaidUpsell = toDoubleOrNullPrefer(postpaidUpsell.value, sessionManager.postpaidUpsell)?.toString()
            ?: sessionManager.postpaidUpsell

        // Simpan nilai upsell transaksi PLN
        sessionManager.plnUpsell = toDoubleOrNullPrefer(plnUpsell.value, sessionManager.plnUpsell)?.toString()
            ?: sessionManager.plnUpsell

        // Simpan nilai upsell transaksi ETOLL
        sessionManager.etollUpsell = toDoubleOrNullPrefer(etollUpsell.value, sessionManager.etollUpsell)?.toString()
            ?: sessionManager.etollUpsell

        // Simpan nilai upsell transaksi data
        sessionManager.dataUpsell = toDoubleOrNullPrefer(dataUpsell.value, sessionManager.dataUpsell)?.toString()
            ?: sessionManager.dataUpsell

        // Simpan nilai upsell transaksi game
        sessionManager.gameUpsell = toDoubleOrNullPrefer(gameUpsell.value, sessionManager.gameUpsell)?.toString()
            ?: sessionManager.gameUpsell

        // Simpan nilai upsell transaksi voucher
        sessionManager.voucherUpsell = toDoubleOrNullPrefer(voucherUpsell.value, sessionManager.voucherUpsell)?.toString()
            ?: sessionManager.voucherUpsell

        // Simpan nilai upsell transaksi PGN
        sessionManager.pgnUpsell = toDoubleOrNullPrefer(pgnUpsell.value, sessionManager.pgnUpsell)?.toString()
            ?: sessionManager.pgnUpsell

        // Simpan nilai upsell transaksi e-meterai
        sessionManager.emeteraiUpsell = toDoubleOrNullPrefer(emeteraiUpsell.value, sessionManager.emeteraiUpsell)?.toString()
            ?: sessionManager.emeteraiUpsell

        // Simpan nilai upsell transaksi lainnya
        sessionManager.otherUpsell = toDoubleOrNullPrefer(otherUpsell.value, sessionManager.otherUpsell)?.toString()
            ?: sessionManager.otherUpsell

        // Pasang status penyimpanan berhasil
        iakStatusMsg.value = "IAK berhasil disimpan."
    } catch (e: Exception) {
        // Tangkap pengecualian dan tampilkan pesan kesalahan
        iakStatusMsg.value = "Gagal menyimpan IAK: ${e.message}"
    } finally {
        // Akhiri status menyimpan
        isIakSaving.value = false
    }
}
