package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.core.screen.Screen

class RegisterWithOtpScreen : Screen {

    // State container
    private class RegisterState(
        val email: MutableState<String>,
        val otpCode: MutableState<String>,
        val password: MutableState<String>,
        val perusahaanNama: MutableState<String>,
        val perusahaanSlogan: MutableState<String>,
        val perusahaanAlamat: MutableState<String>,
        val perusahaanTlp: MutableState<String>,
        val isPKP: MutableState<Boolean>,
        val perusahaanTipeUsaha: MutableState<String>,
        val isBusy: MutableState<Boolean>,
        val statusMsg: MutableState<String>,
        val otpSent: MutableState<Boolean>,
        val promoCode: MutableState<String>,
        val promoStatus: MutableState<String>,
        val promoValid: MutableState<Boolean>,
        val promoSoftwareName: MutableState<String>,
        val isWideScreen: State<Boolean>,
        val phoneNumber: MutableState<String>,
        val nama: MutableState<String>,
        val tipeExp: MutableState<Boolean>,
        val otpCooldown: MutableState<Int>
    )

    /**
     * Each accessor reads or writes the MutableState's value directly. A read made during
     * composition subscribes that composition to later writes.
     */
    private fun readTipeExp(s: RegisterState) = s.tipeExp.value
    private fun writeTipeExp(s: RegisterState, v: Boolean) { s.tipeExp.value = v }
    /**
     * isWideScreen is a read-only State, so it has no writer here.
     */
    private fun readIsWideScreen(s: RegisterState) = s.isWideScreen.value
    private fun readEmail(s: RegisterState) = s.email.value
    private fun writeEmail(s: RegisterState, v: String) { s.email.value = v }
    private fun readOtpCode(s: RegisterState) = s.otpCode.value
    private fun writeOtpCode(s: RegisterState, v: String) { s.otpCode.value = v }
    private fun readNama(s: RegisterState) = s.nama.value
    private fun writeNama(s: RegisterState, v: String) { s.nama.value = v }
    private fun readPassword(s: RegisterState) = s.password.value
    private fun writePassword(s: RegisterState, v: String) { s.password.value = v }
    private fun readPerusahaanNama(s: RegisterState) = s.perusahaanNama.value
    private fun writePerusahaanNama(s: RegisterState, v: String) { s.perusahaanNama.value = v }
    private fun readPerusahaanSlogan(s: RegisterState) = s.perusahaanSlogan.value
    private fun writePerusahaanSlogan(s: RegisterState, v: String) { s.perusahaanSlogan.value = v }
    private fun readPerusahaanAlamat(s: RegisterState) = s.perusahaanAlamat.value
    private fun writePerusahaanAlamat(s: RegisterState, v: String) { s.perusahaanAlamat.value = v }
    private fun readPerusahaanTlp(s: RegisterState) = s.perusahaanTlp.value
    private fun writePerusahaanTlp(s: RegisterState, v: String) { s.perusahaanTlp.value = v }
    private fun readIsPKP(s: RegisterState) = s.isPKP.value
    private fun writeIsPKP(s: RegisterState, v: Boolean) { s.isPKP.value = v }
    private fun readPerusahaanTipeUsaha(s: RegisterState) = s.perusahaanTipeUsaha.value
    private fun writePerusahaanTipeUsaha(s: RegisterState, v: String) { s.perusahaanTipeUsaha.value = v }
    private fun readIsBusy(s: RegisterState) = s.isBusy.value
    private fun writeIsBusy(s: RegisterState, v: Boolean) { s.isBusy.value = v }
    private fun readStatusMsg(s: RegisterState) = s.statusMsg.value
    private fun writeStatusMsg(s: RegisterState, v: String) { s.statusMsg.value = v }
    private fun readOtpSent(s: RegisterState) = s.otpSent.value
    private fun writeOtpSent(s: RegisterState, v: Boolean) { s.otpSent.value = v }
    private fun readPromoCode(s: RegisterState) = s.promoCode.value
    private fun writePromoCode(s: RegisterState, v: String) { s.promoCode.value = v }
    private fun readPromoStatus(s: RegisterState) = s.promoStatus.value
    private fun writePromoStatus(s: RegisterState, v: String) { s.promoStatus.value = v }
    private fun readPromoValid(s: RegisterState) = s.promoValid.value
    private fun writePromoValid(s: RegisterState, v: Boolean) { s.promoValid.value = v }
    private fun readPromoSoftwareName(s: RegisterState) = s.promoSoftwareName.value
    private fun writePromoSoftwareName(s: RegisterState, v: String) { s.promoSoftwareName.value = v }
    private fun readPhoneNumber(s: RegisterState) = s.phoneNumber.value
    private fun writePhoneNumber(s: RegisterState, v: String) { s.phoneNumber.value = v }
    private fun readOtpCooldown(s: RegisterState) = s.otpCooldown.value
    private fun writeOtpCooldown(s: RegisterState, v: Int) { s.otpCooldown.value = v }

    // -----------------------------------------------------------------------
    // VALIDATION (non-composable)
    // -----------------------------------------------------------------------
    private fun validasi(s: RegisterState): Boolean {
        // An email passes if it is non-blank and contains "@" anywhere. No other format check is
        // done.
        if (readEmail(s).isBlank() || !(readEmail(s).contains("@"))) {
            writeStatusMsg(s, "Email tidak valid"); return false
        }
        // The length check is on the raw string, so six spaces pass as "not blank" but are caught
        // by isBlank first.
        if (readPassword(s).isBlank() || readPassword(s).length < 6) {
            writeStatusMsg(s, "Password minimal 6 karakter"); return false
        }
        if (readPerusahaanNama(s).isBlank()) {
            writeStatusMsg(s, "Nama Perusahaan harus diisi"); return false
        }
        // This fails only when no OTP has been sent and the code field is empty. Either one being
        // set lets it pass.
        if (!readOtpSent(s) && readOtpCode(s).isBlank()) {
            writeStatusMsg(s, "Silakan kirim dan masukkan OTP"); return false
        }
        return true
    }

    // -----------------------------------------------------------------------
    // HELPERS
    // -----------------------------------------------------------------------
    private fun normalizeProperCase(value: String): String {
        // Lowercasing first means existing capitals are not kept, so "PT maju" becomes "Pt Maju".
        // The split is on single spaces, so a run of spaces gives empty words that are kept. Inner
        // spacing survives and only the ends are trimmed, so "  cv  sinar " becomes "Cv  Sinar".
        return value
            .trim()
            .lowercase()
            .split(" ")
            .joinToString(" ") { word ->
                word.replaceFirstChar { char -> char.uppercase() }
            }
    }

    // Accepts numbers starting with +62, 62 or 08 whose part after the country code has at least 10 characters
    private fun isValidMobileNumber(phone: String): Boolean {
        // Every character except digits and "+" is dropped, so dashes and spaces don't count
        // toward the length. "0812-3456-789" becomes "08123456789".
        val cleaned = phone.replace(Regex("[^0-9+]"), "")
        if (!Regex("^(\\+?62|08).*").matches(cleaned)) return false
        // Only a leading 62 or +62 is removed. An 08 number keeps its leading 0 in the count:
        // "08123456789" counts as 11 and passes. "+62812345678" leaves "812345678", which counts
        // as 9 and fails.
        val localPart = cleaned.replace(Regex("^(\\+?62)"), "")
        return localPart.length >= 10
    }

}
