package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import snr.keikopos.shared.repository.AuthRepository

// Checks the promo code against the activation lookup and shows the result in the promo status
private suspend fun lookupPromoCode(
    authRepository: AuthRepository,
    promoCode: MutableState<String>,
    promoStatus: MutableState<String>,
    isBusy: MutableState<Boolean>,
    promoValid: MutableState<Boolean>,
    promoSoftwareName: MutableState<String?>
) {
    if (promoCode.value.isBlank()) { promoStatus.value = "Masukkan kode promo"; return }

    isBusy.value = true
    promoStatus.value = "Memverifikasi kode promo..."
    try {
        val resp = authRepository.lookupActivation(promoCode.value)
        if (resp.success && resp.softwareName != null) {
            promoValid.value = true
            promoSoftwareName.value = resp.softwareName
            promoStatus.value = "\u2713 Kode valid \u2014 ${resp.softwareName} Enterprise (1 tahun)"
        } else {
            promoValid.value = false
            promoSoftwareName.value = null
            promoStatus.value = resp.error ?: "Kode promo tidak valid"
        }
    } catch (e: Exception) {
        promoValid.value = false
        promoStatus.value = "Gagal verifikasi: ${e.message}"
    } finally {
        isBusy.value = false
    }
}

// ==========================================
// GENERATE + SEND OTP (Email, WhatsApp opsional)
// ==========================================
private suspend fun sendOtp(
    authRepository: AuthRepository,
    otpCooldownMax: Int,
    email: MutableState<String>,
    statusMsg: MutableState<String>,
    otpCooldown: MutableState<Int>,
    isBusy: MutableState<Boolean>,
    phoneNumber: MutableState<String>,
    otpSent: MutableState<Boolean>
) {
    if (email.value.isBlank()) { statusMsg.value = "Email diperlukan untuk mengirim OTP"; return }
    if (otpCooldown.value > 0) {
        statusMsg.value = "Tunggu ${otpCooldown.value} detik sebelum kirim ulang"
        return
    }

    isBusy.value = true
    statusMsg.value = "Mengirim OTP..."
    try {
        val generatedOtp = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
        val otpResp = authRepository.sendOtp(email.value, generatedOtp)

        // Send WhatsApp OTP (optional)
        var waSent = false
        val phone = phoneNumber.value.trim()
        if (phone.isNotBlank() && isValidMobileNumber(phone)) {
            val waResp = authRepository.sendWhatsAppOtp(phone, generatedOtp)
            waSent = waResp.success
        }

        if (otpResp.success) {
            val waInfo = if (phone.isNotBlank() && isValidMobileNumber(phone)) {
                if (waSent) " + WhatsApp" else " (WhatsApp gagal)"
            } else ""
            statusMsg.value = "OTP terkirim via Email$waInfo. Silakan cek."
            otpSent.value = true
            otpCooldown.value = otpCooldownMax
        } else {
            statusMsg.value = "Gagal mengirim OTP: ${otpResp.message}"
        }
    } catch (e: Exception) {
        statusMsg.value = "Kesalahan saat mengirim OTP: ${e.message}"
    } finally {
        isBusy.value = false
    }
}
